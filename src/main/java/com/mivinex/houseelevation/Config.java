package com.mivinex.houseelevation;

import android.content.Context;
import android.content.SharedPreferences;

/** Local settings of the app, kept in SharedPreferences so that they last across starts. */
public class Config {
	/** Whether the image cache is trimmed when the last activity is closed. */
	public static final boolean CLEAR_CACHE = true;
	private SharedPreferences pref;

	public Config(Context context) {
		pref = context.getApplicationContext().getSharedPreferences("mivinex", Context.MODE_PRIVATE);
	}

	/** The value stored under key, or null when it was never set. */
	public String getLocal(String key) {
		return pref.getString(key, null);
	}

	public void setLocal(String key, String value) {
		pref.edit().putString(key, value).commit();
	}
}
