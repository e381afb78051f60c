/*
 * Runs the scheduler end to end on Robolectric and prints what each step yields: configuring
 * RssReaderTask, firing its alarm and then listing its notification history. Host stands in for
 * the platform by moving started services and alarms along by hand, so each step sees only the
 * work of the steps before it.
 */
package com.taldetra.mob.android.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taldetra.mob.android.scheduler.db.TestDb;
import com.taldetra.mob.android.scheduler.task.RssReaderTask;
import com.taldetra.mob.android.scheduler.ui.NotificationHistoryActivity;
import com.taldetra.mob.android.scheduler.ui.SchedulerPreferenceActivity;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the SDK in its host, with the host's part done by hand. Not part of the test run;
 * see the README: mvn test -Dtest=ExampleStart -Dfeed=URL
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestDb.reset(app);
        // System.getProperty returns null when -Dfeed is not given.
        RssReaderTask.setRssUrl(app, System.getProperty("feed"));
        System.out.println("feed: " + RssReaderTask.getRssUrl(app));

        // the app opens the configuration screen, the user leaves it
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SchedulerManager.getInstance().startConfigurationActivity(hostActivity, RssReaderTask.class);
        // Robolectric only records startActivityForResult, so the intent is taken from the host's
        // shadow. The screen is then built from that intent, with the extras that
        // startConfigurationActivity put on it.
        Intent configuration = shadowOf(hostActivity).getNextStartedActivityForResult().intent;
        ActivityController<SchedulerPreferenceActivity> screen = Robolectric.buildActivity(SchedulerPreferenceActivity.class, configuration).setup();
        System.out.println("configuration screen: " + screen.get().getTitle());
        screen.pause();
        Host.runStartedServices(app);
        // loadTask returns null for a class that was never stored, so this line relies on the
        // steps above having saved the task.
        System.out.println("cron saved: " + SchedulerManager.getInstance().loadTask(app, RssReaderTask.class.getName()).cron);
        // peekNextScheduledAlarm gives the earliest pending alarm without removing it.
        System.out.println("alarm at: " + new Date(Host.nextAlarm(app).getTriggerAtMs()));

        // the alarm goes off
        Host.fireNextAlarm(app);
        // Firing the alarm only queues the service start; the service runs here, and the count
        // shows how many starts were queued.
        System.out.println("services run: " + Host.runStartedServices(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // contentView holds RemoteViews; apply inflates them into real views, so their texts
            // can be read.
            System.out.println("notification: " + texts(n.contentView.apply(app, null)));
        }
        System.out.println("next alarm at: " + new Date(Host.nextAlarm(app).getTriggerAtMs()));

        // the app opens the history
        Intent history = new Intent(app, NotificationHistoryActivity.class);
        history.putExtra("taskClass", RssReaderTask.class);
        history.putExtra("windowTitle", "News history");
        NotificationHistoryActivity activity = Robolectric.buildActivity(NotificationHistoryActivity.class, history).setup().get();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        System.out.println(activity.getTitle() + ":");
        // The list's adapter puts header rows first, so counting from getHeaderViewsCount prints
        // only the history rows.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            System.out.println("  row: " + texts(adapter.getView(i, null, list)));
        }
    }

    /**
     * Joins the text of each visible TextView in the tree, depth first, each followed by " | ". An
     * invisible or gone view adds nothing, and neither do its children.
     */
    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " | ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
