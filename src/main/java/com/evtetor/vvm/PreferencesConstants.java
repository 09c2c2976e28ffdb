/*
 * Holds the SharedPreferences file names and key strings for user settings and for nut
 * preferences; the private constructor prevents instantiation.
 */
package com.evtetor.vvm;

public final class PreferencesConstants {

    public static final String USER_SETTINGS_PREFS_NAME = "user_settings_prefs";
    
    public static final String USER_SETTINGS_PREF_KEY_SOUND_NOTIFICATION = "user_settings_sound_notification";
    
    public static final String USER_SETTINGS_AUTOPLAY = "user_settings_autoplay";
    
    public static final String USER_SETTINGS_DELETE = "delete_preference";
    
    public static final String NUT_PREFS_NAME = "nut_prefs";
    
    public static final String NUT_PREF_KEY_IS_PIN_MANDATORY = "nut_prefs_is_pin_mandatory";
    
    private PreferencesConstants() {}
}
