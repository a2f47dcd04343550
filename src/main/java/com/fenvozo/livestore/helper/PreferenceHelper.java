/*
 * Reads the app's private SharedPreferences file, which is named after the package, and returns
 * the MAC address stored under mac_address, or null when none is stored; the tests write to that
 * same file and key.
 */
package com.fenvozo.livestore.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads what the app keeps in its SharedPreferences.
 */
public class PreferenceHelper {
    private final SharedPreferences sharedPreferences;

    public PreferenceHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The device's MAC address, or null when none is stored.
     */
    public String getSharedPreferenceMacAddress() {
        return sharedPreferences.getString("mac_address", null);
    }
}
