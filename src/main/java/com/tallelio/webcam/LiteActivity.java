/*
 * Ad-supported subclass of MainActivity. It places a banner ad in adViewContainer, builds an
 * interstitial on each showad call, and adds a menu entry that opens a store page. The Timer made
 * in onCreate is used until msgHandler gets LITE_TIMER: DataReceived schedules a MyTimerTask 2000
 * ms out, and the handler then cancels and drops the timer, after which DataReceived schedules
 * nothing. onDestroy releases the timer and both ads.
 */
package com.tallelio.webcam;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tallelio.comm.L;
import com.tallelio.webcam.lib.MyTimerTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class LiteActivity extends MainActivity
{
    private static final String TAG = "Tallelio";
    
    static{
        // Loads the EpocCam native library once, when the class is initialized, before any
        // instance is created.
        System.loadLibrary("EpocCam");
    }


	private static final int LITE_TIMER=5;
	private Timer timer=null;

	@Override
	protected void DataReceived()
	{
		if (timer != null)
		{
			// Each call made while the timer exists queues one more task, and each task gets
			// msgHandler and LITE_TIMER.
			timer.schedule(new MyTimerTask(msgHandler, LITE_TIMER), 2000);//2 sec
		}
	}
	
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LITE_TIMER:
		        // The null check means a second LITE_TIMER message, or one that arrives after
		        // onDestroy, does nothing.
		        if (timer != null)
		        {
					timer.cancel();
		        	timer.purge();
		        	timer = null;
		        }			
				break;
			}
		}
	};

	protected void FlurryAgent_onEvent (String event, String para)
	{
		Map<String,String> events = new HashMap<String,String>();
		events.put("para", para);
		
	}
	
	protected void FlurryAgent_onError (String str)
	{
		String phone = Build.MODEL+" : "+Build.VERSION.RELEASE;


	}
	

	
	
	private AdView adView;
	private InterstitialAd interstitialAd;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		// The timer is made after super.onCreate, so any DataReceived call during super.onCreate
		// finds it null and schedules nothing.
		timer = new Timer();
		// findViewById returns null if the current layout has no adViewContainer, and addView
		// would then throw.
		RelativeLayout adViewContainer = findViewById(R.id.adViewContainer);

		adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);
		adViewContainer.addView(adView);
		adView.loadAd();
		    	
    }
    
	@Override
	public void showad() {
		// Each call builds a new interstitial and shows it as soon as it loads. Load errors are
		// ignored. The one built before is destroyed first.
		if (interstitialAd != null)
			interstitialAd.destroy();
		interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
		interstitialAd.loadAd();
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onError(Ad ad, AdError error) {

			}

			@Override
			public void onAdLoaded(Ad ad) {
				// Shows whatever interstitialAd holds when the callback runs; a later showad call
				// replaces that field.
				interstitialAd.show();
			}

			@Override
			public void onInterstitialDisplayed(Ad ad) {
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
			}
		});
	}

    
	@Override
	public void onDestroy()
	{
        L.i(TAG, "onDestroy()");
		super.onDestroy();
		// Nulling the timer here also stops later DataReceived calls from scheduling on a
		// cancelled Timer.
		if (timer != null)
        {
        	timer.cancel();
        	timer.purge();
        	timer = null;
        }
		if(adView != null)
			adView.destroy();
		if(interstitialAd != null)
			interstitialAd.destroy();
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
        // Item id 4 matches the first case in onOptionsItemSelected. Returning true lets the menu
        // be shown.
        menu.add(0, 4, 0, "EpocCam Pro").setIcon(android.R.drawable.btn_star_big_on);
        
        return true;
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean reval=true;
        // Ids 4, 5 and 6 each open a store page through ACTION_VIEW. Any other id goes to
        // MainActivity, and its result is returned.
        switch (item.getItemId()) {
        case 4:
            intent = new Intent(android.content.Intent.ACTION_VIEW); 
            intent.setData(Uri.parse("market://details?id=com.tallelio.webcampro")); 
            startActivity(intent);
            break;
        case 5:
            intent = new Intent(android.content.Intent.ACTION_VIEW); 
            intent.setData(Uri.parse("market://details?id=com.tallelio.barcode.trial")); 
            startActivity(intent);
            break;
        case 6:
            intent = new Intent(android.content.Intent.ACTION_VIEW); 
            intent.setData(Uri.parse("market://details?id=com.tallelio.remotedesktop")); 
            startActivity(intent);
            break;
        default:
        	reval= super.onOptionsItemSelected(item);
        	break;
        }
       
        return reval;
    }

}
