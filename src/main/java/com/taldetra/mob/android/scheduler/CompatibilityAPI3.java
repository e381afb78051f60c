/*
 * Builds a pipe-separated device string whose first two fields are the literal "unknown", followed
 * by device, product, brand and SDK level.
 */
package com.taldetra.mob.android.scheduler;

import android.os.Build;

public class CompatibilityAPI3 extends Compatibility {
    
    @Override
    public String getUa() {
        return new StringBuilder()
        .append("unknown|unknown|")
        .append(Build.DEVICE).append("|").append(Build.PRODUCT).append("|")
        .append(Build.BRAND).append("|").append(Build.VERSION.SDK).toString();
    }
    
}
