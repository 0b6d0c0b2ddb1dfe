/*
 * Reads and writes single values in one private preferences file named after the app package;
 * unset keys read as 0 or as an empty string.
 */
package jp.co.dratenix.uclinic.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリ設定(SharedPreferences)の読み書き。未設定の値は 0 と "" で返す。
 */
public class PreferencesAccess {

	private static SharedPreferences getPref(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static int readInt(Context context, String key) {
		return getPref(context).getInt(key, 0);
	}

	public static String readStr(Context context, String key) {
		return getPref(context).getString(key, "");
	}

	public static void writeInt(Context context, String key, int value) {
		// commit writes to storage synchronously before returning, and its boolean result is
		// ignored here.
		getPref(context).edit().putInt(key, value).commit();
	}

	public static void writeStr(Context context, String key, String value) {
		getPref(context).edit().putString(key, value).commit();
	}
}
