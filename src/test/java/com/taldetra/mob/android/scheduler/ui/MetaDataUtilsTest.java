/*
 * Checks MetaDataUtils against the Robolectric application: that the test manifest passes its
 * permission, receiver, service and activity checks, that the permission check fails once the
 * requested permissions are replaced, and that string and boolean settings fall back to the given
 * default until the application meta-data holds the key.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.taldetra.mob.android.scheduler.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MetaDataUtilsTest {

    /**
     * Each test reads and edits the package info of this one application, so the edits below
     * change what MetaDataUtils sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theManifestDeclaresWhatTheSchedulerNeeds() {
        assertTrue(MetaDataUtils.checkSchedulerPermission(app));
        assertTrue(MetaDataUtils.checkSchedulerReceivers(app));
        assertTrue(MetaDataUtils.checkSchedulerServices(app));
        assertTrue(MetaDataUtils.checkSchedulerActivity(app, NotificationHistoryActivity.class.getName()));
        // A class name the manifest doesn't declare must give false, so the check compares names
        // rather than always passing.
        assertFalse(MetaDataUtils.checkSchedulerActivity(app, "com.example.Missing"));
    }

    @Test
    public void aMissingPermissionIsFound() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Only these four stay requested and the check then fails, so it needs at least one
        // permission outside this list.
        info.requestedPermissions = new String[] { Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE };

        assertFalse(MetaDataUtils.checkSchedulerPermission(app));
    }

    @Test
    public void settingsComeFromTheApplicationMetaData() {
        assertEquals("default", MetaDataUtils.getString(app, "Scheduler.Analytics.apiKey", "default"));
        assertFalse(MetaDataUtils.getBoolean(app, "SchedulerPreferenceActivity.showSlimHeader", false));

        // One value goes in through Host and the other straight into the shadow's meta-data
        // bundle; both are read back below.
        Host.setMetaData(app, "Scheduler.Analytics.apiKey", "key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putBoolean("SchedulerPreferenceActivity.showSlimHeader", true);

        assertEquals("key", MetaDataUtils.getString(app, "Scheduler.Analytics.apiKey", "default"));
        assertTrue(MetaDataUtils.getBoolean(app, "SchedulerPreferenceActivity.showSlimHeader", false));
    }
}
