/*
 * Keeps a fixed, typed registry of config options and a shared Bundle of their current values. The
 * static initializer builds the registry once when the class loads. init stores the
 * SharedPreferences handle. load then reads two boolean flags and one JSON config string from
 * those preferences, and copies each registered key found in that JSON into the Bundle, converted
 * by its type code. init must run before load, or preferences is still null when load reads it,
 * and print only shows what the last load filled in.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller shares one registry and one Bundle.
 */
public class Settings {
    /**
     * Access to shared preferences
     */
    private static SharedPreferences preferences;
    // List of config option specifications
    public static ArrayList settings = new ArrayList<>();
    /**
     * Access config settings
     */
    public static Bundle values;

    public static String TAG = LocationService$GeofenceService.decryptString("");

    static {
        // Runs once at class load, so the registry and an empty Bundle exist before any static
        // method is called.
        initSettings();
    }

    // Type codes: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object (stored as string)
    private static void initSettings() {
        // The Bundle is created here and never replaced, so values from successive load calls
        // build up in the same object.
        values = new Bundle();

        // Each entry pairs a key with a type code, and that code alone decides which JSON getter
        // load uses and which Bundle getter print uses. Adding an option means appending an entry
        // here with the right code.
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 2));                       // 0
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 1
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 2
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 3
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 4
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 4));                       // 5
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 6
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 7
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 4));                       // 8
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 9
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 10
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 11
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 12
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 13
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 14
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 15
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 16
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 17
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 18
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 19
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 20
        // Code 5 entries are stored in the Bundle as JSON text, not as a nested Bundle.
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 5));                       // 21
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 5));                       // 22
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 23
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 24
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 25
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 26
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 1));                       // 27
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 5));                       // 28
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 3));                       // 29
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 30
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 31
        settings.add(new Setting(LocationService$GeofenceService.decryptString(""), 0));                       // 32
    }

    /**
     * Returns the live list itself, so a caller that changes it changes the registry.
     */
    public static ArrayList all() { return settings; }

    public static void init(SharedPreferences prefs) {
        preferences = prefs;
    }

    /**
     * Load into Bundle
     */
    public static void load() {
        // These two flags are read straight from the preferences with a default of false. They are
        // kept outside the JSON config.
        values.putBoolean(LocationService$GeofenceService.decryptString(""), preferences.getBoolean(LocationService$GeofenceService.decryptString(""), false));
        values.putBoolean(LocationService$GeofenceService.decryptString(""), preferences.getBoolean(LocationService$GeofenceService.decryptString(""), false));

        // An empty object is the fallback. If parsing fails below, has() is false for every key
        // and the loop copies nothing.
        JSONObject config = new JSONObject();
        try {
            // On a JSONException the empty object from the previous line stays in place, and the
            // Bundle keeps whatever it held before.
            config = new JSONObject(preferences.getString(LocationService$GeofenceService.decryptString(""), LocationService$GeofenceService.decryptString("")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, LocationService$GeofenceService.decryptString(""));
        }

        for (int i=0; i<settings.size(); i++) {
            Setting setting = (Setting) settings.get(i);

            // Keys missing from the JSON are skipped. Their Bundle entry keeps its earlier value,
            // or stays absent if it was never loaded.
            if (config.has(setting.key)) {
                try {
                    // A type code outside 0–5 matches no case, so that key is silently ignored.
                    switch (setting.type) {
                        case 0: // string
                            values.putString(setting.key, config.getString(setting.key));
                            break;
                        case 1: // int
                            values.putInt(setting.key, config.getInt(setting.key));
                            break;
                        case 2: // float
                            // The double is narrowed to float. For example, 0.1 becomes the
                            // nearest float, about 0.100000001.
                            values.putFloat(setting.key, (float) config.getDouble(setting.key));
                            break;
                        case 3: // boolean
                            values.putBoolean(setting.key, config.getBoolean(setting.key));
                            break;
                        case 4: // long
                            values.putLong(setting.key, config.getLong(setting.key));
                            break;
                        case 5: // JSON object
                            // getJSONObject throws if the value is not an object, for example a
                            // plain string. The catch below then skips only this key.
                            values.putString(setting.key, config.getJSONObject(setting.key).toString());
                            break;
                    }
                } catch (JSONException e) {
                    // The failure is logged and the loop goes on, so one badly typed value does
                    // not block the other settings.
                    e.printStackTrace();
                    Log.w(TAG, LocationService$GeofenceService.decryptString("")
                        + setting.key + LocationService$GeofenceService.decryptString(""));
                }
            }
        }
    }

    /**
     * Print current config settings to logcat
     */
    public static void print() {
        String str = "";
        // The two flags are printed first and on their own, using false when they were never
        // loaded.
        Log.i(TAG, HttpRequest$HttpRequest.decrypt("")
            + values.getBoolean(HttpRequest$HttpRequest.decrypt(""), false));
        Log.i(TAG, HttpRequest$HttpRequest.decrypt("")
            + values.getBoolean(HttpRequest$HttpRequest.decrypt(""), false));

        for (int i = 0; i < settings.size(); i++) {
            Setting setting = (Setting) settings.get(i);
            // Registry entries whose key matches either of these two names, ignoring case, are not
            // printed in the loop.
            if ((setting.key.equalsIgnoreCase(HttpRequest$HttpRequest.decrypt(""))) || (setting.key.equalsIgnoreCase(HttpRequest$HttpRequest.decrypt("")))) {
                continue;
            }

            switch (setting.type) {
                case 0: // string
                    // Bundle getters return defaults for missing keys: null for strings, 0 for
                    // numbers and false for booleans. So an unloaded int key prints as 0 and looks
                    // the same as a stored 0.
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getString(setting.key);
                    break;
                case 1: // int
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getInt(setting.key);
                    break;
                case 2: // float
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getFloat(setting.key);
                    break;
                case 3: // boolean
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getBoolean(setting.key);
                    break;
                case 4: // long
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getLong(setting.key);
                    break;
                case 5: // JSON object
                    str = setting.key + HttpRequest$HttpRequest.decrypt("") + values.getString(setting.key);
                    break;
            }

            // Writes one info-level line per printed setting. The value shown is the one built by
            // the matching case above.
            Log.i(TAG, HttpRequest$HttpRequest.decrypt("") + str);
        }
    }
}
