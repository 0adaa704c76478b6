/*
 * Wraps one shared preferences file, named after the package with "_preferences" appended and
 * opened in multi-process mode, behind static getters and setters. initializeLocal must run before
 * any other call, because it stores the context and the preferences in static fields that every
 * other method reads. Until then the getters, setters and containsKey throw IllegalStateException.
 * The "Res" getters take their default from a resource id through the stored context. All writes
 * go through commitEditor.
 */
package com.daltedex.smartdialer.skinvest;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Lint would flag each edit() whose commit is not in the same method; here every editor is handed
 * to commitEditor.
 */
@SuppressLint("CommitPrefEdits")
public class PrefUtil
{
    /**
     * Stored string values for on/off flags.
     */
    public static final String CONTROL_ENABLE = "YES";
    public static final String CONTROL_DISABLE = "NO";

    /**
     * Public and not final, so any caller can change the prefix.
     */
    public static String ControlPrefix = "control_";
    /**
     * Null until initializeLocal succeeds; the getters and setters treat null as "not
     * initialized".
     */
    private static SharedPreferences sPref = null;
    /**
     * Set once; only the first initializing call's context is kept, and it is also used to resolve
     * resource defaults.
     */
    private static Context sContext = null;

    /**
     * After the first successful call, later calls do nothing, even with a different or null
     * context; a null context throws only on the first call.
     */
    public static void initializeLocal(Context context)
    {
        if (sContext == null)
        {
            if (context == null)
            {
                throw new IllegalArgumentException();
            }
            sContext = context;
            // MODE_MULTI_PROCESS reloads the file when another process has written to it.
            sPref = sContext.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        }
    }

    /**
     * apply() updates memory at once and writes to disk in the background. The blocking commit()
     * is used only below Gingerbread, and its result is ignored.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static void commitEditor(final SharedPreferences.Editor editor)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    public static int getKeyInt(String key, int defaultVal)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getInt(key, defaultVal);
    }

    /**
     * The resource default is looked up on every call, even when the key exists, so a bad id
     * throws Resources.NotFoundException either way.
     */
    public static int getKeyIntRes(String key, int defaultValRes)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getInt(key, sContext.getResources().getInteger(defaultValRes));
    }

    public static boolean getKeyBooleanRes(String key, int defaultValRes)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getBoolean(key, sContext.getResources().getBoolean(defaultValRes));
    }

    public static boolean getKeyBoolean(String key, boolean defaultVal)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getBoolean(key, defaultVal);
    }

    public static String getKeyStringRes(String key, int defaultValRes)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getString(key, sContext.getResources().getString(defaultValRes));
    }

    public static String getKeyString(String key, String defaultVal)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }
        return sPref.getString(key, defaultVal);
    }

    /**
     * The default comes from an integer resource widened to long, so it can only lie in the int
     * range.
     */
    public static long getKeyLongRes(String key, int defaultValRes)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getLong(key, sContext.getResources().getInteger(defaultValRes));
    }

    public static long getKeyLong(String key, long defaultVal)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.getLong(key, defaultVal);
    }

    /**
     * The platform stores each key with one type; reading it later through a getter of another
     * type throws ClassCastException.
     */
    public static void setKey(String key, int val)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(key, val);
        commitEditor(editor);
    }

    public static void setKey(String key, boolean val)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(key, val);
        commitEditor(editor);
    }

    public static void setKey(String key, String val)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(key, val);
        commitEditor(editor);
    }

    public static void setKey(String key, long val)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        SharedPreferences.Editor editor = sPref.edit();
        editor.putLong(key, val);

        commitEditor(editor);
    }

    /**
     * After removal the getters return their defaults, and containsKey returns false.
     */
    public static void deleteKey(String key)
    {
        SharedPreferences.Editor editor = sPref.edit();
        editor.remove(key);
        commitEditor(editor);
    }

    public static boolean containsKey(String key)
    {
        if (sPref == null)
        {
            throw new IllegalStateException("No valid preference available");
        }

        return sPref.contains(key);
    }
}
