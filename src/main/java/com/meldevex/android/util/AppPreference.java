/*
 * Wraps one SharedPreferences file behind static read and save overloads for boolean, int, long
 * and String values. The file lives in a static field, so ensureInitializePreference must run
 * before any read or save; until then those calls hit a null reference. Calling it again with
 * another name sends every later call to that file.
 */
package com.meldevex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences file. ensureInitializePreference picks the file that the
 * following read and save calls use.
 */
public class AppPreference {
	private static SharedPreferences mPreference;

	public static void ensureInitializePreference(Context context, String name) {
		// MODE_PRIVATE limits access to the file to this app.
		mPreference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static boolean read(String key, boolean defValue) {
		// Reading a key that was stored with a different type makes SharedPreferences throw
		// ClassCastException.
		return mPreference.getBoolean(key, defValue);
	}

	public static int read(String key, int defValue) {
		return mPreference.getInt(key, defValue);
	}

	public static long read(String key, long defValue) {
		return mPreference.getLong(key, defValue);
	}

	public static String read(String key, String defValue) {
		return mPreference.getString(key, defValue);
	}

	/**
	 * Each save commits at once, so the value is on disk before the call returns.
	 */
	public static void save(String key, boolean value) {
		mPreference.edit().putBoolean(key, value).commit();
	}

	public static void save(String key, int value) {
		mPreference.edit().putInt(key, value).commit();
	}

	public static void save(String key, long value) {
		mPreference.edit().putLong(key, value).commit();
	}

	public static void save(String key, String value) {
		mPreference.edit().putString(key, value).commit();
	}
}
