/*
 * Builds the same six-field pipe-separated device string as CompatibilityAPI3, but fills the first
 * two fields with the real manufacturer and model.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class CompatibilityAPI7 extends Compatibility {
    
    @Override
    public String getUa() {
        return new StringBuilder()
            .append(Build.MANUFACTURER).append("|")
            .append(Build.MODEL).append("|")
            .append(Build.DEVICE).append("|").append(Build.PRODUCT).append("|")
            .append(Build.BRAND).append("|").append(Build.VERSION.SDK).toString();
    }

}
