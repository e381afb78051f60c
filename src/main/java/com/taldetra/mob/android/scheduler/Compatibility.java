package com.taldetra.mob.android.scheduler;

import android.os.Build;

/**
 * Device specific calls. Build.VERSION.SDK is read as a string because SDK_INT is missing on the
 * earliest API levels.
 */
public abstract class Compatibility {

    /**
     * Build.MANUFACTURER, which CompatibilityAPI7 reads, arrived in API level 4.
     */
    private static final Compatibility instance = Integer.parseInt(Build.VERSION.SDK) >= 4
            ? new CompatibilityAPI7() : new CompatibilityAPI3();

    public static Compatibility getInstance() {
        return instance;
    }

    public abstract String getUa();

    public int getSdkInt() {
        return Integer.parseInt(Build.VERSION.SDK);
    }

}
