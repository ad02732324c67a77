/*
 * Stand-in for an ad SDK, which this build cannot have (a real one calls an ad server).
 * It only lets the app's code run; it shows no ads.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/** A banner's place: a plain grey box of the banner's size, marked "Ad". */
public class AdView extends TextView implements Ad
{
	public AdView(Context context, String placementId, AdSize adSize)
	{
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		setLayoutParams(new ViewGroup.LayoutParams((int) (adSize.width * density), (int) (adSize.height * density)));
		setBackgroundColor(Color.LTGRAY);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}

	public void loadAd()
	{
	}

	public void destroy()
	{
	}
}
