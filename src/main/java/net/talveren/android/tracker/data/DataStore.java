/*
 * Wraps one private SharedPreferences file with getters and setters. get, getString and
 * getWithDefault are aliases of one another, as are put and putString. Every write uses apply, so
 * the change is visible in memory at once and is written to disk in the background.
 */
package net.talveren.android.tracker.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's own key-value settings: device info, consumer key, profile and cached ad urls, kept in
 * a preferences file apart from the "Gree" one.
 */
public class DataStore {
    private final SharedPreferences mPrefs;

    public DataStore(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        mPrefs = context.getSharedPreferences("net.talveren.android.tracker.data", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        // Null when the key is missing.
        return getString(key, null);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPrefs.getString(key, defaultValue);
    }

    public String getWithDefault(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        // A fresh editor per call, so keys written one after another are applied one by one.
        // putAll groups its keys into one apply.
        mPrefs.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Stores each value as its string form.
     */
    public void putAll(Map map) {
        SharedPreferences.Editor editor = mPrefs.edit();
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // String.valueOf turns each value into text: 2 becomes "2" and a null value becomes
            // "null".
            editor.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
        }
        editor.apply();
    }

    public Map getAll() {
        // Values keep the type they were stored with, so one saved by putInt comes back as an
        // Integer, not a string.
        return mPrefs.getAll();
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }
}
