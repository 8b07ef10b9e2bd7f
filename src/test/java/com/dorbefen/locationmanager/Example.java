/*
 * Runs SettingsManager end to end: it registers four entries, subscribes to failure events and
 * initializes with the app. It then loads the JSON file named by the config property, logs every
 * setting and prints the resulting fields.
 */
package com.dorbefen.locationmanager;

import android.app.Application;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.settings.SettingEntry;
import com.dorbefen.locationmanager.settings.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The host app's part, under Robolectric: mvn -q test -Dtest=Example -Dconfig=FILE
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        System.out.println("SettingsFailureEvent: message=" + event.message + " details=" + event.details);
    }

    @Test
    public void run() throws Exception {
        // Routes Robolectric's captured Log output, TSLog's included, to the console so that
        // logAllSettings shows up.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        SettingEntry retries = new SettingEntry("maxRetries", 1, 3);
        // A loaded value below 1 is raised to 1, as SettingsManagerTest shows with a minimum of 5.
        retries.minValue = 1;
        SettingEntry priority = new SettingEntry("priorityLevel", 1, 0);
        // The loaded value passes through mapErrorCode, so a configured 100 becomes 104.
        priority.setterName = "mapErrorCode";
        SettingsManager.registry.add(retries);
        SettingsManager.registry.add(priority);
        SettingsManager.registry.add(new SettingEntry("accuracyThreshold", 2, 100f));
        SettingsManager.registry.add(new SettingEntry("syncEnabled", 3, false));

        // Subscribing before initializeContext lets failures posted during initialization reach
        // onFailure.
        EventBus.getDefault().register(this);
        SettingsManager.initializeContext(app);
        // Without -Dconfig the property is null and Paths.get throws, which ends the run.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))), "UTF-8");
        SettingsManager.loadFromJson(new JSONObject(config));
        SettingsManager.logAllSettings();

        System.out.println("isInitialized: " + SettingsManager.isInitialized());
        System.out.println("isPackageDebuggable: " + SettingsManager.isPackageDebuggable(app));
        System.out.println("maxRetries: " + SettingsManager.maxRetries);
        System.out.println("priorityLevel: " + SettingsManager.priorityLevel);
        System.out.println("accuracyThreshold: " + SettingsManager.accuracyThreshold);
        System.out.println("syncEnabled: " + SettingsManager.syncEnabled);
    }
}
