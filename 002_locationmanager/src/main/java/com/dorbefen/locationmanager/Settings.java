/*
 * Keeps the process-wide table of declared settings and their current values. The static block
 * fills the settings list with name and type pairs when the class is initialized. init must then
 * supply the SharedPreferences before load is used. load copies two booleans straight from
 * preferences and takes the rest from one JSON string stored there, converting each by its
 * declared type into the shared values Bundle, and print logs that Bundle. Because values is never
 * cleared, a setting missing from the JSON keeps whatever it held before.
 */
package com.dorbefen.locationmanager;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {
    public static String TAG = LocationService.GeofenceService.decryptString("");
    /**
     * Declared settings in insertion order, each pairing a name with one of the type codes listed
     * above initSettings. load and print walk this list by index.
     */
    public static ArrayList settings = new ArrayList();

    /**
     * Set only by init. load dereferences it, so calling load before init throws
     * NullPointerException.
     */
    private static SharedPreferences preferences;

    /**
     * Current values keyed by setting name, shared by every caller in the process.
     * ConfigResponseListener checks its keys to decide whether a response is already a settings
     * object.
     */
    public static Bundle values;

    static {
        // Runs once at class initialization. initSettings is private and called only here, so the
        // list is not filled twice.
        Settings.initSettings();
    }

    // Setting types: 0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object stored as string
    private static void initSettings(){
        // Starts empty, so until load runs every getter returns the default for its type.
        values = new Bundle();

        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 2));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 4));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 4));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 5));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 5));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 1));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 5));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 3));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
        settings.add(new Setting(LocationService.GeofenceService.decryptString(""), 0));
    }

    /**
     * Keeps the given preferences object for later reads by load.
     */
    public static void init(SharedPreferences prefs) {
        preferences = prefs;
    }
    public static void load() {
        // Load booleans from preferences object
        values.putBoolean(LocationService.GeofenceService.decryptString(""), preferences.getBoolean(LocationService.GeofenceService.decryptString(""), false));
        values.putBoolean(LocationService.GeofenceService.decryptString(""), preferences.getBoolean(LocationService.GeofenceService.decryptString(""), false));

        // Starts as an empty object. If the stored string cannot be parsed, the loop below finds
        // no names and leaves every typed value as it was.
        JSONObject config = new JSONObject();

        try {
            // The whole configuration is one JSON string in preferences. The default used when
            // that key is missing is parsed the same way.
            config = new JSONObject(preferences.getString(LocationService.GeofenceService.decryptString(""), LocationService.GeofenceService.decryptString("")));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, LocationService.GeofenceService.decryptString(""));
        }

        for (int i=0;i<settings.size();i++){
            Setting setting = (Setting) settings.get(i);
            if (config.has(setting.name)){
                try {
                    switch (setting.type){
                        case 1:
                            values.putInt(setting.name, config.getInt(setting.name));
                            break;
                        case 4:
                            values.putLong(setting.name, config.getLong(setting.name));
                            break;
                        case 2:
                            // A type 2 value is read as an int and widened, so a stored 15 becomes
                            // 15.0f in the Bundle.
                            values.putFloat(setting.name, (float) config.getInt(setting.name));
                            break;
                        case 0:
                            values.putString(setting.name, config.getString(setting.name));
                            break;
                        case 3:
                            values.putBoolean(setting.name, config.getBoolean(setting.name));
                            break;
                        case 5:
                            // A type 5 value must be a JSON object in the config. It is kept in
                            // the Bundle as its serialized text.
                            values.putString(setting.name, config.getJSONObject(setting.name).toString());
                            break;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                    Log.w(TAG, LocationService.GeofenceService.decryptString("") + setting.name + LocationService.GeofenceService.decryptString(""));
                }
            }
        }
    }

    /**
     * Logs two boolean entries and then one line per declared setting. It reads only the values
     * Bundle, not preferences.
     */
    public static void print(){
        String msg = "";
        Log.i(TAG, HttpRequest$HttpRequest.decrypt("") + values.getBoolean(HttpRequest$HttpRequest.decrypt(""), false));
        Log.i(TAG, HttpRequest$HttpRequest.decrypt("") + values.getBoolean(HttpRequest$HttpRequest.decrypt(""), false));
        for (int i=0;i<settings.size();i++) {
            Setting setting = (Setting) settings.get(i);
            // These two names are left out of the loop by a case-insensitive match.
            if (setting.name.equalsIgnoreCase(HttpRequest$HttpRequest.decrypt(""))) {
                continue;
            }
            if (setting.name.equalsIgnoreCase(HttpRequest$HttpRequest.decrypt(""))) {
                continue;
            }
            // A missing entry prints the Bundle default: an int or long prints 0, a float 0.0, a
            // boolean false and a string null.
            switch (setting.type) {
                case 1:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getInt(setting.name);
                    break;
                case 2:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getFloat(setting.name);
                    break;
                case 3:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getBoolean(setting.name);
                    break;
                case 4:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getLong(setting.name);
                    break;
                case 0:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getString(setting.name);
                    break;
                case 5:
                    msg = setting.name + HttpRequest$HttpRequest.decrypt("") + values.getString(setting.name);
                    break;
            }
            Log.i(TAG, HttpRequest$HttpRequest.decrypt("") + msg);
        }
    }

    /**
     * Returns the live list itself, so changes made by a caller affect load and print.
     */
    public static ArrayList all() {
        return settings;
    }
}
