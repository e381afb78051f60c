/*
 * Checks the user agent string from Compatibility: six "|"-separated fields, with the manufacturer
 * first, the brand fifth and the SDK level last, plus the prefix that CompatibilityAPI3 writes.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityTest {

    @Test
    public void theUserAgentHasSixFieldsEndingInTheSdkLevel() {
        // The -1 limit keeps trailing empty fields, so an empty last field still counts toward the
        // six.
        String[] ua = Compatibility.getInstance().getUa().split("\\|", -1);

        assertEquals(6, ua.length);
        assertEquals(Build.MANUFACTURER, ua[0]);
        assertEquals(Build.BRAND, ua[4]);
        assertEquals(Build.VERSION.SDK_INT, Integer.parseInt(ua[5]));
        assertEquals(Build.VERSION.SDK_INT, Compatibility.getInstance().getSdkInt());
        assertTrue(new CompatibilityAPI3().getUa().startsWith("unknown|unknown|" + Build.DEVICE + "|"));
    }
}
