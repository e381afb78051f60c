/*
 * Keeps a tab-separated run log of scheduler tasks in a private app file and reads it back. Each
 * log call appends one line holding the task name, start, end, duration, status and notification
 * count. Before writing, log reads the creation time stored in default shared preferences. Once
 * that time is older than AUTO_DELETE_TIME, deleteLog rewrites the file with a single "Log Reset"
 * line and stores a new creation time. loadLog parses the lines into Entry objects, newest first.
 */
package com.taldetra.mob.android.scheduler;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class Logger {

    static final String LOG_FILENAME = "taldetra-scheduler.log";
    private static final String TALDETRA_SCHEDULER_CREATED_KEY = "taldetra-scheduler.created";
    /**
     * 21 days in milliseconds: 21*24*60*60*1000 = 1,814,400,000, which still fits in an int, so
     * the int arithmetic does not overflow.
     */
    static final long AUTO_DELETE_TIME = 21 * 24 * 60 * 60 * 1000;

    public static void log(Context ctx, String taskName, long start, long end, int resultStatus, int numNotifications) {
        // we check if the auto-delete mechanism is triggered
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A missing key reads as 0, so the first call on a fresh install always runs deleteLog,
        // which creates the file and stores the timestamp.
        long created = prefs.getLong(TALDETRA_SCHEDULER_CREATED_KEY, 0);
        if ((System.currentTimeMillis() - created) > AUTO_DELETE_TIME) {
            deleteLog(ctx);
        }
        Log.d("scheduler-log", new StringBuilder().append(taskName).append(" took [").append((end - start)).append("] notif=").append(numNotifications).append(" status=").append(resultStatus).toString());
        StringBuilder sb = new StringBuilder(taskName);
        sb.append("\t");
        sb.append(start);
        sb.append("\t");
        sb.append(end);
        sb.append("\t");
        sb.append(end - start);
        sb.append("\t");
        sb.append(resultStatus);
        sb.append("\t");
        sb.append(numNotifications);
        sb.append("\n");
        // MODE_APPEND adds to the existing file; on a write error the failure is logged and the
        // entry is lost.
        try (FileOutputStream fos = ctx.openFileOutput(LOG_FILENAME, Context.MODE_PRIVATE | Context.MODE_APPEND)) {
            fos.write(sb.toString().getBytes());
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", e);
        }
    }

    public static void log(Context ctx, Task task, long start, long end, TaskResult r) {
        // The notification count is the number of messages in the task result.
        log(ctx, task.getId(), start, end, r.status, r.messages.size());
    }

    public static void deleteLog(Context ctx) {
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("Log Reset");
        sb.append("\t");
        sb.append(now);
        sb.append("\t");
        sb.append(now);
        sb.append("\t");
        sb.append(0);
        sb.append("\t");
        sb.append(0);
        sb.append("\t");
        sb.append(0);
        sb.append("\n");
        // Without MODE_APPEND the file is truncated, so the reset line becomes the only entry; it
        // keeps the six-field format, so loadLog reads it like any other line.
        try (FileOutputStream fos = ctx.openFileOutput(LOG_FILENAME, Context.MODE_PRIVATE)) {
            fos.write(sb.toString().getBytes());
        } catch (Exception e) {
            Log.e("taldetra-scheduler", "Error writing to log file [" + LOG_FILENAME + "]", e);
        }
        // The new creation time is stored even when the file write above failed.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        e.putLong(TALDETRA_SCHEDULER_CREATED_KEY, System.currentTimeMillis());
        e.commit();
    }

    /**
     * Default-locale pattern, used only by Entry.toString.
     */
    static DateFormat df = new SimpleDateFormat();

    public static class Entry {

        @Override
        public String toString() {
            // Example: task "sync" with num 3 and duration 120 renders as "<date> : sync #3 120
            // ms".
            return new StringBuilder(df.format(new Date(start))).append(" : ").append(taskName).append(" #").append(num).append(" ").append(duration).append(" ms").toString();
        }

        long start;
        long end;
        long duration;
        String taskName;
        int status;
        int num;
    }

    public static List<Entry> loadLog(Context ctx) {
        List<Entry> res = new LinkedList<Entry>();
        try (FileInputStream fis = ctx.openFileInput(LOG_FILENAME);
             BufferedReader buf = new BufferedReader(new InputStreamReader(fis))) {
            String line = null;
            while ((line = buf.readLine()) != null) {
                String parts[] = line.split("\t");
                // Lines with fewer than six tab-separated fields are skipped.
                if (parts.length < 6) {
                    continue;
                }
                Entry e = new Entry();
                e.taskName = parts[0];
                try {
                    e.start = Long.parseLong(parts[1]);
                    e.end = Long.parseLong(parts[2]);
                    e.duration = Long.parseLong(parts[3]);
                    e.status = Integer.parseInt(parts[4]);
                    e.num = Integer.parseInt(parts[5]);
                } catch (NumberFormatException nfe) {
                    // Lines with a non-numeric field are skipped instead of aborting the whole
                    // load.
                    continue;
                }
                // Inserting at the head reverses the file order, so the latest entry comes first.
                res.add(0, e);
            }
            return res;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }
}
