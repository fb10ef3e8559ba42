// Stand-in for Google Mobile Ads, which no registry here serves: the stand-in serves no ad, so it calls no listener.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
