/*
 * Stand-in for an ad SDK, which this build cannot have (a real one calls an ad server).
 * It only lets the app's code run; it shows no ads.
 */
package com.facebook.ads;

import android.content.Context;

/** With no ad server, an interstitial never loads, so it is never shown. */
public class InterstitialAd implements Ad
{
	public InterstitialAd(Context context, String placementId)
	{
	}

	public void loadAd()
	{
	}

	public void setAdListener(InterstitialAdListener listener)
	{
	}

	public void show()
	{
	}

	public void destroy()
	{
	}
}
