/*
 * Robolectric tests of SettingsManager's static API: each test registers entries, runs
 * initializeContext and loadFromJson, then checks the static fields, the failure events gathered
 * from EventBus, or the TSLog output. setUp and tearDown keep each test's registry and
 * subscription to itself.
 */
package com.dorbefen.locationmanager.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * onFailure fills this list in posting order, and the tests count its entries to see which
     * calls failed.
     */
    private final List<SettingsFailureEvent> failures = new ArrayList<>();

    @Subscribe
    public void onFailure(SettingsFailureEvent event) {
        failures.add(event);
    }

    @Before
    public void setUp() {
        // The registry is static, so entries left by earlier tests or by Example would otherwise
        // remain.
        SettingsManager.registry.clear();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without unregistering, the default EventBus keeps this instance and would deliver later
        // tests' events to it.
        EventBus.getDefault().unregister(this);
    }

    private static SettingEntry register(String key, int type, Object defaultValue) {
        SettingEntry entry = new SettingEntry(key, type, defaultValue);
        SettingsManager.registry.add(entry);
        return entry;
    }

    @Test
    public void packageIsDebuggableOnlyWhenItsFlagsSaySo() {
        assertFalse(SettingsManager.isPackageDebuggable(app));
        // Robolectric's application starts without the flag, and setting the flag on the shared
        // ApplicationInfo flips the result.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(SettingsManager.isPackageDebuggable(app));
    }

    @Test
    public void startWithoutPackageKeyFailsAndResetsEntriesNotKeptStored() throws Exception {
        register("maxRetries", 1, 3).keepStored = true;
        register("retryLimit", 1, 0);
        SettingsManager.initializeContext(app);
        // Initializing without a package key fails at once and posts one event.
        assertEquals(1, failures.size());

        SettingsManager.loadFromJson(new JSONObject("{\"maxRetries\": 7, \"retryLimit\": 9}"));
        // Trace: the load sets maxRetries to 7 and retryLimit to 9. This second initializeContext
        // fails again, so retryLimit falls back to its default 0 while keepStored holds maxRetries
        // at 7.
        SettingsManager.initializeContext(app);

        assertEquals(2, failures.size());
        assertEquals(Integer.valueOf(7), SettingsManager.maxRetries);
        assertEquals(Integer.valueOf(0), SettingsManager.retryLimit);
    }

    @Test
    public void loadSetsTypedFieldsWithMinimumMappingNullAndSkip() throws Exception {
        register("maxRetries", 1, 3).minValue = 5;
        register("accuracyThreshold", 2, 100f);
        register("syncEnabled", 3, false);
        register("lastUpdateTime", 4, 0L);
        register("extrasJson", 5, new JSONObject());
        register("priorityLevel", 1, 0).setterName = "mapErrorCode";
        register("retryLimit", 1, 4);
        register("queueLimit", 1, 0).skipLoad = true;
        SettingsManager.initializeContext(app);
        // The value 1 is set after initialization and differs from both the default 0 and the
        // JSON's 9, so the skipLoad check means something.
        SettingsManager.queueLimit = 1;
        Field loaded = SettingsManager.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // Clearing the private loaded flag makes the isInitialized assertion below depend on this
        // loadFromJson call.
        loaded.set(null, false);

        SettingsManager.loadFromJson(new JSONObject("{\"maxRetries\": 2, \"accuracyThreshold\": 12.5,"
                + " \"syncEnabled\": true, \"lastUpdateTime\": 1234567890123, \"extrasJson\": {\"a\": 1},"
                + " \"priorityLevel\": 100, \"retryLimit\": null, \"queueLimit\": 9}"));

        // Trace: maxRetries 2 is raised to its minimum 5, and priorityLevel 100 goes through
        // mapErrorCode to 104. A JSON null leaves retryLimit at its default 4, and skipLoad keeps
        // queueLimit at 1.
        assertEquals(Integer.valueOf(5), SettingsManager.maxRetries);
        assertEquals(Float.valueOf(12.5f), SettingsManager.accuracyThreshold);
        assertEquals(Boolean.TRUE, SettingsManager.syncEnabled);
        assertEquals(Long.valueOf(1234567890123L), SettingsManager.lastUpdateTime);
        assertEquals(1, SettingsManager.extrasJson.getInt("a"));
        assertEquals(Integer.valueOf(104), SettingsManager.priorityLevel);
        assertEquals(Integer.valueOf(4), SettingsManager.retryLimit);
        assertEquals(Integer.valueOf(1), SettingsManager.queueLimit);
        assertTrue(SettingsManager.isInitialized());
    }

    @Test
    public void logAllSettingsLogsStoredValuesAsJson() throws Exception {
        register("maxRetries", 1, 3);
        register("accuracyThreshold", 2, 100f);
        register("extrasJson", 5, new JSONObject());
        SettingsManager.initializeContext(app);
        // accuracyThreshold is absent from the JSON, so the dump must show its default 100.
        SettingsManager.loadFromJson(new JSONObject("{\"maxRetries\": 8, \"extrasJson\": {\"a\": 1}}"));

        SettingsManager.logAllSettings();

        String message = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TSLog")) {
            // Keeps the last INFO message under the TSLog tag, which is expected to be the dump.
            if (item.type == Log.INFO) message = item.msg;
        }
        // Cutting from the first '{' to the last '}' drops any header or box text around the JSON.
        JSONObject dumped = new JSONObject(message.substring(message.indexOf('{'), message.lastIndexOf('}') + 1));
        assertEquals(8, dumped.getInt("maxRetries"));
        assertEquals(100.0, dumped.getDouble("accuracyThreshold"), 0);
        assertEquals(1, dumped.getJSONObject("extrasJson").getInt("a"));
    }

    @Test
    public void mapErrorCodeMapsToItsFourCodes() {
        // Inputs 0 and -2 give 100, 7 and 10 give 102, 100 gives 104, and 1000 and 3000 give 105;
        // values between these are not checked.
        assertEquals(Integer.valueOf(104), SettingsManager.mapErrorCode(100));
        assertEquals(Integer.valueOf(105), SettingsManager.mapErrorCode(1000));
        assertEquals(Integer.valueOf(105), SettingsManager.mapErrorCode(3000));
        assertEquals(Integer.valueOf(100), SettingsManager.mapErrorCode(-2));
        assertEquals(Integer.valueOf(100), SettingsManager.mapErrorCode(0));
        assertEquals(Integer.valueOf(102), SettingsManager.mapErrorCode(10));
        assertEquals(Integer.valueOf(102), SettingsManager.mapErrorCode(7));
    }
}
