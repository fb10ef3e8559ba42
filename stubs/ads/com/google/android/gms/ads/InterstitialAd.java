// Stand-in for Google Mobile Ads, which no registry here serves: an interstitial that never loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

	private String adUnitId;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		Log.i("Ads", "interstitial " + adUnitId + " requested; the stand-in serves no ad");
	}

	public void setAdListener(AdListener listener) {
	}

	public boolean isLoaded() {
		// Always false; the real one turns true once loaded.
		return false;
	}

	public void show() {
	}
}
