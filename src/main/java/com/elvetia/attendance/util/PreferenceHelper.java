/*
 * Wraps one private SharedPreferences file and reuses a single Editor for all writes, and each put
 * and clear commits synchronously before returning. getInstance returns the instance held by the
 * application object rather than creating a new one.
 */
package com.elvetia.attendance.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvetia.attendance.app.AttendanceApp;

public class PreferenceHelper {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PreferenceHelper(Context context){
        prefs = context.getSharedPreferences("mSharePreference", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PreferenceHelper getInstance(){
        return AttendanceApp.getInstance().getPrefs();
    }

    /**
     * A missing key reads as false here and as "" in getString.
     */
    public boolean getBoolean(String key){
        return prefs.getBoolean(key,false);
    }

    public String getString(String key){
        return prefs.getString(key,"");
    }

    public void putBoolean(String key, boolean value){
        editor.putBoolean(key,value);
        editor.commit();
    }

    public void putString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public void clear(){
        editor.clear();
        editor.commit();
    }
}
