package com.taldetra.mob.android.scheduler;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What Android does for the SDK in a real app, done by hand in Robolectric.
 */
public class Host {

    /**
     * Runs each ScheduledService start as the IntentService's worker thread would; returns how many.
     */
    public static int runStartedServices(Application app) {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ScheduledService service = Robolectric.buildService(ScheduledService.class, intent).create().get();
            service.onHandleIntent(intent);
            count++;
        }
        return count;
    }

    public static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context ctx) {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Fires the next alarm as the AlarmManager would.
     */
    public static void fireNextAlarm(Context ctx) {
        shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).fireAlarm(nextAlarm(ctx));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setMetaData(Context ctx, String key, String value) {
        Bundle metaData = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData;
        if (metaData == null) {
            metaData = new Bundle();
            shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.metaData = metaData;
        }
        metaData.putString(key, value);
    }
}
