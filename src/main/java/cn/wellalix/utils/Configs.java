/*
 * Reads and writes int, String and boolean settings in the private "setup" SharedPreferences file,
 * through App.ctx. Every method removes the key when its try block throws, which lets a bad stored
 * value heal. Reads then return the caller's default. App.ctx must be set before any call, or both
 * the try and the catch fail.
 */
package cn.wellalix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.wellalix.config.App;

public class Configs {

    public static final String SETTING = "setup";

    /**
     * Writes use apply, which commits in the background, so a get made right after sees the new
     * value in memory before it reaches disk.
     */
    public static void set(String key, int val){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, val);
            editor.apply();
        }catch (Exception e){
            // The catch block uses the same context and file. If those fail as well, the exception
            // escapes to the caller.
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    public static void set(String key, String val){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, val);
            editor.apply();
        }catch (Exception e){
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    public static void set(String key, boolean val){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key, val);
            editor.apply();
        }catch (Exception e){
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
        }
    }

    /**
     * Suppose key "x" holds the String "5". getInt then throws ClassCastException, the key is
     * removed and defVal is returned. A later set(x, int) stores cleanly.
     */
    public static int get(String key, int defVal){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            return sp.getInt(key, defVal);
        }catch (Exception e){
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
            return defVal;
        }
    }

    public static boolean get(String key, boolean defVal){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            return sp.getBoolean(key, defVal);
        }catch (Exception e){
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
            return defVal;
        }
    }

    /**
     * A key that is absent returns defVal without throwing. A stored value of another type throws,
     * which removes the key.
     */
    public static String get(String key, String defVal){
        try {
            SharedPreferences sp = App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE);
            return sp.getString(key, defVal);
        }catch (Exception e){
            App.ctx.getSharedPreferences(SETTING, Context.MODE_PRIVATE).edit().remove(key).apply();
            return defVal;
        }
    }
}
