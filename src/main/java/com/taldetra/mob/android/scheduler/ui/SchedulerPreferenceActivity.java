/*
 * Lets the user edit one task's cron schedule and notification switches on a preference screen
 * built in code, then sends the result to ScheduledService. onCreate reads display flags and
 * notification types from metadata and builds the preferences. It then passes the incoming "cron"
 * extra, or DEF_SCHEDULE, to initializePreferences, which parses it into the day flags, frequency
 * code, hour range and time list held in fields. Every user edit updates those fields and calls
 * applyDatasetChanges, which switches between frequency mode and specific-times mode by enabling
 * or disabling rows. On each pause, saveAlarm rebuilds a cron string from the fields and sends it
 * with the enabled flag, task class and notification states.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TimePicker;

import com.taldetra.mob.android.scheduler.ScheduledService;
import com.taldetra.mob.android.scheduler.cron.SchedulingPattern;
import com.taldetra.mob.android.scheduler.cron.ValueMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * The activity for the user to configure a task's cron schedule and its notification options.
 */
public class SchedulerPreferenceActivity extends PreferenceActivity {

    
    /**
     * Minute 0 of every second hour from 8 through 20, on any day. It is used when the intent has
     * no "cron" extra or an empty one. If the parsed hour field reads "8-20/2",
     * initializePreferences turns it into frequency "2h", from 8 and to 20.
     */
    static final String DEF_SCHEDULE = "0 8-20/2 * * *";

    /**
     * Type tags for createPreference; any other value, including null, yields a plain Preference.
     */
    static final String PREFERENCE_TYPE_LIST = "ListPreference";
    static final String PREFERENCE_TYPE_REPEAT = "RepeatPreference";
    static final String PREFERENCE_TYPE_CHECKBOX = "CheckBoxPreference";
    
    
    /**
     * Root screen; saveAlarm finds the notification checkboxes here by key.
     */
    private PreferenceScreen preferenceScreen;
    /**
     * Default shared preferences, read only for stored notification checkbox states.
     */
    private SharedPreferences prefs;
    
    /**
     * Scheduler on/off switch; its checked state is sent as the "cron.enabled" extra.
     */
    private CheckBoxPreference mEnabled;
    /**
     * Rows that open time pickers through onPreferenceTreeClick; both stay null unless
     * showEnabledFromTo is true, so every use checks that flag.
     */
    private Preference mFrom;
    private Preference mTo;
    
    /**
     * Null unless showDaysOfWeek; initializePreferences fills its day flags and appendDaysOfWeek
     * reads them back.
     */
    private RepeatPreference mRepeatPref;
    /**
     * Null unless showFrequency; applyDatasetChanges pushes freqValue into it and sets its
     * summary.
     */
    private ListPreference mFrequencyPref;
    
    /**
     * A clock time for the specific-times list. Sorting a list of these orders by hour, then
     * minute, so 9:05 comes before 9:30 and both come before 10:00.
     */
    static class SimpleTime implements Comparable<SimpleTime> {
        Integer h;
        Integer m;
        
        public SimpleTime(int h, int m) {
            this.h = h;
            this.m = m;          
        }

        @Override
        public String toString() {
            // applyDatasetChanges shows the list of times in the time-list summary through this
            // text.
            return TimeUtils.formatTime(h, m);
        }

        @Override
        public int compareTo(SimpleTime t) {
            int r = h.compareTo(t.h);
            if (r == 0) {
                return m.compareTo(t.m); 
            }
            return r;
        }
    }
    
    /**
     * Hour range for frequency mode. initializePreferences overwrites it from the pattern's hour
     * field, and saveAlarm writes it as "from-to". The minutes only seed the pickers and never
     * reach the cron string or the summaries.
     */
    private int mFromHour = 9;
    private int mFromMinutes = 0;
    private int mToHour = 20;
    private int mToMinutes = 0;
    /**
     * Frequency code: a number followed by "m" for minutes or "h" for hours, or "s" for specific
     * times. applyDatasetChanges and saveAlarm branch on its last character.
     */
    String freqValue = "2h";
    
    String taskClassName;
    /**
     * Specific run times, sorted after every add so the last entry is the latest time, which seeds
     * the next picker.
     */
    final ArrayList<SimpleTime> times = new ArrayList<SimpleTime>();
    /**
     * Row for specific times; its enabled state decides which cron shape saveAlarm builds.
     */
    Preference timeListPreference;
    
    //preferences for showing and hiding some settings
    Boolean showFrequency;
    /**
     * Visibility flags, each read from activity metadata in onCreate with true as the default.
     */
    Boolean showDaysOfWeek;
    Boolean showEnabledFromTo;
    Boolean showWhatTimeFrequency; 
    Boolean showNotificationSettings;
    
    //preferences for setting notification types, so a certain task gets its own set of notifications
    String[] notificationTypes;
    /**
     * Stays null when the metadata is missing or blank; that case produces one notification
     * section with unsuffixed keys.
     */
    String[] notificationTypesLabels;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Ends equal to the zero-based list row of the time list. The header is row 0 and the
        // category is row 1, and the increments account for each row up to the time list. With
        // every option shown it reaches 5: enabled 2, days 3, frequency 4, times 5.
        int timeListPreferenceCount = 1;
        
        //read the display options from the metadata
        showDaysOfWeek = MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.daysOfWeek", true);
        showFrequency = MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.frequency", true);
        showWhatTimeFrequency = MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.SelectAtWhatTimes", true);
        showEnabledFromTo = MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.enabledFromTo", true);
        showNotificationSettings = MetaDataUtils.getBoolean(this, "SchedulerPreferenceActivity.show.notificationSettings", true);
        
        String notificationTypesString = MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypes", null);
        if (notificationTypesString != null && !"".equals(notificationTypesString.trim())) {
            notificationTypes = notificationTypesString.split(",");
        }
        
        // With no labels metadata, this splits "" into a single empty label.
        notificationTypesLabels = MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypesLabels", "").split(",");
        
        // Labels must pair one to one with types. On any count mismatch all labels are replaced
        // with generated ones, so types "a,b" with one label give "Notification type: a" and
        // "Notification type: b".
        if (notificationTypes != null && notificationTypesLabels.length != notificationTypes.length){
            notificationTypesLabels = new String[notificationTypes.length];
            for (int i = 0; i < notificationTypes.length; i++) {
                notificationTypesLabels[i] = "Notification type: " + notificationTypes[i];
            }
        }
        
    	// The screen is built in code. createPreference makes every preference non-persistent, so
    	// the framework does not write these values to shared preferences.
    	preferenceScreen = getPreferenceManager().createPreferenceScreen(this);
    	setPreferenceScreen(preferenceScreen);
    	preferenceScreen.setTitle("General Settings");
    	
    	
    	  // Header at order 0 and category at order 1 keep the row positions that
    	  // timeListPreferenceCount assumes.
    	  HeaderPreference headerPreference=new HeaderPreference(this);
    	  headerPreference.setOrder(0);
    	  preferenceScreen.addPreference(headerPreference);

    	  PreferenceCategory backgroundCategory=new PreferenceCategory(this);
    	  backgroundCategory.setTitle("Scheduler Configuration");
    	  backgroundCategory.setOrder(1);

    	  preferenceScreen.addPreference(backgroundCategory);

    	  prefs = PreferenceManager.getDefaultSharedPreferences(this);            

    	  String prefTitle = getResourceString(this, "scheduler_preference_activity.enabled.title", "Enabled");
    	  String prefSummary = getResourceString(this, "scheduler_preference_activity.enabled.summary", "Uncheck to disable");
          // Created unchecked; the "cron.enabled" extra sets its real state later in onCreate.
          mEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, prefTitle, prefSummary, "cron.enabled", -1, false, null, null, null);
          backgroundCategory.addPreference(mEnabled);
          timeListPreferenceCount++;

          if (showDaysOfWeek){
              prefTitle = getResourceString(this, "scheduler_preference_activity.daysOfWeek.title", "Days of the week");
              mRepeatPref = (RepeatPreference) createPreference(PREFERENCE_TYPE_REPEAT, prefTitle, null, "cron.daysofweek", -1, false, null, null, null);
              backgroundCategory.addPreference(mRepeatPref);    
              timeListPreferenceCount++;
          }
          
          prefTitle = getResourceString(this, "scheduler_preference_activity.atThisTime.title", "At This Times");
          // Type null gives a plain clickable row, so a click adds a time instead of opening a
          // dialog.
          timeListPreference = createPreference(null, prefTitle, null, "times", -1, false, null, null, null);
          
          if (showFrequency){
              // Options are "title:value" pairs separated by ";", taken from the resource or the
              // default. The map's keys become the list entries and its values become the entry
              // values.
              Map<String, String> frequencyMap = StringUtils.optionsInteger2map(";", ':', getResourceString(this, "scheduler_preference_activity.frequency", "Every 5 Minutes:5m;Every 10 Minutes:10m;Every 15 Minutes:15m;Every 30 Minutes:30m;Every Hour:1h;Every 2 Hours:2h;Every 3 Hours:3h;Every 4 Hours:4h"));
              String[] frequenciesTitles = frequencyMap.keySet().toArray(new String[frequencyMap.keySet().size()]);
              String[] frequenciesValues = frequencyMap.values().toArray(new String[frequencyMap.values().size()]);
              
              // Adds a last option with value "s", which applyDatasetChanges treats as
              // specific-times mode.
              if (showWhatTimeFrequency){
                  String[] frequenciesTitlesNew = new String[frequenciesTitles.length + 1];
                  System.arraycopy(frequenciesTitles, 0, frequenciesTitlesNew, 0, frequenciesTitles.length);
                  frequenciesTitlesNew[frequenciesTitles.length] = getResourceString(this, "scheduler_preference_activity.frequency.summary.selectAtWhatTimes", "Select At what Times");
                  frequenciesTitles = frequenciesTitlesNew;
                  
                  String[] frequenciesValuesNew = new String[frequenciesValues.length + 1];
                  System.arraycopy(frequenciesValues, 0, frequenciesValuesNew, 0, frequenciesValues.length);
                  frequenciesValuesNew[frequenciesValues.length] = "s";
                  frequenciesValues = frequenciesValuesNew;
              }
              
              prefTitle = getResourceString(this, "scheduler_preference_activity.frequency.title", "Frequency");
              mFrequencyPref = (ListPreference) createPreference(PREFERENCE_TYPE_LIST, prefTitle, null, "cron.daysofweek", -1, false, prefTitle, frequenciesTitles, frequenciesValues );
              // Stores the chosen code and refreshes enabled states and summaries; returning true
              // lets the list keep the new value.
              mFrequencyPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        freqValue = String.valueOf(newValue);
                        applyDatasetChanges();
                        return true;
                    }
                    
                });
              backgroundCategory.addPreference(mFrequencyPref);
              // Starts disabled because a frequency list exists; applyDatasetChanges enables it
              // once "s" is chosen.
              timeListPreference.setEnabled(false);
              timeListPreferenceCount++;
          }
          
          timeListPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
              @Override
              public boolean onPreferenceClick(Preference preference) {
                  new TimePickerDialog(
                          SchedulerPreferenceActivity.this,
                          new TimePickerDialog.OnTimeSetListener() {
                              public void onTimeSet(TimePicker view, int h, int m) {
                                  // Sorting after each add keeps getLastHour and getLastMinute
                                  // pointing at the latest time.
                                  times.add(new SimpleTime(h, m));
                                  Collections.sort(times);
                                  applyDatasetChanges();
                              }
                          }, getLastHour(), getLastMinute(), DateFormat.is24HourFormat(SchedulerPreferenceActivity.this)).show();
                  
                  // Returning false leaves the click to the default preference handling.
                  return false;
              }
              
              // Seeds the picker with the latest listed time, or 9:00 when the list is empty.
              private int getLastHour() {
                  if (times.size() == 0) {
                      return 9;
                  }
                  return times.get(times.size() - 1).h;
              }
              private int getLastMinute() {
                  if (times.size() == 0) {
                      return 0;
                  }
                  return times.get(times.size() - 1).m;
              }
            });
          backgroundCategory.addPreference(timeListPreference);
          timeListPreferenceCount++;

          if (showEnabledFromTo){
              prefTitle = getResourceString(this, "scheduler_preference_activity.enabledFrom.title", "Enabled From...");
              mFrom = createPreference(null, prefTitle, null, "cron.from", -1, false, null, null, null);
              prefTitle = getResourceString(this, "scheduler_preference_activity.enabledTo.title", "Enabled To...");
              mTo = createPreference(null, prefTitle, null, "cron.to", -1, false, null, null, null);

              backgroundCategory.addPreference(mFrom);
              backgroundCategory.addPreference(mTo);    
          }
          
          // Adds one section per notification type, or a single section whose keys have no suffix.
          if (showNotificationSettings) {
              if (notificationTypes != null) {
                  for (int i = 0; i < notificationTypes.length; i++) {
                      addNotificationSettingSection(notificationTypes[i], notificationTypesLabels[i]);
                  }
              } else {
                  addNotificationSettingSection(null, null);
              }
          }
          
          String cron = getIntent().getStringExtra("cron");
          
          // The task is enabled unless the caller passes false.
          mEnabled.setChecked( getIntent().getBooleanExtra("cron.enabled", true) );
            
          // Titles the window "<task.name> Configuration", or "Scheduler Configuration" when the
          // name is absent.
          String title = getIntent().getStringExtra("task.name");
          if (title == null) {
              title = "Scheduler Configuration";
          } else {
              title = title + " Configuration";
          }
          Log.i("taldetra-scheduler", "Config Scheduler for: " + title);
          setTitle(title);
          

          //get the count of the list preference and use it when trying to clear the list
          //long click to clear list
          final int timeListPreferencePos = timeListPreferenceCount;
          
          // A long press on the time-list row empties the list and refreshes. Any other row
          // returns false so default handling continues.
          getListView().setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
                    long id) {
                if (pos == timeListPreferencePos) {
                    times.clear();
                    applyDatasetChanges();
                    return true;   
                }
                return false;
            }
          } );

          taskClassName = getIntent().getStringExtra("task.class");
          // A missing or empty cron extra falls back to DEF_SCHEDULE.
          if (cron == null || cron.length() == 0) {
              cron = DEF_SCHEDULE;
          }
          
          SchedulingPattern pattern = new SchedulingPattern(cron);
          
          // Must run after every preference exists, because it fills them and ends with
          // applyDatasetChanges.
          initializePreferences(pattern);    	
    }
    
    /**
     * Builds one category with status bar, sound, vibrate and led checkboxes. Their keys carry "."
     * plus the type, so type "alarm" gives "cron.sound.alarm", and a null type gives no suffix.
     * saveAlarm looks them up by the same keys.
     */
    private void addNotificationSettingSection(String notificationType, String notificationTypeLabel){
        String notificationKeyPostfix = ( notificationType == null ? "" : "." + notificationType );
        
        PreferenceCategory settingsCategory = new PreferenceCategory(this);
        if (notificationType == null) {
            settingsCategory.setTitle("Notification options");
        } else {
            settingsCategory.setTitle(notificationTypeLabel + " Options");
        }
        // Every notification section gets order 2, so all of them follow the scheduler category.
        settingsCategory.setOrder(2);
        preferenceScreen.addPreference(settingsCategory);
        
        String prefTitle = getResourceString(this, "scheduler_preference_activity.notification_type.enabled.title", "Status bar Notification");
        String prefSummary = getResourceString(this, "scheduler_preference_activity.notification_type.enabled.summary", "Enable notifications in the status bar when new notification arrives");
        // When a type is given, its label replaces the default status bar title.
        CheckBoxPreference statusBarNotifEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, notificationTypeLabel==null ? prefTitle : notificationTypeLabel, prefSummary, "cron.statusBar"+notificationKeyPostfix, -1, false, null, null, null);
        settingsCategory.addPreference(statusBarNotifEnabled);
        
        
        prefTitle = getResourceString(this, "scheduler_preference_activity.sound.title", "Sound");
        prefSummary = getResourceString(this, "scheduler_preference_activity.sound.summary", "Also play sound when notification arrives");
        CheckBoxPreference soundEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, prefTitle, prefSummary, "cron.sound"+notificationKeyPostfix, -1, false, null, null, null);
        settingsCategory.addPreference(soundEnabled);
        // Set after both checkboxes are on the screen so the status bar key can be found;
        // unchecking status bar disables sound, vibrate and led.
        soundEnabled.setDependency(statusBarNotifEnabled.getKey());
        
        
        prefTitle = getResourceString(this, "scheduler_preference_activity.vibrate.title", "Vibrate");
        prefSummary = getResourceString(this, "scheduler_preference_activity.vibrate.summary", "Also vibrate when notification arrives");
        CheckBoxPreference vibrateEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, prefTitle, prefSummary, "cron.vibrate"+notificationKeyPostfix, -1, false, null, null, null);
        settingsCategory.addPreference(vibrateEnabled);
        vibrateEnabled.setDependency(statusBarNotifEnabled.getKey());

        prefTitle = getResourceString(this, "scheduler_preference_activity.led.title", "Led");
        prefSummary = getResourceString(this, "scheduler_preference_activity.led.summary", "Also blink led when notification arrives");
        CheckBoxPreference ledEnabled = (CheckBoxPreference) createPreference(PREFERENCE_TYPE_CHECKBOX, prefTitle, prefSummary, "cron.led"+notificationKeyPostfix, -1, false, null, null, null);
        settingsCategory.addPreference(ledEnabled);
        ledEnabled.setDependency(statusBarNotifEnabled.getKey());
        
        // Defaults come from the type-specific metadata key when a type is given, or from the
        // generic key otherwise, as "name=enabled" or "name=disabled" pairs. A name missing from
        // the map counts as disabled.
        String defaultSettingsString = MetaDataUtils.getString(this, "SchedulerPreferenceActivity.notificationTypes.defaultSettings" + (notificationType==null ? "" : "."+notificationType), "statusBar=enabled,vibrate=disabled,led=disabled,sound=disabled");
        Map<String, String> defaultSettingsMap = StringUtils.optionsInteger2map(",", '=', defaultSettingsString);
        
        // A stored value under the same key takes precedence over the metadata default.
        ledEnabled.setChecked(prefs.getBoolean("cron.led"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("led"))));
        soundEnabled.setChecked(prefs.getBoolean("cron.sound"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("sound"))));
        vibrateEnabled.setChecked(prefs.getBoolean("cron.vibrate"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("vibrate"))));
        statusBarNotifEnabled.setChecked(prefs.getBoolean("cron.statusBar"+notificationKeyPostfix, "enabled".equals(defaultSettingsMap.get("statusBar"))));
    }
    
   
    /**
     * From and To rows open pickers seeded with the current hour and minute; a chosen time updates
     * the fields and refreshes. Every row still goes on to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mFrom) {
            new TimePickerDialog(
                    this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int h, int m) {
                            mFromHour = h;
                            mFromMinutes = m;
                            applyDatasetChanges();
                        }
                    }, mFromHour, mFromMinutes, DateFormat.is24HourFormat(this)).show();
        } else if (preference == mTo) {
            new TimePickerDialog(
                    this,
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int h, int m) {
                            mToHour = h;
                            mToMinutes = m;
                            applyDatasetChanges();
                        }
                    }, mToHour, mToMinutes, DateFormat.is24HourFormat(this)).show();
        }
        
        return super.onPreferenceTreeClick(preferenceScreen, preference);

    }
    
    @Override
    protected void onPause() {
        
        // Runs on every pause, not only on exit, so leaving the screen in any way sends the
        // rebuilt schedule to ScheduledService.
        Intent alarmIntent = saveAlarm();
        startService(alarmIntent);

        super.onPause();
    }

    
    /**
     * Derives enabled states and summaries from freqValue, the visibility flags and times; every
     * edit calls it. There are three modes: range without a frequency list, specific times ("s"),
     * or a numeric frequency.
     */
    private void applyDatasetChanges() {
        if (showFrequency){
            mFrequencyPref.setValue(freqValue);
        } else {
            // With no frequency list nothing can set a frequency, so the code falls back to "s".
            freqValue = "s";
        }
          
        // With a range but no frequency list, only From and To are editable and the time list is
        // disabled. saveAlarm then writes minute 0 of every hour in the range, so the defaults
        // with no days checked give "0 9-20 * * *".
        if (showEnabledFromTo && !showFrequency){
            timeListPreference.setEnabled(false);
            mFrom.setEnabled(true);
            mTo.setEnabled(true);
        } else if ( freqValue.equals("s") ) {
            if (showFrequency){
                mFrequencyPref.setSummary( getResourceString(this, "scheduler_preference_activity.frequency.summary.atSpecificTime", "At Specific Times"));
            }
            timeListPreference.setEnabled(true);
            if (showEnabledFromTo){
                mFrom.setEnabled(false);
                mTo.setEnabled(false);
            }
            // An empty list gets a hint; otherwise the summary lists the times in brackets, as
            // ArrayList.toString prints them.
            if ( times.isEmpty() ) {
                timeListPreference.setSummary( getResourceString(this, "scheduler_preference_activity.atThisTime.summary.clickToSelectWhatTime", "Click to select what time"));
            } else {
                timeListPreference.setSummary( times.toString() + " " + getResourceString(this, "scheduler_preference_activity.atThisTime.summary.clickToAddLongClickToReset", "click to add, long click to reset" ));
            }
        } else {
            // Drops the unit letter, so "15m" gives 15 and "2h" gives 2. Any code that does not
            // end in "m" is worded as hours.
            int n = Integer.parseInt(freqValue.substring(0, freqValue.length() - 1));
            if ( freqValue.endsWith("m")){
                mFrequencyPref.setSummary(getResourceString(this, "scheduler_preference_activity.frequency.summary.every", "Every") + " " + n + " " + getResourceString(this, "scheduler_preference_activity.frequency.summary.minutes", "Minutes"));
            } else {
                mFrequencyPref.setSummary(getResourceString(this, "scheduler_preference_activity.frequency.summary.every", "Every") + " " + n + " " + getResourceString(this, "scheduler_preference_activity.frequency.summary.hours", "Hours"));
            }
            timeListPreference.setEnabled(false);
            if (showEnabledFromTo){
                mFrom.setEnabled(true);
                mTo.setEnabled(true);
            }
            timeListPreference.setSummary( getResourceString(this, "scheduler_preference_activity.atThisTime.summary", "Run 1,2,3... times a day. Choose Frequency > Select Times to enable"));
        }
        if (showEnabledFromTo){
            // The summaries show only the hour, always with 00 minutes.
            mFrom.setSummary(getResourceString(this, "scheduler_preference_activity.enabledFrom.summary", "From") + " " + TimeUtils.formatTime(mFromHour, 0));
            mTo.setSummary(getResourceString(this, "scheduler_preference_activity.enabledTo.summary", "To") + " " + TimeUtils.formatTime(mToHour, 0));
        }
    }
    
    /**
     * Copies a parsed pattern into the fields and widgets, then refreshes the screen from them.
     */
    private void initializePreferences(SchedulingPattern pattern) {
        if (showDaysOfWeek){
            // Only the first day-of-week matcher is read.
            ValueMatcher vm = pattern.dayOfWeekMatchers.get(0);

            // DaysOfWeek index 0 is Monday (cron day 1) through index 5, Saturday (6). Index 6 is
            // Sunday, which is matched as cron day 0.
            RepeatPreference.DaysOfWeek d = new RepeatPreference.DaysOfWeek(0);
            d.set(0, vm.match(1));
            d.set(1, vm.match(2));
            d.set(2, vm.match(3));
            d.set(3, vm.match(4));
            d.set(4, vm.match(5));
            d.set(5, vm.match(6));
            d.set(6, vm.match(0));
    
            mRepeatPref.setDaysOfWeek(d);
        }
        
        // The pattern's frequency, times and range are applied only when a frequency list exists
        // or the range is hidden. In range-only mode the fields keep 9 and 20.
        if ( !showEnabledFromTo || showFrequency ) {
            // Several hour matchers, or no "/" anywhere, mean specific times. Each hour matcher is
            // paired with the minute matcher at the same index, so matchers reading 9 and 30 give
            // 9:30.
            if ( pattern.hourMatchers.size() > 1 || pattern.toString().contains("/") == false ) {
                freqValue = "s";
                for (int i = 0; i < pattern.hourMatchers.size(); i++) {
                    times.add( new SimpleTime( Integer.parseInt( pattern.hourMatchers.get(i).asString()), 
                                               Integer.parseInt( pattern.minuteMatchers.get(i).asString())) );
                }
                Collections.sort(times);
            } else {
                // A single step pattern: a step in the minute field wins over one in the hour
                // field.
                String minutes = pattern.minuteMatchers.get(0).asString();
                String hours   = pattern.hourMatchers.get(0).asString();
                if ( minutes.contains("/") ) {
                    int m = Integer.parseInt(minutes.substring(minutes.indexOf("/") + 1, minutes.length()));
                    freqValue = m + "m";
                } else if ( hours.contains("/") ){
                    int h = Integer.parseInt(hours.substring(hours.indexOf("/") + 1, hours.length()));
                    freqValue = h + "h";
                }
                
                // Hour text such as "8-20/2" sets from 8 and to 20; the to hour ends at "/" or at
                // the end of the text.
                if ( !hours.startsWith("*") ) {
                    mFromHour = Integer.parseInt(hours.substring(0, hours.indexOf("-")));

                    int endHoursIndexSlash = hours.indexOf("/");
                    int endHours = hours.length();
                    if (endHoursIndexSlash != -1) {
                        endHours = endHoursIndexSlash;
                    }
                    mToHour   = Integer.parseInt(hours.substring(hours.indexOf("-") + 1, endHours)); 
                }
            }
        }
        
        applyDatasetChanges();
    }
    
    /**
     * Builds the cron string for the current mode, then packs it into an Intent for
     * ScheduledService with the enabled flag, task class and notification states.
     */
    private Intent saveAlarm() {
        
        StringBuilder resultCron = new StringBuilder();
        // Specific times give one "minute hour * * days" entry per time, joined by "|". Times 9:30
        // and 14:00 with Monday and Wednesday checked give "30 9 * * 1,3|0 14 * * 1,3".
        if ( timeListPreference.isEnabled() ) {
            if (times.isEmpty()) { 
                // An empty list is saved as 9:00, and that entry stays in times afterwards.
                times.add( new SimpleTime(9, 0) );
            }
            
            for (SimpleTime t : times) {
                if (resultCron.length() > 0) {
                    resultCron.append("|");
                }
                resultCron.append(t.m).append(" ")
                          .append(t.h).append(" ")
                          .append("* * ");
                appendDaysOfWeek(resultCron);
            }
        } else {
            if ( freqValue.endsWith("m") ) {
                if ( "5m".equals(freqValue) ) {
                    resultCron.append("*/5 ");
                } else if ( "10m".equals(freqValue) ) {
                    resultCron.append("*/10 ");
                } else if ( "15m".equals(freqValue) ) {
                    resultCron.append("*/15 ");
                } else if ( "20m".equals(freqValue) ) {
                    resultCron.append("*/20 ");
                } else if ( "30m".equals(freqValue) ) {
                    resultCron.append("*/30 ");
                }
            } else {
                resultCron.append("0 ");
            }
            
            // Hour field: the From-To range, or "*" when the range is hidden; hourly codes then
            // add a "/n" step. With 8 to 20 and "2h" and no days checked, the result is "0 8-20/2
            // * * *", the same as DEF_SCHEDULE.
            if (showEnabledFromTo){
                resultCron.append(mFromHour).append("-").append(mToHour);
            } else {
                resultCron.append(" *");
            }
            
            if ( freqValue.endsWith("h") ) {
                if ( "1h".equals(freqValue) ) {
                    resultCron.append("/1 ");
                } else if ( "2h".equals(freqValue) ) {
                    resultCron.append("/2 ");
                } else if ( "3h".equals(freqValue)) {
                    resultCron.append("/3 ");
                } else if ( "4h".equals(freqValue)) {
                    resultCron.append("/4 ");
                } else if ( "6h".equals(freqValue) ) {
                    resultCron.append("/6 ");
                } else if ( "8h".equals(freqValue) ) {
                    resultCron.append("/8 ");
                }
            } else {
                resultCron.append(" ");
            }
            
            resultCron.append("* * "); // day of month and month
            appendDaysOfWeek(resultCron);
        }
        
        
        Intent intent = new Intent( this, ScheduledService.class );
        
        intent.putExtra("save", true);
        intent.putExtra("cron", resultCron.toString());
        intent.putExtra("cron.enabled", mEnabled.isChecked() );
        intent.putExtra("task.class", taskClassName );
        
        // Reads checkbox states from the screen by the keys addNotificationSettingSection used.
        // With types, the type array is sent as well so each suffixed key can be matched to its
        // type.
        if (showNotificationSettings) {
            if (notificationTypes != null) {
                intent.putExtra("notificationTypes", notificationTypes);
                CheckBoxPreference temp;
                
                for (int j = 0; j < notificationTypes.length; j++) {
                    String key = "cron.statusBar." + notificationTypes[j];
                    temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                    intent.putExtra(key, temp.isChecked());
    
                    key = "cron.vibrate." + notificationTypes[j];
                    temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                    intent.putExtra(key, temp.isChecked());
    
                    key = "cron.led." + notificationTypes[j];
                    temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                    intent.putExtra(key, temp.isChecked());
    
                    key = "cron.sound." + notificationTypes[j];
                    temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                    intent.putExtra(key, temp.isChecked());
                }
            } else {
                String key = "cron.statusBar";
                CheckBoxPreference temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                intent.putExtra(key, temp.isChecked());

                key = "cron.vibrate";
                temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                intent.putExtra(key, temp.isChecked());

                key = "cron.led";
                temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                intent.putExtra(key, temp.isChecked());

                key = "cron.sound";
                temp = (CheckBoxPreference) preferenceScreen.findPreference(key);
                intent.putExtra(key, temp.isChecked());
            }
        }
        
        return intent;
    }

    /**
     * Appends the day-of-week field. Each checked index i is written as i+1, so Monday and
     * Wednesday (indexes 0 and 2) give "1,3" once the trailing comma is removed. No checked day,
     * or a hidden days row, gives "*".
     */
    private void appendDaysOfWeek(StringBuilder resultCron) {
        // handle days of week
        
        StringBuffer daysOfWeek = new StringBuffer();
        boolean[] dowArray = new boolean[0];
        if (showDaysOfWeek){
            dowArray = mRepeatPref.getDaysOfWeek().getBooleanArray();
        }
        for (int i = 0; i < dowArray.length; i++) {
            if (dowArray[i]) {
                daysOfWeek.append(i + 1).append(",");
            }
        }
        if (daysOfWeek.length() > 0) {
            daysOfWeek.delete(daysOfWeek.length() - 1, daysOfWeek.length());
        }
        if (daysOfWeek.length() == 0) {
            daysOfWeek.append("*");
        }
        
        resultCron.append(daysOfWeek.toString());
    }
        
    /**
     * Creates a preference of the given type and sets key, title, summary and persistence on it.
     * Entries, entry values and the dialog title are used only for the list type.
     */
    private Preference createPreference(String type, String title, String summary, String key, int order, boolean isPersistent, CharSequence dialogTitle, CharSequence[] entries, CharSequence[] entryValues ) {
        Preference newPreference;
        if ( PREFERENCE_TYPE_CHECKBOX.equals(type) ){
            newPreference = new CheckBoxPreference(this);
        } else if ( PREFERENCE_TYPE_REPEAT.equals(type) ){
            newPreference = new RepeatPreference(this, null);
        } else if ( PREFERENCE_TYPE_LIST.equals(type) ) {
            newPreference = new ListPreference(this);
            ((ListPreference)newPreference).setEntries(entries);
            ((ListPreference)newPreference).setDialogTitle(dialogTitle);
            ((ListPreference)newPreference).setEntryValues(entryValues);
        } else {
            newPreference = new Preference(this);
        }
        
        newPreference.setKey(key);
        // An order of -1 leaves the framework's default order.
        if (order != -1) {
            newPreference.setOrder(order);
        }
        newPreference.setTitle(title);
        newPreference.setSummary(summary);
        // Every caller passes false, so values live only in the widgets, the fields and the saved
        // Intent.
        newPreference.setPersistent(isPersistent);
        
        return newPreference;
    }
    
    /**
     * Looks up a string resource by name, falling back to the default value if it can't be found.
     * 
     * @param ctx the context whose resources are searched
     * @param name the name of the string field
     * @param defaultValue the default value for the string resource
     * 
     * @return the string resource's value
     */
    protected static String getResourceString(Context ctx, String name, String defaultValue) {
        try {
            // getIdentifier returns 0 for an unknown name and getString(0) throws, so the catch
            // returns the default; any other failure returns it too.
            int resId = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());        
            return ctx.getResources().getString(resId);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    
}
