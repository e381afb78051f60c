/*
 * Tracks the device's connectivity across broadcasts by comparing the current state with the last
 * one saved in default shared preferences under "app_network_state". getNetworkState maps
 * connectivity to "wifi", "roaming", "local", "roaming_4g", "local_4g" or "unknown", checking
 * Wi-Fi first, then mobile, then WiMAX. When the state changes, the new state is saved. A move
 * from "unknown" to any other state also asks SchedulerManager to reschedule network tasks.
 */
package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i("taldetra-scheduler", "NetworkChangeReceiver -> arrived " + intent.getAction());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String networkState = prefs.getString("app_network_state", null);
        String newNetworkState = getNetworkState(context);
        // The first broadcast finds no saved value (null), so it always saves the state; since
        // null is not "unknown", it does not reschedule.
        if (!newNetworkState.equals(networkState)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("app_network_state", newNetworkState);
            editor.commit();
            Log.i("taldetra", "Network changed from '" + networkState + "' to '" + newNetworkState + "'");
            if (!"unknown".equals(newNetworkState) && "unknown".equals(networkState)) {
                // the network came back: reschedule the tasks that need it
                SchedulerManager.getInstance().reScheduleNetworkTasks(context);
            }
        }
    }

    public static String getNetworkState(final Context context) {
        String newNetworkState = "unknown";
        try {
            // Mobile and WiMAX are only checked when Wi-Fi is not connected, so Wi-Fi wins
            // whenever both are up.
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                newNetworkState = "wifi";
            } else if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isRoaming())
                    newNetworkState = "roaming";
                else
                    newNetworkState = "local";
            }else if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) != null
            		&& connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected()) {
                if (connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isRoaming())
                    newNetworkState = "roaming_4g";
                else
                    newNetworkState = "local_4g";
            } 
        } catch (Exception e) {
            // Any exception, such as a null NetworkInfo from the Wi-Fi or mobile lookups, which
            // are not null-checked like WiMAX, leaves the result "unknown".
            Log.e("taldetra", "getNetworkState error ", e);
        }
        return newNetworkState;
    }
}
