/* Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: it loads no ad. */
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never has a fill: each load tells its listener ERROR_CODE_NO_FILL. */
public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
