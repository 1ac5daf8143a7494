package com.b.a;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for an obfuscated preference library: keeps the app's values in its SharedPreferences.
 */
public class a_2 {
    private static SharedPreferences preferences;

    public static void a(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void a(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void a(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static void a(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String a(String key) {
        return preferences.getString(key, null);
    }

    public static long b(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public static boolean b(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
