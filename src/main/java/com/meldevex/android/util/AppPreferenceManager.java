package com.meldevex.android.util;

import android.content.Context;
import android.graphics.Point;

/**
 * All keys except the two "settings" flags go through AppPreference under PREFERENCE_NAME. Every
 * accessor calls ensureInitializePreference before any read or save, and new accessors should do
 * the same.
 */
public class AppPreferenceManager {
    /**
     * These are non-final statics, so reassigning one changes the file or key used by every later
     * call.
     */
    public static String PREFERENCE_NAME = "preference";
    public static String PREFERENCE_KEY_IMPORT_WEBSITE = "website";
    public static String PREFERENCE_KEY_COUNTRY = "country";
    public static String PREFERENCE_KEY_APP_FIRST_GUIDE_SHOWN = "app_first_guide";
    public static String PREFERENCE_KEY_APP_SHORTCUT_GUIDE_SHOWN = "app_shortcut_guide";
    public static String PREFERENCE_KEY_APP_LONG_CLICK_ITEM_GUIDE_SHOWN = "app_long_click_item_guide";
    public static String PREFERENCE_KEY_APP_LOCK_GUIDE_SHOWN = "app_lock_guide";
    public static String PREFERENCE_KEY_BG_WALLPAPER = "bg_wallpaper";
    public static String PREFERENCE_KEY_APP_LOCK_PWD = "app_lock_pwd";
    public static String PREFERENCE_KEY_APP_PUSH_TIME = "app_push_time";
    public static String PREFERENCE_KEY_APP_PUSH_ON = "app_push_on";
    public static String PREFERENCE_KEY_APP_PUSH_INDEX = "app_push_index";
    public static String PREFERENCE_KEY_APP_PUBLISH_TIME = "app_publish_time";
    public static String PREFERENCE_KEY_SYSTEM_FLOATBAR_POSITION = "sys_floatbar_position";

    /**
     * Is Import browser bookmark website done?
     * 
     * @param context
     */
    public static boolean isImportWebsiteDone(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_IMPORT_WEBSITE, false);
    }

    /**
     * The static type of value selects the AppPreference.save overload. key is written as given,
     * so any constant above can be used.
     */
    public static void writeProperty(Context context, String key, boolean value) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        AppPreference.save(key, value);
    }

    public static void writeProperty(Context context, String key, String value) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        AppPreference.save(key, value);
    }

    public static void writeProperty(Context context, String key, int value) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        AppPreference.save(key, value);
    }

    /**
     * get region that user choose
     * 
     * @param context
     * @return the chosen region, or -1 if none was chosen
     */
    public static int getChosenCountry(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_COUNTRY, -1);
    }

    /**
     * Is first time guide shown?
     * 
     * @param context
     */
    public static boolean isAppFirstGuideShown(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_APP_FIRST_GUIDE_SHOWN, false);
    }

    /**
     * Is app lock guide shown?
     * 
     * @param context
     */
    public static boolean isAppLockGuideShown(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_APP_LOCK_GUIDE_SHOWN, false);
    }

    public static boolean isLongClickItemGuideShown(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_APP_LONG_CLICK_ITEM_GUIDE_SHOWN,
                false);
    }

    public static boolean isAppShortcutGuideShown(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_APP_SHORTCUT_GUIDE_SHOWN, false);
    }

    /**
     * This method used to check whether wallpaper is set.
     * 
     * @param context
     * @return True, if wallpaper is set;<br>
     *         False, if wallpaper is not set.
     */
    public static boolean isWallpaper(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        return AppPreference.read(PREFERENCE_KEY_BG_WALLPAPER, false);
    }

    /**
     * This method used to check whether app lock is set.
     * 
     * @param cx
     * @return True, if app lock is set;<br>
     *         False, if app lock is not set.
     */
    public static boolean isAppLockOn(Context cx) {
        // Reads the "settings" file directly (mode 0, private) instead of PREFERENCE_NAME, so
        // writeProperty never changes this flag. It is false when unset.
        return cx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("app_lock_trigger", false);
    }

    /**
     * Is app push enable?
     * 
     * @param cx
     */
    public static boolean isAppPushOn(Context cx) {
        AppPreference.ensureInitializePreference(cx, PREFERENCE_NAME);
        // Defaults to true, so push counts as on until a false value is stored.
        return AppPreference.read(PREFERENCE_KEY_APP_PUSH_ON, true);
    }

    /**
     * App publish time.
     * 
     * @param cx
     */
    public static String getAppPublishTime(Context cx) {
        AppPreference.ensureInitializePreference(cx, PREFERENCE_NAME);
        return AppPreference.read(
                PREFERENCE_KEY_APP_PUBLISH_TIME, "");
    }

    /**
     * Is task memo information float window on?
     * 
     * @param cx
     * @return If {@code true} on, otherwise off.
     */
    public static boolean isMemoInfoFloatWindowOn(Context cx) {
        // Uses the same "settings" file as isAppLockOn. task_memo is true when unset.
        return cx.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("task_memo", true);
    }

    public static String getAppPushIndex(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        // The index is stored as a String. When unset it reads as "0", not null or empty.
        return AppPreference.read(PREFERENCE_KEY_APP_PUSH_INDEX, "0");

    }

    /**
     * Get app lock PWD.
     */
    public static int getAppLockPWD(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        // When unset this reads 0, which cannot be told apart from a stored 0.
        return AppPreference.read(PREFERENCE_KEY_APP_LOCK_PWD, 0);
    }

    public static long getLastUpdateTime(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        // The (long) cast selects the long read overload; a bare 0 would select the int one. The
        // value shares the push-time key with saveLastUpdateTime and is 0 when unset.
        return AppPreference.read(PREFERENCE_KEY_APP_PUSH_TIME, (long) 0);
    }

    public static void saveLastUpdateTime(Context context, long time) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        AppPreference.save(PREFERENCE_KEY_APP_PUSH_TIME, time);
    }

    public static Point getSystemFloatbarPosition(Context context) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        // The stored form is "x,y", as saveSystemFloatbarPosition writes it: "120,340" gives
        // Point(120, 340). When unset the result is Point(-1, -1). A value without a comma or with
        // non-numeric parts throws.
        String[] p = AppPreference.read(PREFERENCE_KEY_SYSTEM_FLOATBAR_POSITION, "-1,-1").split(",");
        return new Point(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
    }

    public static void saveSystemFloatbarPosition(Context context, int x, int y) {
        AppPreference.ensureInitializePreference(context, PREFERENCE_NAME);
        // Negative coordinates survive the round trip: -5 and 10 are stored as "-5,10".
        String pos = x + "," + y;
        AppPreference.save(PREFERENCE_KEY_SYSTEM_FLOATBAR_POSITION, pos);
    }
}
