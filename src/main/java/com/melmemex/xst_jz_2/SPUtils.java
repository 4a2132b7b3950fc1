/*
 * Wraps one private SharedPreferences file, "xst_date", for string values. setBykey writes
 * synchronously with commit and reports whether it succeeded. remove and clear go through
 * SharedPreferencesCompat, which calls apply by reflection when that method exists and falls back
 * to commit.
 */
package com.melmemex.xst_jz_2;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SPUtils {

    public static final String FILE_NAME = "xst_date";
    public static SharedPreferences share(Context context){
        return context.getSharedPreferences(FILE_NAME,Context.MODE_PRIVATE);
    }

    public static Object getBykey(Context context,String key){
        // Returns null when the key is absent; the declared Object type only ever holds a String
        // or null.
        return share(context).getString(key, null);
    }

    public static boolean setBykey(String key,String value,Context context){
        SharedPreferences.Editor editor = share(context).edit();
        editor.putString(key,value);
        // commit blocks until the write finishes and returns false on failure. MainActivity calls
        // it on the main thread to save the token.
        return editor.commit();
    }

    public static void remove(Context context, String key)
    {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key);
        SharedPreferencesCompat.apply(edit);
    }

    public static void clear(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        SharedPreferencesCompat.apply(edit);
    }

    private static class SharedPreferencesCompat {
        /**
         * Looked up once when the nested class loads; it stays null if Editor has no apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                Class cls = SharedPreferences.Editor.class;
                return cls.getMethod("apply");
            } catch (NoSuchMethodException e) {
            }
            return null;
        }

        public static void apply(SharedPreferences.Editor editor)
        {
            try {
                if (sApplyMethod != null) {
                    sApplyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
            // Reached when apply is missing or its reflective call throws, so the change is still
            // written.
            editor.commit();
        }
    }
}
