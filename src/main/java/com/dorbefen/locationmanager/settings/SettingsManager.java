/*
 * Keeps the location manager's settings as static fields, backed by a private SharedPreferences
 * file and described by the SettingEntry objects in registry. initializeContext opens the
 * preferences and checks a digest of the package name against a manifest key. Depending on that
 * check, saveSettings may overwrite stored values with each entry's default. loadFromJson later
 * takes values from a JSON object: parseJsonValue converts and clamps each one, coerceValue may
 * pass it through a public setter found by name, setFieldValue assigns the static field whose name
 * equals the entry key, and writeEntry persists it. Most getters read those fields directly, so
 * they assume that initialization and loading have already assigned them.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.LocationManagerUtils;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {

    public static final boolean verboseLogging = false;
    public static final int logLevelDefault = 1;
    public static final int unsetIntValue = -1;
    public static final String keyEmpty = "";
    public static final boolean defaultTrue = true;
    public static final boolean optionalFlag = false;
    public static final int defaultMinusOne = -1;
    public static final String keyPlaceholder = "";
    public static final String valueEmpty = "";
    public static final boolean secondaryFlag = false;
    public static final boolean primaryFlag = true;
    public static final boolean defaultFlag = false;
    public static final boolean trackingFlag = false;
    public static final int unsetLimit = -1;
    public static final boolean disabledFlag = false;
    public static final String nameEmpty = "";
    public static final String suffixEmpty = "";
    public static final String prefixEmpty = "";
    public static final String nullString = null;

    /**
     * Null until initializeContext runs. Every read, save and reset method below dereferences it,
     * so that call must come first.
     */
    private static SharedPreferences preferences;

    public static final String tagPrefix = Application.pHoAlGjqF("");
    public static final String tagSuffix = Application.pHoAlGjqF("");
    public static final String tagName = Application.pHoAlGjqF("");
    public static final String eventPrefix = Application.pHoAlGjqF("");

    public static final String payloadKey = Application.pHoAlGjqF("");
    public static final String urlKey = Application.pHoAlGjqF("");
    public static final String headerKey = Application.pHoAlGjqF("");
    private static final String prefsKey = Application.pHoAlGjqF("");
    public static final String errorKey = Application.pHoAlGjqF("");

    /**
     * Boxed defaults. The last three are not final, and defaultStationary and defaultBatch are
     * what getLogLevel and getMaxHistory return, so assigning them changes the log level and
     * history size that loadFromJson applies to TSLog.
     */
    public static final Float defaultAccuracy = 100f;
    public static final Float defaultDistance = 10f;
    public static final Float defaultScale = 1f;
    public static final Integer defaultInterval = 60;
    public static final Integer defaultPriority = 25;
    public static final Boolean defaultSync = false;
    public static final Integer defaultRetries = 0;
    public static final Integer defaultTimeout = 60000;
    public static final Integer defaultBackoff = 0;
    public static Boolean defaultPending = false;
    public static Integer defaultStationary = 5;
    public static Integer defaultBatch = 3;

    /**
     * Current setting values. setFieldValue finds these by name through getDeclaredField, so a
     * registry key must match a field name exactly. Getters that return a primitive unbox them,
     * which throws while a field is still null.
     */
    public static Float accuracyThreshold;
    public static Integer maxRetries;
    public static Integer priorityLevel;
    public static Float speedThreshold;
    public static Integer intervalSeconds;
    public static Boolean syncEnabled;
    public static Integer activityCount;
    public static Long lastUpdateTime;
    public static Long lastSyncTime;
    public static Long elapsedDelay;
    public static Float distanceBase;
    public static Integer notifyPriority;
    public static Long maxInterval;
    public static Long fastestInterval;
    public static Float multiplier;
    public static Integer retryLimit;
    public static Integer queueLimit;
    public static Boolean scaleEnabled;
    public static Integer batchSize;
    public static Integer stationaryCount;
    public static Boolean gateEnabled;
    public static Boolean pendingUpdate;
    public static Integer backoffCount;
    public static Integer httpTimeout;

    public static final int maxHistory = 5;

    public static Boolean autoStart;
    public static Boolean startOnBoot;
    public static Boolean stopOnTerminate;
    public static Boolean foregroundService;
    public static Boolean heartbeatEnabled;
    public static Boolean motionDetection;
    public static Boolean geofenceEnabled;
    public static Boolean headlessEnabled;
    public static Boolean batteryOptimized;
    public static Boolean debugMode;
    public static Boolean legacyMode;
    public static final int logLevelMinimum = 3;
    public static Boolean loggingActive;
    public static Boolean hasOverride;
    public static String overrideUrl;

    /**
     * Set by markInitialized once verifyPackageKey obtains a digest algorithm. maybeReload reads
     * it together with keyFound and hasPackageKey to decide whether stored settings survive
     * startup.
     */
    private static boolean initialized = false;
    private static boolean inDebugState = false;
    /**
     * When true, maybeReload only re-runs verifyPackageKey and returns before saveSettings can
     * reset anything.
     */
    private static boolean reloadPending = false;
    /**
     * Set at the end of loadFromJson. isInitialized reports this flag, not initialized.
     */
    private static boolean loaded = false;

    /**
     * Recomputed from the debuggable check at the start of each verifyPackageKey call. When true,
     * logFailure replaces both texts with fixed ones before logging and posting.
     */
    private static boolean redactLogs = false;
    /**
     * Set to true by readPackageKey only when the manifest meta-data holds the key, and never set
     * back to false in this class.
     */
    private static boolean hasPackageKey = false;
    /**
     * Result of the digest comparison made during initializeContext.
     */
    private static boolean keyFound = false;

    public static final int defaultZero = 0;
    public static final long oneSecondMillis = 1000;
    public static final long tenSecondsMillis = 10000;
    public static final long oneSecondPeriod = 1000;
    public static final boolean defaultEnabled = true;
    public static final boolean defaultDisabled = false;
    public static final long zeroLong = 0L;
    public static final int defaultQuality = 25;
    public static final long fiveLong = 5L;
    public static final float hundredFloat = 100f;
    public static final long tenSecondsPeriod = 10000L;
    public static final int defaultPercent = 75;
    public static final boolean defaultOff = false;
    public static final int zeroInt = 0;

    public static JSONObject configJson;
    public static JSONObject extrasJson;
    public static JSONObject stateJson;
    public static String deviceId;
    public static String accountId;
    public static String serverUrl;
    public static String userAgent;
    public static String tokenType;
    public static String authToken;
    public static String licenseKey;
    public static JSONArray headersArray;
    public static ArrayList<Integer> allowedCodes;
    public static String fieldTitle;
    public static String sessionId;
    public static String backgroundTag;
    public static Integer tag;
    public static String routeName;
    public static Boolean hasChanged;
    public static String lastEventName;
    public static String primaryUrl;
    public static String secondaryUrl;
    public static Boolean sdkAtLeast26;
    public static Long timeoutMillis;
    public static Boolean allowedFlag;
    public static Boolean pausedFlag;
    public static Integer distanceFilter;

    /**
     * Each entry supplies a type code from 0 to 6 (String, Integer, Float, Boolean, Long,
     * JSONObject, JSONArray), a key, a default, an optional minimum, an optional setter name, and
     * the keepStored and skipLoad flags. Loading, resetting and dumping all walk this list in
     * order.
     */
    public static ArrayList<SettingEntry> registry = new ArrayList<>();

    /**
     * Keys found in the most recent JSON passed to loadFromJson; containsKey consults it.
     */
    public static ArrayList<String> registeredKeys = new ArrayList<>();

    /**
     * The order matters: preferences must be opened before maybeReload can reach saveSettings, and
     * keyFound must be computed before maybeReload reads it. For example, a non-debuggable app
     * whose manifest holds a matching key ends with initialized, keyFound and hasPackageKey all
     * true, so its stored settings are kept. Without the key, initialized stays false and every
     * entry is reset to its default.
     */
    public static void initializeContext(Context context){
        LocationManagerUtils.initializeContext(context);
        preferences = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        keyFound = checkPackageKey(context);
        maybeReload(context);
    }

    private static String getAuthToken() {
        return authToken;
    }

    private static String getPrimaryUrl() {
        // An empty URL becomes null, so callers test for absence with one null check. The field
        // itself must be non-null.
        return (!primaryUrl.isEmpty()) ? primaryUrl : null;
    }
    private static String getSecondaryUrl() {
        return (!secondaryUrl.isEmpty()) ? secondaryUrl : null;
    }

    private static boolean isInDebugState() {
        return inDebugState;
    }

    private static boolean isOverridden(){
        // An override counts only while the debug state set through setDebugState is off.
        return hasOverride && !inDebugState;
    }

    private static Integer getMaxRetries() {
        return maxRetries;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static int getPriorityLevel() {
        return priorityLevel;
    }

    private static String getFieldTitle() {
        // Any value other than the two accepted ones (compared ignoring case) is logged and
        // replaced in the field itself. Later calls therefore return the replacement without
        // warning again.
        if (!fieldTitle.equalsIgnoreCase(Application.pHoAlGjqF("")) &&
            !fieldTitle.equalsIgnoreCase(Application.pHoAlGjqF(""))) {
            TSLog.logger.warn(TSLog.warn(Application.pHoAlGjqF("") + fieldTitle));
            fieldTitle = Application.pHoAlGjqF("");
        }
        return fieldTitle;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    private static int getRetryLimit() {
        return retryLimit;
    }

    private static boolean isAllowed() {
        return allowedFlag;
    }

    private static boolean isSdkAtLeast26() {
        // On API 26 or higher the cached flag is forced to true. On older releases the stored
        // value is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sdkAtLeast26 = true;
        }
        return sdkAtLeast26;
    }

    private static boolean isDebugMode() {
        return debugMode;
    }
    private static long getLastUpdateTime(){
        return lastUpdateTime;
    }

    private static long getElapsedDelay(){return elapsedDelay;}
    private static long getFastestInterval() {
        return fastestInterval;
    }
    private static long getMaxInterval(){
        return maxInterval;
    }
    private static Integer getNotifyPriority(){
        return notifyPriority;
    }
    private static Integer getBackoffCount() {
        return backoffCount;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }
    private static boolean isGeofenceEnabled() {
        return geofenceEnabled;
    }
    private static boolean isMotionDetection() {
        return motionDetection;
    }
    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }
    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }
    private static boolean isStartOnBoot() {
        return startOnBoot;
    }
    /**
     * A distance of zero or less, or a pending update, returns the bare base. Otherwise the
     * distance is converted to a rounded count of 5-unit steps. For example, distance 12 with base
     * 10 and multiplier 0.5 gives floor(2.4 + 0.5) = 2 steps and 10 + 10 * 0.5 * 2 = 20. Distance
     * 2 gives 0 steps and returns just the base.
     */
    private static float applyScale(float distance) {

        if (distance <= 0 || isPendingUpdate()) {
            return distanceBase;
        }

        // Round to the nearest step of 5, expressed as a step count
        float steps = (float) Math.floor(distance / 5.0 + 0.5);
        if (steps < 0) {
            steps = 0;
        }

        return distanceBase + distanceBase * multiplier * steps;
    }

    private static Boolean containsKey(String key) {
        return registeredKeys.contains(key);
    }

    /**
     * SharedPreferences getters throw ClassCastException when the stored value has another type,
     * so that case logs and returns the entry default. JSON types are stored as text by writeEntry
     * and parsed back here; unparsable text yields an empty object or array. A type code outside 0
     * to 6 returns null.
     */
    private static Object readStoredValue(SettingEntry entry) {
        try {
            switch (entry.type) {
                case 0: // String
                    // The default is handed over as text, or as null when the entry has none.
                    return preferences.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                case 1: // Integer
                    return preferences.getInt(entry.key, (Integer) entry.defaultValue);
                case 2: // Float
                    return preferences.getFloat(entry.key, (Float) entry.defaultValue);
                case 3: // Boolean
                    return preferences.getBoolean(entry.key, (Boolean) entry.defaultValue);
                case 4: // Long
                    return preferences.getLong(entry.key, (Long) entry.defaultValue);
                case 5: // JSONObject
                    try {
                        return new JSONObject(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("") + entry.key));
                        e.printStackTrace();
                        return new JSONObject();
                    }
                case 6: // JSONArray
                    try {
                        return new JSONArray(preferences.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("") + entry.key));
                        e.printStackTrace();
                        return new JSONArray();
                    }
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.pHoAlGjqF("") + entry.key + Application.pHoAlGjqF("")));
            return entry.defaultValue;
        }

        return null;
    }

    // Passes the value through the entry's public setter, looked up by name, when one is configured
    private static Object coerceValue(Object presetValue, SettingEntry entry) {
        // A null preset falls back to the default. Entries without a setter name return this value
        // unchanged.
        Object resolved = (presetValue != null) ? presetValue : entry.defaultValue;
        if (entry.setterName == null) return resolved;

        try {
            Method method = null;
            // Only String, Integer, Float and Long have a lookup. For Boolean and JSON entries,
            // method stays null and the call ends by returning entry.defaultValue, so a preset
            // value is dropped.
            switch (entry.type) {
                case 0:
                    method = SettingsManager.class.getMethod(entry.setterName, String.class);
                    break;
                case 1:
                    method = SettingsManager.class.getMethod(entry.setterName, Integer.class);
                    break;
                case 2:
                    method = SettingsManager.class.getMethod(entry.setterName, Float.class);
                    break;
                case 4:
                    method = SettingsManager.class.getMethod(entry.setterName, Long.class);
                    break;
            }
            if (method != null) {
                // The setter is static, so it is invoked with a null receiver, and its return
                // value becomes the result. getMethod finds only public methods.
                return method.invoke(null, resolved);
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }

        return entry.defaultValue;
    }

    private static Object parseJsonValue(JSONObject config, SettingEntry entry) throws JSONException {
        // Callers must check config.has first, because get throws JSONException on a missing key.
        Object raw = config.get(entry.key);
        // org.json's JSONObject.NULL equals null, so an explicit JSON null yields the entry
        // default.
        if (raw.equals(null)) {
            return entry.defaultValue;
        }

        Object result = raw;
        try {
            // The typed getters convert between numeric types, so 7.9 read for an Integer entry
            // becomes 7. String and JSON entries keep the raw value. A value that cannot be
            // converted throws JSONException, which propagates to loadFromJson.
            switch (entry.type) {
                case 1:
                    result = config.getInt(entry.key);
                    break;
                case 2:
                    result = (float) config.getDouble(entry.key);
                    break;
                case 3:
                    result = config.getBoolean(entry.key);
                    break;
                case 4:
                    result = config.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException e) {
            TSLog.logger.warn(TSLog.warn(Application.pHoAlGjqF("") + entry.key + Application.pHoAlGjqF("") + result + Application.pHoAlGjqF("") + entry.defaultValue + Application.pHoAlGjqF("")));
            return entry.defaultValue;
        }

        // Entries without a minimum skip clamping.
        if (entry.minValue == null) return result;

        // Raise values below the entry's minimum to that minimum
        Object clamped = null;
        // Only Integer, Float and Long values are clamped, and minValue must be the same boxed
        // type as the value. For example, with an Integer minimum of 10, a value of 5 becomes 10
        // with a warning, while 12 passes through.
        switch (entry.type) {
            case 1:
                if (((Integer) result).intValue() < ((Integer) entry.minValue).intValue()) clamped = entry.minValue;
                break;
            case 2:
                if (((Float) result).floatValue() < ((Float) entry.minValue).floatValue()) clamped = entry.minValue;
                break;
            case 4:
                if (((Long) result).longValue() < ((Long) entry.minValue).longValue()) clamped = entry.minValue;
                break;
        }
        if (clamped != null) {
            TSLog.logger.warn(TSLog.warn(Application.pHoAlGjqF("") + entry.key + Application.pHoAlGjqF("") + result + Application.pHoAlGjqF("") + clamped));
            result = clamped;
        }
        return result;
    }

    /**
     * Updates the field and persists it. apply writes asynchronously, but the in-memory
     * preferences show the new value at once.
     */
    private static void saveLastSyncTime(long time){
        lastSyncTime = time;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(Application.pHoAlGjqF(""), lastSyncTime);
        editor.apply();
    }

    private static long getLastSyncTime(){return lastSyncTime;}

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    /**
     * Returns defaultStationary; loadFromJson passes this to TSLog.setLogLevel.
     */
    private static int getLogLevel() {
        return defaultStationary;
    }
    /**
     * Returns defaultBatch; loadFromJson passes this to TSLog.setMaxHistory.
     */
    private static int getMaxHistory() {
        return defaultBatch;
    }
    private static boolean isSyncEnabled() {
        return syncEnabled;
    }
    private static boolean isLoggingActive() {
        return loggingActive;
    }
    private static boolean isLocationAllowed() {
        // Reports hasChanged, the field that saveAllowed writes.
        return hasChanged;
    }
    private static String getLastEventName() {
        return lastEventName;
    }
    private static boolean isLastEventAllowed() {
        // True only when the last event name matches a fixed name, ignoring case.
        return lastEventName.equalsIgnoreCase(Application.pHoAlGjqF(""));
    }

    private static void saveAllowedFlag(Boolean value){

        SharedPreferences.Editor editor = preferences.edit();
        allowedFlag = value;
        editor.putBoolean(Application.pHoAlGjqF(""), value);
        editor.apply();
    }

    private static void saveAccuracy(Float accuracy){
        accuracyThreshold = accuracy;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(Application.pHoAlGjqF(""), accuracyThreshold);
        editor.apply();
    }

    /**
     * Unlike the other save methods, this one changes only the field and writes nothing to
     * preferences, so the value does not survive a process restart.
     */
    private static void saveBackoffCount(Integer count){
        backoffCount = count;
    }

    private static boolean isPendingUpdate(){
        return pendingUpdate;
    }

    private static float getDistanceBase(){
        return distanceBase;
    }

    private static float getMultiplier(){
        return multiplier;
    }

    private static boolean isScaleEnabled(){
        return scaleEnabled;
    }

    public static boolean isPackageDebuggable(Context context) {
        return LocationManagerUtils.isPackageDebuggable(context);
    }

    private static boolean isForegroundService() {
        return foregroundService;
    }
    private static Integer getQueueLimit(){
        return queueLimit;
    }
    private static Integer getBatchSize(){
        return batchSize;
    }
    private static ArrayList<Integer> getAllowedCodes(){
        return allowedCodes;
    }
    private static JSONArray getHeadersArray(){
        return headersArray;
    }
    private static long getTimeoutMillis(){
        return timeoutMillis;
    }
    private static boolean isPausedFlag(){
        return pausedFlag;
    }
    private static Integer getHttpTimeout() {
        return httpTimeout;
    }
    private static String getDeviceId() {
        return deviceId;
    }
    private static String getUserAgent() {
        return userAgent;
    }
    private static String getAccountId() {
        return accountId;
    }
    private static String getServerUrl() {
        return serverUrl;
    }

    private static String resolveServerUrl() {
        // A non-empty overrideUrl takes precedence over serverUrl.
        return (!overrideUrl.isEmpty()) ? overrideUrl : serverUrl;
    }
    private static String getTokenType() {
        return tokenType;
    }

    private static boolean isDefaultPending(){
        return defaultPending;
    }
    private static Integer getStationaryCount() {
        return stationaryCount;
    }
    private static boolean isGateEnabled() {
        // Requires both the flag and a non-zero stationaryCount; a count of 0 disables the gate
        // even when the flag is set.
        return gateEnabled && (stationaryCount != 0);
    }
    private static Integer getActivityCount(){return activityCount;}
    private static boolean isLegacyMode() {
        return legacyMode;
    }
    private static String getRouteName(){return routeName;}

    private static String getBackgroundTag() {
        return backgroundTag;
    }
    private static Integer getTag() {
        return tag;
    }
    private static JSONObject getConfigJson() {
        return configJson;
    }
    private static JSONObject getExtras() {
        return extrasJson;
    }
    private static JSONObject getState() { return stateJson; }
    private static String getLicenseKey() {
        // A null licence key is replaced by a fixed fallback string.
        return (licenseKey != null) ? licenseKey : Application.pHoAlGjqF("");
    }
    private static String getSessionId() {
        return sessionId;
    }
    private static Float getAccuracyThreshold() {
        return accuracyThreshold;
    }
    private static Integer getIntervalSeconds(){
        return intervalSeconds;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    public static boolean isInitialized(){
        // Reports loaded, which only loadFromJson sets. The initialized flag that maybeReload
        // checks does not affect this result.
        return loaded;
    }

    private static void markInitialized() {
        initialized = true;
    }

    private static void setDebugState(boolean value) {
        inDebugState = value;
    }

    // Maps the configured value to one of four codes; unlisted values map to 102
    public static Integer mapErrorCode(Integer errorCode) {
        // Unboxing a null argument throws. A value of 10 skips every check and returns 102. Other
        // examples: 100 gives 104, 3000 gives 105, -1 gives 100, and 7 gives 102.
        int value = errorCode;
        if (value != 10) {
            if (value == 100) {
                return 104;
            }
            if (value == 1000 || value == 3000) {
                return 105;
            }
            switch (value) {
                case -2:
                case -1:
                case 0:
                    return 100;
            }
        }
        return 102;
    }

    // Writes defaults for entries that are missing or not meant to keep their stored value
    private static void saveSettings(){

        // All resets go through one editor, and the single apply after the loop persists them
        // together.
        SharedPreferences.Editor editor = preferences.edit();

        for(int i=0; i<registry.size(); i++) {
            SettingEntry entry = registry.get(i);
            boolean exists = preferences.contains(entry.key);
            // A missing key is always reset. A present key is reset unless its entry has
            // keepStored set.
            boolean shouldReset = !exists || !entry.keepStored;

            if(!shouldReset) continue;

            // The field receives the default after it passes through any setter, while the
            // preferences receive the raw default.
            Object value = coerceValue(entry.defaultValue, entry);
            setFieldValue(value, entry);

            writeEntry(entry.defaultValue, entry, editor);
        }

        editor.apply();
    }

    /**
     * Three outcomes. A pending reload only repeats the key check. A debuggable app, or a
     * completed check that found a key, keeps stored values. Any other case resets entries through
     * saveSettings.
     */
    private static void maybeReload(Context context) {
        if (reloadPending) {
            verifyPackageKey(context);
            return;
        }

        if (isAppDebuggable(context) || (initialized && keyFound && hasPackageKey)) {
            return;
        }

        saveSettings();
    }

    private static boolean checkPackageKey(Context context) {
        return verifyPackageKey(context);
    }

    // Compares a digest of the package name against the key from the manifest meta-data
    private static boolean verifyPackageKey(Context context) {
        // Computed first so that every logFailure call below sees the current redaction choice.
        redactLogs = isAppDebuggable(context);
        String packageName = context.getPackageName();
        String storedKey = readPackageKey(context);
        // Without a manifest key, the failure is reported and initialized stays false.
        if (storedKey == null) {
            logFailure(Application.pHoAlGjqF(""), Application.pHoAlGjqF(""));
            return false;
        }
        MessageDigest instance = null;
        try {
            // Any exception is ignored here; a null instance goes straight to the failure report.
            instance = MessageDigest.getInstance(Application.pHoAlGjqF(""));
        } catch (Exception e) {
            // No digest available: report the failure below without logging an error
        }
        if (instance != null) {
            // Runs before the comparison, so initialized becomes true even when the keys differ.
            markInitialized();
            try {
                byte[] combined = (packageName + Application.pHoAlGjqF("") + Application.pHoAlGjqF("")).getBytes(Application.pHoAlGjqF(""));
                byte[] digest = instance.digest(combined);
                // The digest is read as an unsigned BigInteger (signum 1) and formatted with a
                // field width of two characters per digest byte, for example 64 for a 32-byte
                // digest. The result is then compared with the manifest key, ignoring case.
                String expected = String.format(Application.pHoAlGjqF("") + (digest.length * 2) + Application.pHoAlGjqF(""), new BigInteger(1, digest));

                if (expected.equalsIgnoreCase(storedKey)) {
                    return true;
                }
            } catch (Exception e) {
                // An encoding or formatting failure is logged and falls through to the failure
                // report.
                TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("")));
            }
        }

        logFailure(Application.pHoAlGjqF(""), packageName);
        return false;
    }

    /**
     * Returns null when the package is not found, has no meta-data bundle, or lacks the key. Only
     * a found key sets hasPackageKey.
     */
    private static String readPackageKey(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null) {
                return null;
            }
            String key = metaData.getString(Application.pHoAlGjqF(""));
            if (key == null) {
                return null;
            }
            hasPackageKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static boolean isAppDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            Field field;
            int flags, debugFlag;
            try {
                // Reads a static int constant from ApplicationInfo by reflection. For a static
                // field, the argument passed to getInt is ignored.
                field = ApplicationInfo.class.getDeclaredField(Application.pHoAlGjqF(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                debugFlag = field.getInt(field);
            } catch (NoSuchFieldException e1) {
                TSLog.logger.error(TSLog.error(e1.getMessage()));
                return false;
            } catch (IllegalAccessException e2) {
                TSLog.logger.error(TSLog.error(e2.getMessage()));
                return false;
            }
            // The app counts as debuggable when that bit is set in its flags. Every lookup or
            // reflection failure returns false instead.
            return (flags & debugFlag) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void logFailure(String message, String details) {
        // With redaction on, fixed texts replace both arguments. The replaced text goes to both
        // the Android log and the posted event.
        if (redactLogs) {
            message = Application.pHoAlGjqF("");
            details = Application.pHoAlGjqF("");
        }
        StringBuffer sb = new StringBuffer()
                .append(TSLog.header(message))
                .append(TSLog.boxRow(details));

        Log.i(Application.pHoAlGjqF(""), sb.toString());

        // Subscribers on the default EventBus receive the same message and details that were
        // logged.
        EventBus.getDefault().post(new SettingsFailureEvent(message, details));
    }

    public static ArrayList<Integer> parseAllowedCodes(String summary){
        ArrayList<Integer> codes = new ArrayList<>();
        // replaceAll and split both take regular expressions. The pattern removed first is applied
        // to the whole summary before it is split into item names.
        List<String> items = Arrays.asList(summary.replaceAll(Application.pHoAlGjqF(""), "").split(Application.pHoAlGjqF("")));
        // Item names map to codes 0, 1, 2, 8 and 7, ignoring case. Unknown names are logged and
        // skipped. Order and duplicates are kept, so two matching names add the same code twice.
        for(String itemName : items){
            int code;
            if(itemName.equalsIgnoreCase(Application.pHoAlGjqF(""))){
                code = 0;
            } else if(itemName.equalsIgnoreCase(Application.pHoAlGjqF(""))){
                code = 1;
            } else if(itemName.equalsIgnoreCase(Application.pHoAlGjqF(""))){
                code = 2;
            } else if(itemName.equalsIgnoreCase(Application.pHoAlGjqF(""))){
                code = 8;
            } else if(itemName.equalsIgnoreCase(Application.pHoAlGjqF(""))){
                code = 7;
            } else {
                TSLog.logger.warn(TSLog.error(Application.pHoAlGjqF("") + itemName));
                continue;
            }

            codes.add(code);
        }

        return codes;
    }

    public static Integer clampLogLevel(Integer value) {
        int result;
        // Unboxing for the switch throws on null. Values from -2 to 2 go through explicit cases,
        // anything else through the default, and in every case the returned value equals the
        // input.
        switch (value) {
            case -2:
                result = -2;
                break;
            case -1:
                result = -1;
                break;
            case 0:
                result = 0;
                break;
            case 1:
                result = 1;
                break;
            case 2:
                result = 2;
                break;
            default:
                return value;
        }
        return result;
    }

    public static void logAllSettings(){
        // Header, indented JSON and footer are built in one buffer and logged as a single info
        // entry. If JSON formatting fails, the header and footer are still logged.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.pHoAlGjqF("")));
        try {
            sb.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.pHoAlGjqF(""));
        TSLog.logger.info(sb.toString());
    }

    private static JSONObject buildSettingsJson(){
        JSONObject config = new JSONObject();

        for(int i=0; i<registry.size(); i++) {
            SettingEntry entry = registry.get(i);
            // Only keys already present in preferences appear, so settings that were never written
            // are left out.
            if(!preferences.contains(entry.key)) continue;

            Object value = readStoredValue(entry);
            // Float values go through their text form so the JSON shows the short decimal. For
            // example, 0.1f becomes 0.1, not the 0.10000000149 that widening the float to double
            // would give.
            if (entry.type == 2) {
                value = Double.valueOf(value.toString());
            }

            try {
                config.put(entry.key, value);
            } catch (JSONException e) {
                e.printStackTrace();
                TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("") + entry.key + Application.pHoAlGjqF("")), e);
            }
        }

        return config;
    }

    private static void saveEventName(String eventName){
        lastEventName = eventName;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(Application.pHoAlGjqF(""), lastEventName);
        editor.apply();
    }

    private static void saveAllowed(boolean isLocationAllowed){
        hasChanged = isLocationAllowed;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.pHoAlGjqF(""), hasChanged);
        editor.apply();
    }

    private static void saveLoggingActive(boolean value){
        loggingActive = value;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(Application.pHoAlGjqF(""), loggingActive);
        editor.apply();
    }

    private static void saveSessionId(String value){
        sessionId = value;
    }

    private static void writeEntry(Object value, SettingEntry entry, SharedPreferences.Editor editor) {
        // Each boxed value is cast to the entry's type, so value and type must agree. JSON types
        // are stored as text for readStoredValue to parse. A type code outside 0 to 6 writes
        // nothing.
        switch (entry.type) {
            case 0:
                String text = (value != null) ? value.toString() : null;
                editor.putString(entry.key, text);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    private static void setDistanceBase(float value) {
        distanceBase = value;
    }

    private static void noOp(){}

    // Assigns the static field whose name matches the entry's key
    private static void setFieldValue(Object value, SettingEntry entry){
        // Null receiver because the target is static. A key with no matching field is logged and
        // leaves every field unchanged.
        try {
            SettingsManager.class.getDeclaredField(entry.key).set(null, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("") + entry.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.pHoAlGjqF("") + entry.key));
            e.printStackTrace();
        }
    }

    public static void loadFromJson(JSONObject config){

        // Cleared first, so containsKey reflects only this load.
        registeredKeys.clear();

        SharedPreferences.Editor editor = preferences.edit();

        for(int i=0; i<registry.size(); i++) {
            SettingEntry entry = registry.get(i);
            // Entries flagged skipLoad, and keys absent from the JSON, keep their current field
            // and stored value.
            if(entry.skipLoad || !config.has(entry.key)) continue;

            try {
                // The key is recorded before parsing, so it stays registered even when parsing
                // that entry fails.
                registeredKeys.add(entry.key);
                Object parsed = parseJsonValue(config, entry);
                Object resolved = coerceValue(parsed, entry);
                setFieldValue(resolved, entry);
                // The parsed value is persisted, not the setter's result. On the next start, a
                // field reset from preferences therefore sees the unprocessed value.
                writeEntry(parsed, entry, editor);
            } catch(JSONException e) {
                // A wrong-typed value skips only this entry; the rest of the registry is still
                // processed.
                e.printStackTrace();
                continue;
            }
        }

        // Log level and history size come from defaultStationary and defaultBatch. They change
        // here only if some registry key names one of those fields.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // One asynchronous apply persists every loaded entry. The loaded flag is set only after
        // the whole loop has run.
        editor.apply();
        loaded = true;
    }

}
