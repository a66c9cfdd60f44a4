/* Stand-in for Google Analytics (play-services-analytics), whose served version clashes with firebase-messaging: it logs each hit. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String propertyId;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", propertyId + " " + screenName + " " + hit);
	}
}
