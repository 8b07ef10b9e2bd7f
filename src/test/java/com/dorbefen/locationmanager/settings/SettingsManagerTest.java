package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    @Test
    public void packageIsDebuggableOnlyWhenItsFlagsSaySo() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(SettingsManager.isPackageDebuggable(app));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SettingsManager.isPackageDebuggable(app));
    }
}
