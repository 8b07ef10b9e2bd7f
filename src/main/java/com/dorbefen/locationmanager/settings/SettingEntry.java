package com.dorbefen.locationmanager.settings;

// One setting: the SettingsManager field named by key, its type (0 String, 1 Integer, 2 Float, 3 Boolean,
// 4 Long, 5 JSONObject, 6 JSONArray) and how it is loaded from a configuration and kept in the preferences
public class SettingEntry {

    public final String key;
    public final int type;
    public final Object defaultValue;
    public String setterName;
    public Object minValue;
    public boolean keepStored;
    public boolean skipLoad;

    public SettingEntry(String key, int type, Object defaultValue) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
    }
}
