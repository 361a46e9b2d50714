/*
 * Process-wide holder made by init() from the application context, so it outlives any activity;
 * getInstance and getSettings assume init already ran. status lives only in memory and starts as
 * disconnected on each process start, while Settings reads and writes a private "settings"
 * preference file on every call.
 */
package com.sz.easyway.ewaylink;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide state: the settings, and the state of the location link (DeviceConnector), kept here so
 * that a new screen sees it.
 */
public class AppContext {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;

    private static AppContext instance;

    private final Settings settings;
    private int status = STATUS_DISCONNECTED;

    private AppContext(Context context) {
        settings = new Settings(context);
    }

    public static void init(Context context) {
        // The application context is kept, not the caller's, so an activity passed in is not held
        // past its life.
        instance = new AppContext(context.getApplicationContext());
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Settings getSettings() {
        return instance.settings;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The app's settings, kept in SharedPreferences.
     */
    public static class Settings {
        private static final String KEY_LOCATION_SUPPORTED = "location_supported";
        private final SharedPreferences preferences;

        Settings(Context context) {
            preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        public boolean isLocationSupported() {
            // false until something stores true.
            return preferences.getBoolean(KEY_LOCATION_SUPPORTED, false);
        }

        public void setLocationSupported(boolean supported) {
            preferences.edit().putBoolean(KEY_LOCATION_SUPPORTED, supported).apply();
        }
    }
}
