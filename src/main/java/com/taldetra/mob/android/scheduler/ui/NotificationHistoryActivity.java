/*
 * Shows a history of stored notifications in a list: they are read from an SQLite database,
 * grouped under one separator row per month and day, and drawn in rows built in code. onCreate
 * opens the database, loads the list and hands it to NotificationsCursorAdapter through setData,
 * which also sizes a header row that serves as the empty-list message. Each later change (the
 * broadcast at the end of a task run, a delete, a type filter) refills the adapter through
 * setItems. The task class from the launching intent names the broadcasts listened for between
 * onStart and onStop, and is the task that a refresh runs. Because of the header, list positions
 * are one more than adapter positions.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.taldetra.mob.android.scheduler.Task;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.db.model.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * main notification history ListActivity
 * reading all notifications from the sqlite database
 * and displaying them in a list
 */
public class NotificationHistoryActivity extends ListActivity {

    /**
     * View type codes returned by getItemViewType; ListView needs them to run from 0 to
     * getViewTypeCount() - 1, which TYPE_MAX_COUNT gives as 2.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_DATE = 1;
    private static final int TYPE_MAX_COUNT = TYPE_DATE + 1;

    /**
     * Month name and day, as in "May 3"; used both for separator titles and as the key setItems
     * compares to start a new day, so the key holds no year.
     */
    private final SimpleDateFormat dfMonthDay = new SimpleDateFormat("MMMM d");
    /**
     * 12-hour time with a leading zero and an AM/PM marker, for example "03:05 PM", shown at the
     * right of each item row.
     */
    private final SimpleDateFormat dfTime = new SimpleDateFormat("hh:mm a");
    /**
     * Ids set on the views built in getRow so getView can find them with findViewById; they must
     * differ from one another and from the header's -99.
     */
    private static final int ROW_CONTAINER = 0x55e5;
    private static final int ROW_FIRST_LINE_TITLE = 0x55e7;
    private static final int ROW_FIRST_LINE_MAIN_ICON = 0x55e8;
    private static final int ROW_FIRST_LINE_SMALL_ICON = 0x55e9;
    private static final int ROW_SECOND_LINE_TEXT = 0x55ea;
    private static final int ROW_SECOND_LINE_TIME = 0x55eb;
    /**
     * The delete dialog picks its action by comparing the chosen label to these, so each label
     * must be distinct.
     */
    private static final String LONG_PRESS_MENU_DELETE_ALL = "Delete All";
    private static final String LONG_PRESS_MENU_DELETE_SINGLE = "Delete";
    private static final String LONG_PRESS_MENU_DELETE_OLDER_THAN = "Delete older than this";


    /**
     * Opened in onCreate and used by the end receiver and the delete dialog for every load and
     * delete.
     */
    private SQLiteDatabase db;

    /**
     * Type filter handed to setItems; null shows every notification type.
     */
    private String type = null;
    /**
     * Last list loaded from the database, before any type filter; the adapter builds its own rows
     * from it.
     */
    private ArrayList<Notification> notificationsList;
    private NotificationsCursorAdapter notificationsCursorAdapter;


    /**
     * Names from the manifest metadata, split on commas; stays null until the options menu finds a
     * non-blank value, so the filter submenu is added only once.
     */
    private String[] notificationTypes;

    /**
     * Task class taken from the launching intent; its name forms the broadcast actions, and it is
     * the task run on refresh and configured in settings.
     */
    Class<? extends Task> taskClass;


    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs taskClass set, which onCreate does from the intent extra; with the extra missing,
     * getName throws here.
     */
    protected void onStart() {
        super.onStart();
        // For a task class com.example.SyncTask the actions are
        // "taldetra.start.com.example.SyncTask" and "taldetra.end.com.example.SyncTask".
        registerReceiver(receiverUpdateStart, new IntentFilter("taldetra.start." + taskClass.getName()));
        registerReceiver(receiverUpdateEnd, new IntentFilter("taldetra.end." + taskClass.getName()));

    }

    /**
     * On the end broadcast, reloads from the database and refills the adapter with a null filter,
     * so every type is shown; it also restores the header text that a header tap replaced with
     * "refreshing...", resizes the header for an empty result and hides the title bar spinner.
     */
    private final BroadcastReceiver receiverUpdateEnd = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            notificationsList = Notification.loadNotifications(db);
            notificationsCursorAdapter.setItems(notificationsList, null);
            headerView.setText("Empty List\n(click to refresh)");
            showNoResultsMessage();
            notificationsCursorAdapter.notifyDataSetChanged();
            setProgressBarIndeterminateVisibility(false);
            Toast.makeText(ctx, "refreshed", Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Shows the title bar spinner, enabled in onCreate with FEATURE_INDETERMINATE_PROGRESS, while
     * the task runs.
     */
    private final BroadcastReceiver receiverUpdateStart = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setProgressBarIndeterminateVisibility(true);
        }
    };

    /**
     * Pairs the registration in onStart, so no broadcast reaches the activity while it is stopped.
     */
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiverUpdateStart);
        unregisterReceiver(receiverUpdateEnd);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the configuration request code that carry an intent are passed on; a
        // result with no data is ignored.
        if (SchedulerManager.CONFIGURATION_REQUEST_CODE == requestCode) {
            if (null != data) {
                SchedulerManager.getInstance().handleConfigurationResult(this, data);
            }
        }
    }

    /**
     * Header row added by addEmptyHeader; it holds the empty-list message and starts a refresh
     * when tapped.
     */
    TextView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the first getListView call, because ListActivity sets its content view
        // there and window features cannot be requested after that.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getResources().getIdentifier("taldetra_notification_history_header", "layout", getPackageName());
        String title = getIntent().getStringExtra("windowTitle");
        setTitle(title == null ? "Notification History" : title);
        // Unchecked cast of the serializable extra; the field is null if the extra is missing.
        taskClass = (Class<Task>) getIntent().getSerializableExtra("taskClass");

        // setting default color
        getListView().setBackgroundColor(Color.WHITE);
        // Matching the cache color hint to the white background keeps rows from turning dark while
        // the list scrolls.
        getListView().setCacheColorHint(Color.WHITE);
        getListView().setDrawingCacheBackgroundColor(Color.WHITE);
        getListView().setDrawingCacheEnabled(true);

        MigrableSQLiteHelper.createFirstTime(this);

        db = MigrableSQLiteHelper.getReadableDb(this);

        notificationsList = Notification.loadNotifications(db);

        // The header is added before setData sets the adapter, since older ListView versions
        // reject addHeaderView after setListAdapter.
        addEmptyHeader();
        setData();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                 @Override
                                                 public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                                                     try {
                                                         // The header takes list position 0, so the adapter
                                                         // position is one less; a tap on the header is
                                                         // caught by its id before the offset is used.
                                                         int listPos = pos - 1;
                                                         if (view.getId() == -99) {
                                                             TextView headerText = (TextView) view;
                                                             headerText.setText("refreshing...");
                                                             // Starts the task now; its start and end broadcasts
                                                             // then show the spinner and reload the list.
                                                             SchedulerManager.getInstance().runNow(NotificationHistoryActivity.this, taskClass, 0);
                                                             return;
                                                         }

                                                         // Separator rows do nothing when tapped.
                                                         if (TYPE_DATE == notificationsCursorAdapter.getItemViewType(listPos)) {
                                                             return;
                                                         }

                                                         final Notification notification = (Notification) notificationsCursorAdapter.getItem(listPos);

                                                         Log.i("D", notification.getTitle());

                                                         // The stored bytes are turned back into the Intent
                                                         // saved with the notification; an entry whose action
                                                         // is "taldetra-scheduler.nothing" has no target, so
                                                         // the tap ends here.
                                                         final Intent intent = Notification.byteArrayToIntent(notification.getIntent());

                                                         if ("taldetra-scheduler.nothing".equals(intent.getAction()))
                                                             return;

                                                         startActivity(intent);
                                                     } catch (Exception e) {
                                                         Log.e("taldetra-scheduler", "error on setOnItemClickListener", e);
                                                     }

                                                 }
                                             }
        );

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos,
                                           long id) {
                // Same one-position header offset as a tap; returning true consumes the long press
                // so no click follows, separators included.
                if (TYPE_DATE == notificationsCursorAdapter.getItemViewType(pos - 1)) {
                    return true;
                }
                Notification notification = (Notification) notificationsCursorAdapter.getItem(pos - 1);
                // getItem gives null when the adapter is empty, so no dialog opens then.
                if (notification != null) {
                    createDialogDeleteOptions(notification);
                }
                return true;
            }

            // Offers three deletes relative to the pressed notification: that one by id, every
            // stored one, or those older than its time.
            private void createDialogDeleteOptions(final Notification n) {
                final CharSequence[] items = {LONG_PRESS_MENU_DELETE_SINGLE, LONG_PRESS_MENU_DELETE_ALL, LONG_PRESS_MENU_DELETE_OLDER_THAN};
                AlertDialog.Builder builder = new AlertDialog.Builder(NotificationHistoryActivity.this);
                builder.setTitle("Delete options");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // res holds the count the chosen delete helper returns; after the toast
                        // the list is reloaded, and setData keeps the current type filter.
                        int res = 0;
                        if (LONG_PRESS_MENU_DELETE_SINGLE.equals(items[item])) {
                            res = Notification.deleteById(db, n.getId());
                        } else if (LONG_PRESS_MENU_DELETE_OLDER_THAN.equals(items[item])) {
                            res = Notification.deleteOlderThan(db, n.getTime());
                        } else if (LONG_PRESS_MENU_DELETE_ALL.equals(items[item])) {
                            res = Notification.deleteAll(db);
                        }
                        Toast.makeText(NotificationHistoryActivity.this, "Deleted " + res + " notifications", Toast.LENGTH_SHORT).show();
                        notificationsList = Notification.loadNotifications(db);
                        setData();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Height 0 keeps the header in the list but invisible until showNoResultsMessage sets 140; the
     * id -99 is what the tap listener checks.
     */
    private void addEmptyHeader() {
        headerView = new TextView(this);
        headerView.setId(-99);
        headerView.setPadding(20, 20, 20, 20);
        headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        headerView.setText("Empty List\n(click to refresh)");

        headerView.setTextSize(20);
        headerView.setTextColor(Color.BLACK);
        headerView.setHeight(0);
        getListView().addHeaderView(headerView);

    }

    private void showNoResultsMessage() {
        // A null list is treated like a non-empty one and leaves the header hidden.
        if (notificationsList != null && notificationsList.size() == 0) {
            headerView.setHeight(140);
        } else {
            headerView.setHeight(0);
        }
    }


    /**
     * Creates the adapter on the first call and only refills it later, so the ListView keeps one
     * adapter; then resizes the header and redraws.
     */
    private void setData() {
        if (notificationsCursorAdapter == null) {
            this.notificationsCursorAdapter = new NotificationsCursorAdapter(this, notificationsList, type);
            setListAdapter(this.notificationsCursorAdapter);
        } else {
            notificationsCursorAdapter.setItems(notificationsList, type);
        }
        showNoResultsMessage();
        notificationsCursorAdapter.notifyDataSetChanged();
    }

    /**
     * The fixed items are added on every call, the filter submenu only while notificationTypes is
     * null; submenu entries get ids 0 to n-1 in name order and "All" gets id n.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (notificationTypes == null) {
            String notificationTypesString = MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypes", null);
            // A missing or blank value adds no submenu and leaves notificationTypes null, so the
            // next call reads it again.
            if (notificationTypesString != null && !"".equals(notificationTypesString.trim())) {
                this.notificationTypes = notificationTypesString.split(",");
                SubMenu filterMenu = menu.addSubMenu("Filter by type");
                for (int i = 0; i < notificationTypes.length; i++) {
                    filterMenu.add(0, i, i, notificationTypes[i]);
                }
                if (notificationTypes.length > 0) {
                    filterMenu.add(0, notificationTypes.length, notificationTypes.length, "All");
                }

            }

        }
        menu.add(1, 0, 0, "Notification Limit");
        menu.add("Refresh");
        menu.add("Settings");
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Items are told apart by title, not id, so a notification type named like a fixed item,
        // such as "Refresh", runs that item's action instead of filtering.
        final String menuItemTitle = item.getTitle().toString();
        // Only a filter entry changes type: "All" clears it, and a notification type name becomes
        // the filter that setData uses. The other items leave it as it was.
        if ("Notification Limit".equals(menuItemTitle)) {
            createDialogListForStorageLimit();
        } else if ("Refresh".equals(menuItemTitle)) {
            SchedulerManager.getInstance().runNow(this, taskClass, 0);
        } else if ("Settings".equals(menuItemTitle)) {
            SchedulerManager.getInstance().startConfigurationActivity(this, taskClass);
        } else if ("All".equals(menuItemTitle)) {
            type = null;
            setData();
        } else if ("Filter by type".equals(menuItemTitle)) {
            // Choosing the submenu entry itself only opens the submenu.
            ;
        } else {
            type = menuItemTitle;
            setData();
        }

        return true;
    }

    /**
     * Creates a dialog to choose how many days of notifications to keep
     */
    private void createDialogListForStorageLimit() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationHistoryActivity.this);
        final SharedPreferences.Editor editPrefs = prefs.edit();
        final CharSequence[] items = {"1 day", "2 days", "3 days", "Ever"};

        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationHistoryActivity.this);
        builder.setTitle("Keep notifications of...");
        // -1, the default, stands for "Ever"; 1 to 3 are days. The checked row is the day count
        // minus 1, so a saved 2 checks "2 days" at index 1, and -1 checks the last row.
        int keepNotificationOfNDays = prefs.getInt("notificationHistoryActivity.notificationLimit", -1);
        builder.setSingleChoiceItems(items, keepNotificationOfNDays != -1 ? keepNotificationOfNDays - 1 : items.length - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Each tap maps the label back to its number and commits at once; the dialog has
                // no buttons and stays open after a choice.
                int tmp = -1;
                if ("1 day".equals(items[item])) {
                    tmp = 1;
                } else if ("2 days".equals(items[item])) {
                    tmp = 2;
                } else if ("3 days".equals(items[item])) {
                    tmp = 3;
                } else if ("Ever".equals(items[item])) {
                    tmp = -1;
                }
                editPrefs.putInt("notificationHistoryActivity.notificationLimit", tmp);
                editPrefs.commit();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Resolved once by name from the platform resources for the rows' press highlight; if the name
     * is not found it is 0, and rows then get no background drawable.
     */
    static int list_selector_id = Resources.getSystem()
            .getIdentifier("list_selector_background", "drawable", "android");

    /**
     * Adapter over a flat list in which each day's first matching notification appears twice: once
     * at a separator position recorded in datePos and again as a normal item.
     */
    class NotificationsCursorAdapter extends BaseAdapter {

        /**
         * Positions of the date separator rows
         */
        private HashSet<Integer> datePos = new HashSet<Integer>();
        /**
         * Separator and item entries together, in display order; getCount is its size.
         */
        ArrayList<Notification> listItems = new ArrayList<Notification>();
        Context context;

        public NotificationsCursorAdapter(Context context, ArrayList<Notification> itemList, String type) {
            this.context = context;
            setItems(itemList, type);
        }

        @Override
        public long getItemId(int position) {
            // A separator and the item after it share one notification and so report the same id.
            return ((Notification) getItem(position)).getId();
        }

        @Override
        public Object getItem(int position) {
            // Returns null on an empty list instead of throwing; a position out of range still
            // throws from ArrayList.get.
            if (listItems.size() == 0)
                return null;
            return listItems.get(position);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);

            Notification notification = (Notification) getItem(position);

            // A new row is built only when ListView offers none to recycle; the holder caches the
            // lookups so findViewById runs once per built row.
            if (row == null) {
                holder = new ViewHolder();

                row = getRow(context);

                row.setBackgroundResource(list_selector_id);

                holder.row = row;
                holder.title = (TextView) row.findViewById(ROW_FIRST_LINE_TITLE);
                holder.text = (TextView) row.findViewById(ROW_SECOND_LINE_TEXT);

                holder.time = (TextView) row.findViewById(ROW_SECOND_LINE_TIME);

                holder.mainIcon = (ImageView) row.findViewById(ROW_FIRST_LINE_MAIN_ICON);
                holder.smallIcon = (ImageView) row.findViewById(ROW_FIRST_LINE_SMALL_ICON);
                holder.container = row.findViewById(ROW_CONTAINER);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }


            // ListView recycles rows per view type because getViewTypeCount is 2, so a separator
            // row is reused only as a separator; that is why the GONE set below never has to be
            // undone for item rows.
            switch (type) {
                case TYPE_ITEM:
                    // Notifications with a group id above 0 are indented 30 pixels instead of 5.
                    holder.container.setPadding(notification.getGroupId() > 0 ? 30 : 5, 7, 0, 0);

                    holder.title.setText(notification.getTitle());

                    holder.title.setTextColor(Color.BLACK);
                    holder.text.setText(notification.getText());

                    holder.time.setText(dfTime.format(notification.getTime()));

                    String mainIconName = notification.getMainIcon();
                    if (mainIconName != null && !"".equals(mainIconName.trim())) {
                        // With no type or package given, the icon name must be a fully qualified
                        // resource name. A result of 0 means it was not found, and the image is
                        // then cleared, so a recycled row drops the icon it showed before.
                        int mainIconResourceId = context.getResources().getIdentifier(mainIconName, null, null);
                        if (mainIconResourceId > 0)
                            holder.mainIcon.setImageResource(mainIconResourceId);
                        else
                            holder.mainIcon.setImageResource(0);

                    } else
                        holder.mainIcon.setImageResource(0);

                    String smallIconName = notification.getSmallIcon();
                    if (smallIconName != null && !"".equals(smallIconName.trim())) {
                        // Same lookup as for the main icon: a fully qualified name is needed, and
                        // a result of 0 clears the image.
                        int smallIconResourceId = context.getResources().getIdentifier(smallIconName, null, null);
                        if (smallIconResourceId > 0)
                            holder.smallIcon.setImageResource(smallIconResourceId);
                        else
                            holder.smallIcon.setImageResource(0);
                    } else
                        holder.smallIcon.setImageResource(0);

                    String bgColor = notification.getBgColor();
                    if (bgColor != null && !"".equals(bgColor.trim())) {
                        // Stored as the message gave it, so the "#" may be missing; it is added as
                        // ScheduledService adds it. Color.parseColor throws IllegalArgumentException
                        // on a string it cannot parse.
                        holder.container.setBackgroundColor(Color.parseColor(bgColor.startsWith("#") ? bgColor : "#" + bgColor));

                    } else
                        holder.container.setBackgroundColor(Color.TRANSPARENT);

                    break;
                case TYPE_DATE:
                    // Suffix from the day of month: 1, 21 and 31 give "st", 2 and 22 "nd", 3 and
                    // 23 "rd", and 11, 12, 13 and every other day "th"; May 22 shows "May 22nd".
                    int day = new Date(notification.getTime()).getDate();
                    String suffix = day % 10 == 1 && day != 11 ? "st" : day % 10 == 2 && day != 12 ? "nd" : day % 10 == 3 && day != 13 ? "rd" : "th";
                    holder.title.setText(dfMonthDay.format(notification.getTime()) + suffix);
                    holder.text.setVisibility(View.GONE);

                    holder.time.setVisibility(View.GONE);

                    // Separators draw as white title text on grey, with the text and time lines
                    // hidden.
                    holder.container.setBackgroundColor(Color.parseColor("#bbbbbb"));
                    holder.title.setTextColor(Color.WHITE);

                    break;
            }

            return row;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }


        @Override
        public int getCount() {
            // Counts separators and items together.
            return listItems.size();
        }

        public int getSeparatorCount() {
            return datePos.size();
        }

        public void addItem(final Notification item) {
            this.listItems.add(item);
        }

        public void addDateItem(final Notification item) {
            this.listItems.add(item);
            // Records the index the item just took, so getItemViewType reports a separator there.
            datePos.add(listItems.size() - 1);
        }

        /**
         * Rebuilds from scratch: both structures are cleared, then each notification passing the
         * type filter is added as an item, preceded by a separator when its month and day differ
         * from the last separator's. With no filter, A and B on May 3 followed by C on May 2 give
         * [A, A, B, C, C] with separators at 0 and 3.
         */
        public void setItems(List<Notification> items, String type) {
            listItems.clear();
            datePos.clear();
            String currDate = "";
            for (int i = 0; i < items.size(); i++) {
                Notification currItem = items.get(i);
                String tempDate = dfMonthDay.format(new Date(currItem.getTime()));
                if (!currDate.equals(tempDate)) {
                    // currDate moves only on a matching notification, so a day whose notifications
                    // are all filtered out gets no separator.
                    if (type == null || type.equals(currItem.getNotificationType())) {
                        currDate = tempDate;
                        addDateItem(currItem);
                    }
                }
                if (type == null || type.equals(currItem.getNotificationType()))
                    addItem(currItem);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any position not recorded by addDateItem, the negative ones included, counts as an
            // item.
            return datePos.contains(Integer.valueOf(position)) ? TYPE_DATE : TYPE_ITEM;
        }
    }

    /**
     * The views of one row, kept on the row's tag.
     */
    static class ViewHolder {
        View row;
        TextView title;
        TextView text;
        TextView time;
        ImageView mainIcon;
        ImageView smallIcon;
        View container;
    }

    /**
     * Builds one row in code: a RelativeLayout root holding the small icon at its top right, and a
     * padded vertical container with the main icon and bold title on the first line and the text
     * and time on the second.
     */
    private RelativeLayout getRow(Context ctx) {
        RelativeLayout container = createRelativeLayout(ctx, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0);

        LinearLayout subContainer = createLinearLayout(ctx, LinearLayout.VERTICAL, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0);
        // This is the view getView pads and colors for each row.
        subContainer.setId(ROW_CONTAINER);
        subContainer.setPadding(5, 7, 0, 0);

        // row content
        LinearLayout firstLine = createLinearLayout(ctx, LinearLayout.HORIZONTAL, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        LinearLayout secondLine = createLinearLayout(ctx, LinearLayout.HORIZONTAL, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);

        // First line
        // main icon (left)
        ImageView mainIcon = new ImageView(ctx);
        mainIcon.setId(ROW_FIRST_LINE_MAIN_ICON);
        mainIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mainIcon.setPadding(3, 3, 0, 0);
        // Fixed 30 by 30 pixel box for the main icon.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(30, 30);
        mainIcon.setLayoutParams(layoutParams);
        firstLine.addView(mainIcon);

        // title next to main icon
        TextView titleTextView = createTextView(ctx, ROW_FIRST_LINE_TITLE, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, null);
        titleTextView.setPadding(4, 0, 0, 0);
        titleTextView.setSingleLine();
        titleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleTextView.setTextAppearance(ctx, android.R.style.TextAppearance_Medium_Inverse);
        titleTextView.setTypeface(null, Typeface.BOLD);
        firstLine.addView(titleTextView);

        // small icon (right)
        ImageView smallIcon = new ImageView(ctx);
        smallIcon.setId(ROW_FIRST_LINE_SMALL_ICON);
        smallIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // RelativeLayout params, because this icon is added to the root and not to firstLine.
        RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
        relLayoutParams.rightMargin = 3;
        smallIcon.setLayoutParams(relLayoutParams);
        container.addView(smallIcon);

        // Second line
        // main textview
        TextView textTextView = createTextView(ctx, ROW_SECOND_LINE_TEXT, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, null);
        secondLine.setPadding(7, 0, 0, 3);
        textTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // Exactly two lines, so every item row has the same text height.
        textTextView.setLines(2);
        textTextView.setTextAppearance(ctx, android.R.style.TextAppearance_Small_Inverse);
        secondLine.addView(textTextView);

        // time textview
        LinearLayout.LayoutParams layoutParamsTime = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        layoutParamsTime.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        layoutParamsTime.rightMargin = 3;

        // Because layoutParamsTime is given, createTextView applies it and skips the width, height
        // and weight passed here.
        TextView timeTextView = createTextView(ctx, ROW_SECOND_LINE_TIME, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, layoutParamsTime);
        timeTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        timeTextView.setPadding(0, 0, 5, 0);
        timeTextView.setTextAppearance(ctx, android.R.style.TextAppearance_Small_Inverse);
        secondLine.addView(timeTextView);

        // add lines to the container
        container.addView(subContainer);
        subContainer.addView(firstLine);
        subContainer.addView(secondLine);
        return container;
    }

    private RelativeLayout createRelativeLayout(Context ctx, int w, int h, int weight) {
        RelativeLayout rl = new RelativeLayout(ctx);
        return rl;
    }

    /**
     * Each LinearLayout gets LinearLayout params with the given width, height and weight.
     */
    private LinearLayout createLinearLayout(Context ctx, int orientation, int w, int h, int weight) {
        LinearLayout ll = new LinearLayout(ctx);
        ll.setOrientation(orientation);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
        ll.setLayoutParams(params);
        return ll;
    }

    /**
     * Uses the given params when present; otherwise builds LinearLayout params from the size and
     * weight and centers the view vertically in its line.
     */
    private TextView createTextView(Context ctx, int id, int w, int h, int weight, LinearLayout.LayoutParams layoutParams) {
        TextView textView = new TextView(ctx);
        textView.setId(id);
        if (layoutParams == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h, weight);
            params.gravity = Gravity.CENTER_VERTICAL;
            textView.setLayoutParams(params);
        } else
            textView.setLayoutParams(layoutParams);
        return textView;
    }


}
