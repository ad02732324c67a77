/*
 * Stand-in for an ad SDK, which this build cannot have (a real one calls an ad server).
 * It only lets the app's code run; it shows no ads.
 */
package com.facebook.ads;

public class AdSize
{
	public static final AdSize BANNER_320_50 = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
