// Stand-in for Google Mobile Ads, which no registry here serves: an empty banner that serves no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		// Only logs; the real AdView loads an ad.
		Log.i("Ads", "banner requested; the stand-in serves no ad");
	}
}
