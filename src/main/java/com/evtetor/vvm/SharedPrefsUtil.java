package com.evtetor.vvm;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Util functions for modern Android SharedPreferences usage.
 */
public final class SharedPrefsUtil {

    private static final String TAG = "vvm";
    
    /**
     * Fixed once at class load.
     */
    private static boolean RUNNING_ON_A_MODERN_SYSTEM = false;

    static {
        // Build.VERSION.SDK is a string, e.g. "8", so it is parsed. Level 9 is the first with
        // Editor.apply.
        int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
        if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            RUNNING_ON_A_MODERN_SYSTEM = true;
        } else {
            RUNNING_ON_A_MODERN_SYSTEM = false;
        }
    }

    /**
     * No need to construct this class.
     */
    private SharedPrefsUtil() {
    }

    /**
     * Saves the editor's changes. On SDK level 9 and above the editor's
     * {@code apply} method is called through reflection; on older systems
     * {@code commit} is used. Reflection failures are logged and rethrown as
     * {@link UnsupportedOperationException}.
     * 
     * @param editor is the {@link SharedPreferences.Editor} object whose changes need to
     *          be saved.
     */
    public static void apply(SharedPreferences.Editor editor) {
        // commit writes synchronously; apply writes asynchronously.
        if (!RUNNING_ON_A_MODERN_SYSTEM) {
            editor.commit();
        } else {
            try {
                // Called by reflection so the class needs no apply method at compile time.
                Method apply = editor.getClass().getDeclaredMethod("apply");
                apply.invoke(editor);
            } catch (NoSuchMethodException e) {
                logAndDie("Problem calling apply.", e);
            } catch (IllegalArgumentException e) {
                logAndDie("Problem calling apply.", e);
            } catch (IllegalAccessException e) {
                logAndDie("Problem calling apply.", e);
            } catch (InvocationTargetException e) {
                logAndDie("Problem calling apply.", e);
            }
        }
    }

    private static void logAndDie(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        // Unchecked, so callers need no try block. The editor's changes are then not saved.
        throw new UnsupportedOperationException(msg);
    }
} // END OF util class SharedPrefsUtil
