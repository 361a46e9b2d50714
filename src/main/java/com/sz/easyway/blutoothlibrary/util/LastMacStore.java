/*
 * Keeps one MAC address in a private SharedPreferences file so it survives restarts; each store
 * replaces the previous one.
 */
package com.sz.easyway.blutoothlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The MAC of the last connected device, kept in SharedPreferences. Null until one is stored.
 */
public class LastMacStore {
    private static final String PREFS_NAME = "bluetooth_connect";
    private static final String KEY_MAC = "last_mac";

    private final SharedPreferences preferences;

    public LastMacStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getMacAddress() {
        return preferences.getString(KEY_MAC, null);
    }

    public void setMacAddress(String mac) {
        // apply writes to disk in the background, yet a getMacAddress right after already sees the
        // new value; storing null removes the key.
        preferences.edit().putString(KEY_MAC, mac).apply();
    }
}
