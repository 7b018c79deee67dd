/*
 * Stand-in for Tencent's MMKV, whose served build is native Android code that a JVM can't load.
 * Each MMKV id keeps its keys and values persistently in the app's SharedPreferences of that id.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class MMKV {
    private static Context appContext;
    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        // Gives the files folder itself, unlike MMKV, which returns its root, a mmkv folder inside
        // it.
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID) {
        if (appContext == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return new MMKV(appContext.getSharedPreferences("mmkv_" + mmapID, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, String value) {
        preferences.edit().putString(key, value).apply();
        return true;
    }

    public String decodeString(String key) {
        return preferences.getString(key, null);
    }

    public void removeValueForKey(String key) {
        preferences.edit().remove(key).apply();
    }

    public String[] allKeys() {
        Set<String> keys = preferences.getAll().keySet();
        return keys.toArray(new String[0]);
    }
}
