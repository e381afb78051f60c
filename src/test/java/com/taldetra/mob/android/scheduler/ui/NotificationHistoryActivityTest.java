/*
 * Drives the notification history screen over a database seeded with three notifications: two on
 * one day (types news and alerts) and one on the day before. The rows() helper renders the adapter
 * as text, with day rows marked, so each test can compare the whole list after menu choices, taps
 * and long-press dialog choices. Helpers pick menu items by title and answer the long-press dialog
 * by item index. Robolectric's queues of started activities and services show what a tap, Refresh
 * or Settings launched.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.taldetra.mob.android.scheduler.ScheduledService;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.db.TestDb;
import com.taldetra.mob.android.scheduler.db.model.Notification;
import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryActivityTest {

    /**
     * Kept as one instance so the started intent can be compared to it with filterEquals.
     */
    static final Intent STORY = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/story"));

    private Application app;
    private NotificationHistoryActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database is reset and created before the rows are saved, and the activity is built
        // only after that, so it lists exactly these three.
        TestDb.reset(app);
        MigrableSQLiteHelper.createFirstTime(app);
        SQLiteDatabase db = MigrableSQLiteHelper.getWritableDb(app);
        // Only this row has a background colour, and the colour check on row 1 below depends on
        // it.
        save(db, "Story", "news", new GregorianCalendar(2026, 11, 17, 10, 0).getTimeInMillis(), STORY, "336699");
        save(db, "Alert", "alerts", new GregorianCalendar(2026, 11, 17, 9, 0).getTimeInMillis(), new Intent("taldetra-scheduler.nothing"), null);
        save(db, "Old story", "news", new GregorianCalendar(2026, 11, 16, 12, 0).getTimeInMillis(), STORY, null);
        Intent intent = new Intent(app, NotificationHistoryActivity.class);
        // The task class given here is the one that Refresh and the header tap pass on to the
        // service as the taskClass string.
        intent.putExtra("taskClass", RssReaderTask.class);
        activity = Robolectric.buildActivity(NotificationHistoryActivity.class, intent).setup().get();
        list = activity.getListView();
    }

    private static void save(SQLiteDatabase db, String title, String type, long time, Intent intent, String bgColor) {
        Notification n = new Notification();
        n.setBgColor(bgColor);
        n.setTitle(title);
        n.setNotificationType(type);
        n.setTime(time);
        n.setIntent(Notification.intentToByteArray(intent));
        n.save(db);
    }

    private String rows() {
        ListAdapter adapter = activity.getListAdapter();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 1 marks a day row, and it too yields a Notification, the first of its day,
            // so "day:Story" is the day that Story opens.
            sb.append(adapter.getItemViewType(i) == 1 ? "day:" : "").append(((Notification) adapter.getItem(i)).getTitle()).append(";");
        }
        return sb.toString();
    }

    private void select(String menuTitle) {
        activity.onOptionsItemSelected(new RoboMenuItem().setTitle(menuTitle));
    }

    private void longClickAndChoose(int row, int choice) {
        // The list has a header view at position 0, so adapter row r is list position r + 1; for
        // row 2 that is "Alert".
        list.getOnItemLongClickListener().onItemLongClick(list, null, row + 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
    }

    @Test
    public void rowsAreGroupedByDayAndFilteredByType() {
        assertEquals("day:Story;Story;Alert;day:Old story;Old story;", rows());
        // the colour as a message gives it, without "#"
        View story = activity.getListAdapter().getView(1, null, list).findViewById(0x55e5);
        // The stored "336699" comes back as an opaque colour, 0xff336699.
        assertEquals(0xff336699, ((ColorDrawable) story.getBackground()).getColor());

        select("news");
        assertEquals("day:Story;Story;day:Old story;Old story;", rows());
        select("alerts");
        assertEquals("day:Alert;Alert;", rows());
        select("All");
        assertEquals("day:Story;Story;Alert;day:Old story;Old story;", rows());
    }

    @Test
    public void aTapOpensTheStoredIntent() {
        shadowOf(list).performItemClick(2);
        // List position 2 is adapter row 1, the Story item, so its stored intent is started.
        assertTrue(STORY.filterEquals(shadowOf(activity).getNextStartedActivity()));

        shadowOf(list).performItemClick(3);
        shadowOf(list).performItemClick(1);
        // Position 3 is Alert and position 1 is its day row; neither starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteOneOlderAndAll() {
        assertEquals(0, activity.headerView.getMinHeight());
        longClickAndChoose(2, 0); // Delete "Alert"
        assertEquals("day:Story;Story;day:Old story;Old story;", rows());

        // Choice 2 on Story drops everything before it, so the previous day's "Old story" goes,
        // and its day row goes with it.
        longClickAndChoose(1, 2); // Delete older than "Story"
        assertEquals("day:Story;Story;", rows());

        longClickAndChoose(1, 1); // Delete All
        assertEquals("", rows());
        // Once the list is empty, the header view grows from a minimum height of 0 to 140.
        assertEquals(140, activity.headerView.getMinHeight());
    }

    @Test
    public void onlyAFilterEntryChangesTheFilter() {
        select("news");
        select("Filter by type");
        select("Settings");
        select("Refresh");
        longClickAndChoose(1, 0); // Delete "Story"
        // Row 1 in the news view is Story, so the news filter was still in force after the three
        // other menu items.
        assertEquals("day:Old story;Old story;", rows());

        select("All");
        select("Notification Limit");
        longClickAndChoose(3, 0); // Delete "Old story"
        assertEquals("day:Alert;Alert;", rows());
    }

    @Test
    public void keepsTheChosenNumberOfDays() {
        select("Notification Limit");
        // The dialog item at index 1 is stored as 2, so the saved value is not the index itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("notificationHistoryActivity.notificationLimit", -1));
    }

    @Test
    public void refreshAndTheEmptyListRunTheTaskAndSettingsOpensTheConfiguration() {
        select("Refresh");
        Intent run = shadowOf(app).getNextStartedService();
        assertEquals(ScheduledService.class.getName(), run.getComponent().getClassName());
        assertEquals(RssReaderTask.class.getName(), run.getStringExtra("taskClass"));

        // Tapping the header view starts the same task run as Refresh.
        list.performItemClick(activity.headerView, 0, 0);
        assertEquals(RssReaderTask.class.getName(), shadowOf(app).getNextStartedService().getStringExtra("taskClass"));

        select("Settings");
        assertEquals(SchedulerPreferenceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
