/*
 * Keeps one default SharedPreferences wrapper for the process and stores a token under the key
 * TOKEN. The static token field links the two methods: saveToken writes its current value, and
 * getToken reloads it from storage.
 */
package com.jalreto.bgbarcode;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App {

	private SharedPreferences prefs;
	private static App mAppSingletonInstance;
	public static String token;
	private static Context mContext;

	private App(Context context) {
		mContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static synchronized App getInstance(Context context) {
		if (mAppSingletonInstance == null) {
			mAppSingletonInstance = new App(context);
		}
		return mAppSingletonInstance;
	}
	
	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static synchronized App getInstance() {
		return mAppSingletonInstance;
	}

	// save token to shared preferences
	public void saveToken() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TOKEN", token);
		editor.commit();
	}

	public String getToken() {
		token = prefs.getString("TOKEN", null);
		return token;
	}
}
