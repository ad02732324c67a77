/*
 * Launch screen that looks for a PC with ZeroConf and, if none is found, falls back to stored IP
 * addresses, then opens MainActivity once a connection is reported. onCreate starts ZeroConf, a
 * chronometer, a Timer and a multicast lock. Once camera permission has been recorded, onResume
 * starts the chronometer and schedules MSG_TIMER, which makes msgHandler call Start() for a
 * Bonjour connect. If 14 seconds pass without a connection, the tick listener calls Stop() and
 * then StartIP(). On MSG_CONNECTED msgHandler stores flags, opens MainActivity and tears
 * everything down through Stop(), and onDestroy releases what onCreate acquired.
 */
package com.tallelio.webcam;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.ads.InterstitialAd;
import com.tallelio.comm.CommHandler;
import com.tallelio.comm.ZeroConf;
import com.tallelio.webcam.lib.MyTimerTask;

import java.util.Timer;

public class LaunchActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
    /**
     * These are the msg.what codes that msgHandler switches on; MSG_TIMER is posted by the
     * MyTimerTask instances scheduled in this class.
     */
    public static final int MSG_CONNECTED = 1; 
    public static final int MSG_DISCONNECTED = 2; 
    public static final int MSG_DATA_RECEIVED = 3; 
    public static final int MSG_KEEPALIVE_REQ = 4; 
    public static final int MSG_TIMER = 5; 
    
    
    
	/**
	 * Start and StartIP each replace this static handler, and Stop disconnects it and sets it to
	 * null.
	 */
	public static CommHandler commHandler = null;
	private Timer timer = null;
    /**
     * While this is true, MSG_DISCONNECTED schedules another Bonjour attempt; it is cleared before
     * the IP fallback and after a connection.
     */
    private boolean reconnect = true;
    /**
     * The Wi-Fi address packed into an int by WifiInfo; 0 means Wi-Fi has no address, which only
     * triggers a toast.
     */
    private int wifiIpAddress = 0;  
	private String lastIpAddress = null;
	private String userIpAddress = null;
	private WifiManager.MulticastLock lock = null;
	private boolean goodConnection = false;
	private long timeConnected;

	/**
	 * MSG_TIMER calls Start only in CONNECT, and Stop resets this to UNINITIALIZED, so any timer
	 * task still pending after a Stop does nothing.
	 */
	private State state = State.UNINITIALIZED;
	
	private ImageButton mirrorButton;
	public static int mirror;
	private static final int RECORD_REQUEST_CODE = 101;
	public static int startstreaming = 0;
	private static final int REQUEST_CAMERA = 200;
	
	
	 private static String TAG = "PermissionDemo";
	  SharedPreferences sharedPref;
	  int permissionsaccepted = 0;
	  int IPaddressworked = 0;
	 

	public static Context context;
	
	private enum State {UNINITIALIZED, CALIBRATE, CONNECT, RECORD};

	public boolean ProVersion()
	{
		return false;
	}
	
	
	 private InterstitialAd interstitialAd;
		
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
		
	    	// Window features must be requested before any content is set, so this call comes
	    	// ahead of setContentView.
	    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
	    	getSupportActionBar().hide(); 
	        super.onCreate(savedInstanceState);
	        
		
	        setContentView(R.layout.activity_launch); 

		 // sharedPref is private to this activity and holds FirstConnection and
		 // permissionsaccepted, while prefs is the app-wide default store for the IP address keys
		 // and ipadressworked.
		 sharedPref = getPreferences(Context.MODE_PRIVATE);
	     prefs = PreferenceManager.getDefaultSharedPreferences(this); 


	        int firstconnection = sharedPref.getInt("FirstConnection", 0);


	    	 // Start zeroconf 
	        
	        zeroConf = new ZeroConf();
	        zeroConf.Start();
	  	  
	        
	    	 
	  	  ConnectionChrono = findViewById(R.id.chronometer1);

	      // After 14 seconds without a zeroconf connection, fall back to connecting by IP address
	      ConnectionChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener(){

	         @Override
	           public void onChronometerTick(Chronometer chronometer) {
	           // This counts whole seconds since the base, modulo 60; a base set 14000 ms ago
	           // gives 14, and so would 74000 ms.
	           int seconds = (int) ((SystemClock.elapsedRealtime() - ConnectionChrono.getBase()) / 1000 % 60);

	     
	           if(seconds == 14)
	                 {
	        	 
	        	  // zeroconfworks becomes 1 only in MSG_CONNECTED, so this branch just resets the
	        	  // chronometer.
	        	  if(zeroconfworks == 1)
	        	 {
	        		  
	        		  ConnectionChrono.stop();
	        		  ConnectionChrono.setBase(SystemClock.elapsedRealtime());
	        	  }	 
	        		  else
	        		  {
	        			 	
	        			  ConnectionChrono.stop();
		        		  ConnectionChrono.setBase(SystemClock.elapsedRealtime());
		        		  // With reconnect false, a later MSG_DISCONNECTED does not schedule
		        		  // another Bonjour Start over the IP attempt.
		        		  reconnect = false;
		              Stop();
		              StartIP();
	        		  }  
	                 }
	       }   
	       }); 
	           
	        
	        
	       		// finish() does not return from onCreate, so the setup below still runs before the
	       		// activity closes.
	       		if(firstconnection ==1)
	       			{

				Intent i1 = new Intent(this, MainActivity.class);
				startActivity(i1);
				finish();
	       			}

			
	       		// The user's answer arrives in onRequestPermissionsResult under REQUEST_CAMERA.
	       		if (ContextCompat.checkSelfPermission(this,
			      Manifest.permission.CAMERA)
			    != PackageManager.PERMISSION_GRANTED) {
			    ActivityCompat.requestPermissions(this,
			      new String[]{Manifest.permission.CAMERA},
			      REQUEST_CAMERA);
			  }
	       		
			
	        timer = new Timer();
	        
	        // This local variable shadows the field but points at the same default store, so
	        // onDestroy unregisters the same listener through the field.
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        prefs.registerOnSharedPreferenceChangeListener(this);	
        	lastIpAddress = prefs.getString("lastIpAddress", "");
        	// A user-entered address takes precedence; otherwise the last stored address is used,
        	// or "" when neither has been saved.
        	userIpAddress = prefs.getString("user_ip_address", lastIpAddress);

        	WifiManager wifi = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
    		// A multicast lock lets the Wi-Fi interface receive the multicast packets that
    		// ZeroConf discovery relies on; onDestroy releases it only if it is still held.
    		lock = wifi.createMulticastLock("EpocCamLock");
    		lock.setReferenceCounted(true);
    		lock.acquire();
   } 
	 

	    

    /**
     * This is the IP fallback. It tries the user address, then the last address, then the local
     * Wi-Fi address, and marks IPaddressworked so MSG_CONNECTED can record that this path was
     * used.
     */
    private void StartIP() {
	WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInfo = wifi.getConnectionInfo();
  	wifiIpAddress = wifiInfo.getIpAddress();
		
	if(wifiIpAddress == 0)
		Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
	
			commHandler = new CommHandler(this, msgHandler);
			IPaddressworked = 1;

			commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);
}
	    
	    
	    ZeroConf zeroConf = null;
	    
		SharedPreferences prefs;
		int zeroconfworks = 0;

	    

	    @Override
        public void onPause(){
	    	super.onPause();
	    	  // Resetting the base means the 14-second window starts again from zero when onResume
	    	  // restarts the chronometer.
	    	  ConnectionChrono.stop();
	            ConnectionChrono.setBase(SystemClock.elapsedRealtime());

	    }

	    @Override
        public void onDestroy(){
	    	// Ends what onCreate started, also when it finished at once or no PC connected.
	    	zeroConf.Stop();
	    	timer.cancel();
	    	timer = null;
	    	prefs.unregisterOnSharedPreferenceChangeListener(this);
	    	if (lock.isHeld())
	    		lock.release();
	    	super.onDestroy();
	    }

	    @Override
        public void onResume(){
	    	super.onResume();
	    	if(sharedPref.getInt("permissionsaccepted", 0) == 1)
 	        {
	    		ConnectionChrono.start();
	    		if(timer != null) {
					// The MyTimerTask posts MSG_TIMER after 100 ms; the state moves to CONNECT
					// only from UNINITIALIZED.
					if (state == State.UNINITIALIZED)
										       state = State.CONNECT;
									       	timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);

					}

	        } 
	    }
	    
	    @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
	    {
	    	
	    }

	    
	    @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
    int[] grantResults) {

   // An empty grantResults array is ignored.
   if (requestCode == REQUEST_CAMERA && grantResults.length > 0) {

    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) 
    {
        // The persisted flag is what onResume checks before it starts connecting.
        permissionsaccepted = 1;
		  SharedPreferences.Editor editor = sharedPref.edit(); 
		  editor.putInt("permissionsaccepted", 1);
		  editor.commit();
    } 
    
    else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {

          // Should we show an explanation?
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.CAMERA)) {

           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setMessage("This permission is important to access the camera.")
             .setTitle("Important permission required");

           builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
             ActivityCompat.requestPermissions(LaunchActivity.this,
                  new String[]{Manifest.permission.CAMERA},
                  REQUEST_CAMERA);
            }
           });
           builder.create().show();

          }
         }
   	} 
    }

	    /*****************************************************************
	     * Handler for msgs from the network components
	     */
	    public final Handler msgHandler = new Handler()
	    {
	        public void handleMessage(Message msg)
	        {
	        	// Any exception thrown while handling a message is caught and discarded.
	        	try{
	        		
	            switch(msg.what)
	            {
	            case MSG_CONNECTED: 
	            	  {
	            		Log.d("xyz", "CONNECTED");
	            		SharedPreferences.Editor editor = sharedPref.edit(); 

	            		editor.putInt("FirstConnection", 1);
	            		editor.commit();
	            		
	            		editor = prefs.edit();
	            		zeroconfworks = 1;
	            		
	            		// ipadressworked is written to the default store only when StartIP ran
	            		// before this connect.
	            		if(IPaddressworked ==1)
	            			{	 editor.putInt("ipadressworked",1);
	            				  editor.commit();
	            			}
	            		
	            		 // finish() does not return, so the toast, the timestamp and Stop() below
	            		 // still run.
	            		 Intent i1 = new Intent(LaunchActivity.this, MainActivity.class);
						 startActivity(i1);
	            		finish();
	            		
	            		
	            		Toast.makeText(getApplicationContext(), "Connected", Toast.LENGTH_LONG).show();
	            		timeConnected = System.currentTimeMillis();
	            		reconnect = false;
	            		Stop();
	                	
	                	break;
	            	  }
	            case MSG_DISCONNECTED:
	                  {
	                	Log.d("xyz", "DISCONNECTED");

	                	Stop();	                	
	                	// The timer is null after onDestroy, so no retry is scheduled once the
	                	// activity is gone.
	                	if(reconnect == true && timer != null)
	                		{
	                		state = State.CONNECT;
	                		timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
	                		}
	                
	                	// 2*60*1000 is 120000 ms; if no connection was ever timestamped,
	                	// timeConnected is still 0, so the difference exceeds this limit.
	                	if(System.currentTimeMillis() - timeConnected > 2*60*1000)
	                    	{	    	
	                    		goodConnection = true;
	                    	}
	                	
	                	break;
	                  }
	            case MSG_DATA_RECEIVED: 
	              // Each queued entry is removed and discarded until the queue is empty or the
	              // handler has been cleared.
	              while(commHandler != null && commHandler.recvQueue.size() > 0)
	              {
	            	  commHandler.recvQueue.remove(0);
	              }
	              break;

	            case MSG_KEEPALIVE_REQ:
	                  {
	                	Log.d("xyz", "MSG_KEEPALIVE_TIMEOUT");
	                	break;
	                  }

	            case MSG_TIMER: {
	            	if (state == State.CONNECT)
	            		{
	            		Start();
	            		}
	            	break;
	            }
	            }
	            
	        	}catch(Exception ex){}
	        }
	    };	
	    
	 	private void Start()
	 	{	 
	     	WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    		WifiInfo wifiInfo = wifi.getConnectionInfo();
      		wifiIpAddress = wifiInfo.getIpAddress();
		
    		if(wifiIpAddress == 0)
	    	Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
    	

			commHandler = new CommHandler(this, msgHandler);
			
			commHandler.connectToBonjour();
	 	}

	    
	    private void Stop()
	    {
	        Log.d("xyz", "Stop()");
	        
	        // The good-connection mark is set only while the link is CONNECTED and has lasted more
	        // than two minutes.
	        if(commHandler != null && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED)
	        	if(System.currentTimeMillis() - timeConnected > 2*60*1000)
            	{	    	
            		goodConnection = true;
            	}

	        state = State.UNINITIALIZED;
            
            zeroConf.Stop();
			
	        if(commHandler != null)
	        {
					
				// The queue is cleared before disconnecting, and the field is then set to null so
				// later messages find no handler.
				commHandler.clearQ();
	            commHandler.disconnect();
	            commHandler = null;
	            
	        }
	    }

	    /**
	     * This is assigned in onCreate; onPause, onResume and the tick listener all depend on it
	     * being set.
	     */
	    Chronometer ConnectionChrono;

}
