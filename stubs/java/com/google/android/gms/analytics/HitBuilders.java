/* Stand-in for Google Analytics (play-services-analytics), whose served version clashes with firebase-messaging: it logs each hit. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("t", "screenview");
			return hit;
		}
	}
}
