/*
 * Streams the back camera's preview over the network. Each preview frame lands in an external GL
 * texture, and onFrameAvailable draws it to the on-screen SurfaceView and, while mIsRecording is
 * set, to a video encoder's input surface. Networking goes through a static CommHandler that Start
 * creates and Stop tears down; it connects through Bonjour first and, if ConnectionChrono reaches
 * 14 seconds without a connection, by stored IP address. Connection events arrive as messages on
 * msgHandler, which sends a keep-alive describing the camera resolution, schedules reconnection on
 * disconnect, and sets startstreaming when the peer sends the start-streaming id. A repeating
 * timer1 task polls that flag on the main thread and switches recording on, while lifecycle
 * callbacks open and release the camera, GL objects, discovery and ads.
 */
package com.tallelio.webcam;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tallelio.comm.CommHandler;
import com.tallelio.comm.L;
import com.tallelio.comm.ZeroConf;
import com.tallelio.webcam.lib.MyTimerTask;
import com.tallelio.webcam.gles.EglCore;
import com.tallelio.webcam.gles.FullFrameRect;
import com.tallelio.webcam.gles.Texture2dProgram;
import com.tallelio.webcam.gles.WindowSurface;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the SurfaceView holder callback that builds the camera and GL pipeline, as the
 * preference listener registered in onCreate, and as the camera texture's frame listener.
 */
public class MainActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, SharedPreferences.OnSharedPreferenceChangeListener,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * Static, so it is shared across instances; Stop sets it to null, so the message handlers and
     * SendKeepAliveMsg test for null before using it.
     */
    public static CommHandler commHandler = null;
    /**
     * msgHandler switches on these values; MSG_TIMER is also handed to MyTimerTask together with
     * the handler, in onCreate and on disconnect.
     */
    public static final int MSG_CONNECTED = 1;// update the connection status
    public static final int MSG_DISCONNECTED = 2;// disconnected
    public static final int MSG_DATA_RECEIVED = 3;// data received
    public static final int MSG_KEEPALIVE_REQ = 4;// keep alive request
    public static final int MSG_TIMER = 5;
    /**
     * 1 while connected or on the first attempt; MSG_DISCONNECTED sets 2 so the next MSG_CONNECTED
     * knows to dismiss the lost-connection dialog pdialog1 and set it back to 1.
     */
    int connection = 1;
    /**
     * The camera preview size, the encoder size, the encode viewport and the resolution advertised
     * in the keep-alive message all come from these two values.
     */
    int camwidth = 640, camheight = 480;
    int cameravalue = 1;
    public static int mirror;
    public static ParcelFileDescriptor[] mParcelFileDescriptors;
    int permissionsaccepted = 0;
    private ImageButton mirrorButton;
    private Button changecamera;
    Chronometer myChronometer, ConnectionChrono;
    private Button mRecordButton;
    private boolean mIsRecording = false;
    public static Context context;
    private static final int RECORD_REQUEST_CODE = 101;
    Timer timer1;
    TimerTask timerTask;
    final Handler handler = new Handler();
    ProgressDialog pdialog, pdialog1;
    boolean showonce = false;
    boolean showoncedialog = false;
    /**
     * 0 means connect through Bonjour and 1 through the stored IP addresses; it is loaded from
     * preferences in onCreate and set to 1 by the 14-second fallback.
     */
    int ipaddressworked = 0;
    /**
     * Set to 1 by msgHandler when the start-streaming message arrives and back to 0 on disconnect;
     * the timer1 task polls it.
     */
    public static int startstreaming = 0;
    private static String TAG = "PermissionDemo";
    SurfaceView sv, sv1;
    private InterstitialAd interstitialAd;


    //AdView
    private AdView adView;

    /**
     * Only CONNECT lets a MSG_TIMER message call Start; Stop resets the value to UNINITIALIZED, so
     * a timer that fires after teardown does nothing.
     */
    private enum State {
        UNINITIALIZED, CALIBRATE, CONNECT, RECORD
    }

    /**
     * Read only by the MSG_DISCONNECTED case, which schedules no reconnect while it is false;
     * onStop and exitApp clear it and onStart sets it.
     */
    private boolean reconnect = true;
    private int wifiIpAddress = 0;
    /**
     * Peer address from the last Wi-Fi connection; onDestroy saves it and onCreate reloads it,
     * where it also becomes the default for userIpAddress.
     */
    private String lastIpAddress = null;
    private String userIpAddress = null;
    private ZeroConf zeroConf = null;
    /**
     * Schedules the one-shot connection attempts. onDestroy cancels and nulls it, and
     * MSG_DISCONNECTED tests for null because a cancelled Timer throws IllegalStateException when
     * asked to schedule.
     */
    private Timer timer = null;// timer
    private State state = State.UNINITIALIZED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so the title and fullscreen
        // settings come ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());
        pdialog = new ProgressDialog(MainActivity.this);
        pdialog1 = new ProgressDialog(MainActivity.this);
        pdialog.setTitle("EpocCam");
        pdialog.setMessage("Connecting.....");
        // Not cancelable, so it stays up until the timer1 task sees startstreaming or onPause
        // dismisses it.
        pdialog.show();
        pdialog.setCancelable(false);
        pdialog.setCanceledOnTouchOutside(false);
        mRecordButton = findViewById(R.id.btn_record);
        timer = new Timer();
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // Wi-Fi drops incoming multicast packets unless a multicast lock is held, and Bonjour
        // discovery relies on them. Being reference counted, each acquire needs its own release;
        // onDestroy releases once.
        lock = wm.createMulticastLock("EpocCamLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        RelativeLayout adViewContainer = findViewById(R.id.adViewContainer);
        adView = new AdView(this, "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_320_50);

        adViewContainer.addView(adView);
        adView.loadAd();

        myChronometer = findViewById(R.id.chronometer);
        ConnectionChrono = findViewById(R.id.chronometer1);

        myChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {

            public void onChronometerTick(Chronometer chronometer)
            {
                // Elapsed time since the chronometer base, split into whole hours and minutes
                // within the hour; for 150000 ms, h is 0 and m is 2.
                long time = SystemClock.elapsedRealtime() - myChronometer.getBase();
                int h   = (int)(time /3600000);
                int m = (int)(time - h*3600000)/60000;

                // The chronometer ticks about once a second, so m stays 2 for about sixty ticks;
                // showoncedialog limits the prompt to the first of them.
                if(m == 2 && !showoncedialog){
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Like the free version ?")
                            .setMessage("Upgrade to EpocCam Pro and enjoy ad-free HD quality video and audio. Buy pro version today! ")
                            .setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Answers.getInstance().logCustom(new CustomEvent("Clicked on buying Epocam Pro banner"));
                                    try
                                    {
                                        // The market URI needs a store app to handle it; when none
                                        // does, ActivityNotFoundException sends the user to the
                                        // web page instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=" + "com.tallelio.webcampro")));
                                    }
                                    catch (ActivityNotFoundException anfe)
                                    {
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id="
                                                        + "com.tallelio.webcampro")));
                                    }

                                    }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    showoncedialog =true;
                }



                // Stopping the chronometer ends its ticks, so the rating dialog appears once per
                // run; onPause resets the base and onResume starts it again.
                if(m==5){
                    RateItDialogOnClick.show(MainActivity.this, getFragmentManager());
                    myChronometer.stop();
                }

            }

        });

        ConnectionChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {

            public void onChronometerTick(Chronometer chronometer)
            {
                long time = SystemClock.elapsedRealtime() - ConnectionChrono.getBase();
                // Seconds within the current minute. The chronometer is stopped on the first
                // match, so only the 14-second mark acts, and MSG_CONNECTED stops it earlier on
                // the Bonjour path.
                int s= (int)(time/1000) % 60 ;

                 // fall back to the IP address connection if nothing connected via ZeroConf
                 if(s==14 && ipaddressworked ==0)
                 {
                     ConnectionChrono.stop();
                     ConnectionChrono.setBase(SystemClock.elapsedRealtime());
                     // reconnect is cleared before Stop() so the disconnect does not schedule a
                     // ZeroConf reconnect. Start() is then called directly on the IP address path,
                     // and a later drop of that link reconnects on it.
                     reconnect =  false;
                      Stop();
                     reconnect = true;
                     ipaddressworked =1;
                     Start();
                     Answers.getInstance().logCustom(new CustomEvent("6.0: IP Address way (Second Try)"));

                }

            }

        });
        // Setup preferences
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Load the "last connected address" from preferences
        lastIpAddress = prefs.getString("lastIpAddress", "");
        // With no user setting, the IP path uses the last connected address.
        userIpAddress = prefs.getString("user_ip_address", lastIpAddress);
        ipaddressworked = prefs.getInt("ipadressworked", 0);

        // Start everything
        if (timer != null) {
            // The first connection attempt runs 100 ms later through msgHandler's MSG_TIMER case,
            // which calls Start while state is CONNECT.
            if (state == State.UNINITIALIZED)
                state = State.CONNECT;
            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        L.i(TAG, "onStart()");

        // start bonjour
        zeroConf = new ZeroConf();
        // Discovery is started here and stopped in onStop, so it runs only while the activity is
        // started.
        zeroConf
                .Start();

        reconnect = true;
    }

    public void showad(){
        // Any previous interstitial is destroyed before a new one replaces it; the listener shows
        // the ad as soon as it loads.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
        });
    }

    @Override
    public void onDestroy() {
        L.i("xyz", "onDestroy()");

        // stop everything
        timer.cancel();
        // purge drops the cancelled tasks from the queue, and the null tells MSG_DISCONNECTED not
        // to schedule on this timer.
        timer.purge();
        timer = null;

        releaseCamera();
        stoptimertask(null);
        // The GL objects exist only after surfaceCreated has run. The EGL core is released last,
        // after the texture, both window surfaces and the encoder that depend on it.
        if (mEGLCore != null) {
            mCameraTexture.release();
            mDisplaySurface.release();
            mEncoderSurface.release();
            mEncoder.release();
            mEGLCore.release();
        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastIpAddress", lastIpAddress);
        editor.putString("releaseVersion", Build.VERSION.RELEASE);

        // commit writes synchronously, so the address is stored before the activity is torn down.
        editor.commit();
        // Released only while still held, matching the single acquire in onCreate.
        if (lock.isHeld()) {
            lock.release();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }



        super.onDestroy();
    }

    /**
     * Keeps one timer1 at a time by cancelling the previous one before scheduling a task at 5 s
     * and then every 10 s; onResume and MSG_DISCONNECTED call it.
     */
    public void startTimer()
    {
        //set a new Timer, after stopping the one before
        stoptimertask(null);
        timer1 = new Timer();
        //initialize the TimerTask's job
        initializeTimerTask();
        //schedule the timer, after the first 5000ms the TimerTask will run every 10000ms
        timer1.schedule(timerTask, 5000, 10000);
    }

    public void stoptimertask(View v)
    {
        //stop the timer, if it's not already null
        if (timer1 != null)
        {
            timer1.cancel();
            timer1 = null;
        }
    }

    public void initializeTimerTask()
    {
       // The task runs on the Timer thread and posts its work to handler, which is created on the
       // main thread with the activity, so dialog and button changes happen on the UI thread.
       timerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Until the start-streaming message arrives the task just repeats. Once it
                        // has, recording flips and timer1 is cancelled, so each startTimer call
                        // toggles at most once.
                        if(startstreaming ==1 )
                        {
                            pdialog.dismiss();
                            if(!mIsRecording)
                            {
                                mIsRecording = true;
                                mRecordButton.setText("Stop record");
                            } else if (mIsRecording)
                            {
                                mIsRecording = false;
                                if (mEncoder != null)
                                {
                                    mEncoder.drainEncoder(true);
                                }
                                mEncoder.pause();
                                mRecordButton.setText("Start record");
                            }

                            timer1.cancel();
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared first, so a disconnect handled after Stop schedules no reconnect; onStart sets
        // it again.
        reconnect = false;

        releaseCamera();
        // stop zeroconf
        zeroConf.Stop();

        // stop everything
        Stop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Adding this activity as callback lets surfaceCreated open the camera and build the GL
        // pipeline for the surface.
        SurfaceView sv = findViewById(R.id.surface_view);
        SurfaceHolder sh = sv.getHolder();
        sh.addCallback(this);
        startTimer();
        // ConnectionChrono drives the 14-second fallback and myChronometer the upgrade and rating
        // prompts; onPause stops both and resets their bases to now.
        ConnectionChrono.start();
        myChronometer.start();

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        releaseCamera();
        // exitApp finishes the activity, so leaving the foreground ends the session rather than
        // suspending it.
        exitApp();
        pdialog.dismiss();
        pdialog1.dismiss();
        myChronometer.stop();
        myChronometer.setBase(SystemClock.elapsedRealtime());
        ConnectionChrono.stop();
        ConnectionChrono.setBase(SystemClock.elapsedRealtime());
    }

    public boolean ProVersion()
    {
        return false;
    }

    protected void DataReceived()
    {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera failure is reported but does not stop GL setup; mCamera then stays null and no
        // preview texture is attached.
        try {
            openCamera(camwidth, camheight);
        } catch (Exception e)
        {
            Crashlytics.log("Failed to connect to camera");
            Answers.getInstance().logCustom(new CustomEvent("Failed to Open Camera"));
            Toast.makeText(getApplicationContext(), "Failed to Open Camera.Please close other apps which might have camera open", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        mRenderAsyncTask = new RenderAsyncTask();
        mEncodeAsyncTask = new EncodeAsyncTask();
        mEGLCore = new EglCore(null, EglCore.FLAG_RECORDABLE);

        mDisplaySurface = new WindowSurface(mEGLCore, holder.getSurface(), false);
        // GL calls need a current context, so the display surface is made current before the
        // texture object is created.
        mDisplaySurface.makeCurrent();

        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

        mTextureID = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureID);
        // Each new camera frame now triggers onFrameAvailable on this activity.
        mCameraTexture.setOnFrameAvailableListener(this);
        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(mCameraTexture);
            }
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
        }

        // The encoder matches the preview size, so EncodeAsyncTask's viewport of camwidth by
        // camheight fills it.
        mEncoder = new Encoder(camwidth, camheight, 1500000, 30);
        mEncoderSurface = new WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    private RenderAsyncTask mRenderAsyncTask;
    private EncodeAsyncTask mEncodeAsyncTask;
    private EglCore mEGLCore;
    private WindowSurface mDisplaySurface;
    private FullFrameRect mFullFrameBlit;
    private int mTextureID;
    private SurfaceTexture mCameraTexture;
    private final float[] mTmpMatrix = new float[16];
    private Encoder mEncoder;
    private WindowSurface mEncoderSurface;
    private Camera mCamera;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // updateTexImage latches the newest camera frame into mTextureID, and its transform goes
        // into mTmpMatrix, which both draws share.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        SurfaceView sv = findViewById(R.id.surface_view);
        int viewWidth = sv.getWidth();
        int viewHeight = sv.getHeight();

        // doInBackground is called directly, not through execute, so both draws run synchronously
        // in this callback, the display first and then the encoder.
        mRenderAsyncTask.doInBackground(viewWidth, viewHeight);

        mEncodeAsyncTask.doInBackground(viewWidth, viewHeight);
    }

    private void openCamera(int width, int height) {
        // Returns early when a camera is already open, so repeated surfaceCreated calls keep the
        // one instance; releaseCamera nulls it so it can be opened again.
        if (mCamera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();

        // Find the back-facing camera.
        int numCameras = Camera.getNumberOfCameras();
        // The first back-facing camera is used; with none, the RuntimeException below reaches the
        // catch in surfaceCreated.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                mCamera = Camera.open(i);
                break;
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("No back-facing camera");
        }

        Camera.Parameters parms = mCamera.getParameters();

        // setParameters throws if the camera rejects these values, and surfaceCreated catches that
        // too.
        parms.setPreviewSize(width, height);
        parms.setPreviewFrameRate(30);
        mCamera.setDisplayOrientation(0);

        mCamera.setParameters(parms);
        mCamera.startPreview();
    }

    private void releaseCamera() {
        // Does nothing when no camera is open, so onPause, onStop and onDestroy can each call it
        // in turn.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Writes num little-endian, so 0x00020005 at idx becomes the bytes 05 00 02 00; idx through
     * idx+3 must lie inside buffer.
     */
    void SetIntToBuf(int num, byte[] buffer, int idx)
    {
        buffer[idx+0] = (byte)(num      & 0xff);
        buffer[idx+1] = (byte)(num>> 8  & 0xff);
        buffer[idx+2] = (byte)(num>> 16 & 0xff);
        buffer[idx+3] = (byte)(num>> 24 & 0xff);
    }

    /**
     * Reassembles four little-endian bytes; masking each with 0xff stops sign extension, so the
     * bytes 05 00 02 00 give 0x00020005.
     */
    int GetIntFromBuf(byte[] buffer, int idx)
    {
        return (
                  ((buffer[idx+3] & 0xff) << 24) |
                  ((buffer[idx+2] & 0xff) << 16) |
                  ((buffer[idx+1] & 0xff) << 8) |
                  ((buffer[idx+0] & 0xff))
        );
    }

    private void SendKeepAliveMsg()
    {
        if (commHandler != null)
        {
            // A null buffer is taken to mean the link is gone, and the activity exits.
            CommHandler.DataBuffer dbuf = commHandler.GetBuffer(352);
            if (dbuf == null)
            {
                Log.d("xyz", "Disconnected");
                exitApp();
                return;
            }

            byte[] buff = dbuf.data;
            dbuf.size = 352;
            // Zeroing first leaves every field not written below at 0.
            for (int i = 0; i < 352; i++)
                buff[i] = 0;

            // session preamble
            SetIntToBuf(0xdeadc0de, buff, 0);
            SetIntToBuf(0xdeadc0de, buff, 4);
            // keep alive message
            SetIntToBuf(0x00020005, buff, 8);
            // 336 is the 352-byte message less the 16 header bytes at offsets 0 to 15.
            SetIntToBuf(336, buff, 12);
            SetIntToBuf(700, buff, 16);

            buff[27] = (1);
            if (ProVersion())
            {
            }

            SetIntToBuf(2, buff, 28);  // 2 resolutions

            // Each entry is 8 bytes starting at offset 32: a packed resolution, then a zero int.
            // The two entries fill offsets 32 to 47 and are identical.
            for (int x = 0; x < 2; x++)
            {
                // Width takes the low 12 bits and height the next 12, below the 0x1000000 bit;
                // 640x480 packs to 0x11E0280, and a value above 4095 would spill into the
                // neighbouring field.
                int res = 0x1000000 | (camheight << 12) | camwidth;
                SetIntToBuf(res, buff, 32 + x * 8);
                SetIntToBuf(0, buff, 32 + x * 8 + 4);
            }

            buff[312] = (1);

            // Send it
            commHandler.sendQ(dbuf);
        }
    }

    /**
     * Clearing reconnect before Stop keeps a following disconnect message from scheduling a new
     * attempt; then the activity finishes.
     */
    private void exitApp() {
        Log.d("xyz", "exitApp()");

        reconnect = false;
        Stop();
        finish();
    }

    /**
     * Each call builds a fresh CommHandler that replaces the static one; callers here run Stop
     * before it.
     */
    private void Start() {
        // Get the current wifi address and check if we're on a valid network
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        wifiIpAddress = wifiInfo.getIpAddress();
        // A 0 address means no Wi-Fi address; the user is told, but the connection attempt still
        // goes ahead.
        if (wifiIpAddress == 0) {
            Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
        }

        // Create the comm handler
        commHandler = new CommHandler(this, msgHandler);

        // Connect to streamer
       if (ipaddressworked == 1)
        {
            Answers.getInstance().logCustom(new CustomEvent("6.0: IP address way"));
            commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);
        }
        else
       {
           commHandler.connectToBonjour();
           Answers.getInstance().logCustom(new CustomEvent("6.0: ZeroConf way"));

      }

    }

    private void Stop()
    {
        Log.d("xyz", "Stop()");

        // Measured from timeConnected, which MSG_CONNECTED sets.
        if (commHandler != null && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED)
        {
           if ((System.currentTimeMillis() - timeConnected) > 120000) // good connection minimum of 2 mins
            {
                goodConnection = true;
            }
        }

        // Resetting state makes a MSG_TIMER that is still pending skip Start.
        state = State.UNINITIALIZED;

        if (commHandler != null)
        {
            // The send queue is cleared before disconnecting, and the null field then reads as not
            // connected everywhere else.
            commHandler.clearQ();
            commHandler.disconnect();
            commHandler = null;
        }
    }


    public final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            // Handles messages on the main thread; an exception from any case is caught and
            // dropped, so later messages are still handled.
            try {
                switch (msg.what) {
                case MSG_CONNECTED:
                    {
                        Log.d( "xyz",  "CONNECTED");
                        // Only Wi-Fi connections update lastIpAddress, which onDestroy saves.
                        if (commHandler != null && commHandler.connectionType == CommHandler.ConnectionType.WIFI) {
                            lastIpAddress = commHandler.lastIpAddr;
                        }
                        SendKeepAliveMsg();
                        // The reference point for the two-minute good-connection test in Stop and
                        // MSG_DISCONNECTED.
                        timeConnected = System.currentTimeMillis();
                        if(connection  ==2)
                        {
                          connection =1;
                          pdialog1.dismiss();
                        }
                        // On the Bonjour path a connection stops the fallback chronometer, so the
                        // 14-second switch to the IP path does not fire.
                        if(ipaddressworked ==0) {
                            ConnectionChrono.stop();
                            ConnectionChrono.setBase(SystemClock.elapsedRealtime());
                        }
                    }
                    break;
                case MSG_DISCONNECTED:
                    {
                        Log.d( "xyz",  "DISCONNECTED");
                        Stop();

                        // Re-registers the surface callback, stops recording, clears the start-streaming
                        // flag and restarts timer1, so recording turns back on once the PC of the new
                        // link asks for it.
                        SurfaceView sv = findViewById(R.id.surface_view);
                        SurfaceHolder sh = sv.getHolder();
                        sh.addCallback(MainActivity.this);
                        mIsRecording = false;
                        startstreaming = 0;
                        startTimer();
                        Toast.makeText(getApplicationContext(),"Disconnected from Server",Toast.LENGTH_SHORT).show();
                        pdialog1.setTitle("Connection to server lost");
                        pdialog1.setMessage("Connecting.....");
                        pdialog1.show();
                        pdialog1.setCancelable(false);
                        pdialog1.setCanceledOnTouchOutside(false);

                        // Tells the next MSG_CONNECTED that the lost-connection dialog is showing.
                        connection = 2;


                        // Reconnects only when allowed and while the activity's timer still
                        // exists; the new attempt starts 100 ms later through MSG_TIMER.
                        if (reconnect && timer != null) {
                            state = State.CONNECT;
                            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                        }


                        // a connection that lasted over 2 minutes counts as good
                        if ((System.currentTimeMillis() - timeConnected) > 120000)
                        {
                            goodConnection = true;
                        }
                    }
                    break;
                case MSG_DATA_RECEIVED:
                    DataReceived();
                    // Handles every queued packet in arrival order, removing each from the front
                    // of the queue.
                    while (commHandler != null && commHandler.recvQueue.size() > 0)
                    {
                        byte[] data = commHandler.recvQueue.remove(0);

                        // Packets shorter than the 16-byte header are skipped, since the id and
                        // size are read from offsets 8 and 12.
                        if (data.length < 16)
                            continue;

                        int protId = GetIntFromBuf(data, 8);
                        int msgSize = GetIntFromBuf(data, 12);
                        // The int at offset 20 is read only when the packet holds at least 24
                        // bytes.
                        if (data.length >= 24)
                            Log.d("hehehe", String.valueOf(GetIntFromBuf(data, 20)));
                        // start streaming message
                        if (protId == 0x00020003)
                        {
                            Log.d( "xyz",  "MESSAGE_START_STREAMING");
                           // Protocol id 0x00020003 only sets the flag; the timer1 task turns
                           // recording on from it.
                           startstreaming=1;

                        }
                    }
                    break;
                case MSG_KEEPALIVE_REQ:
                    Log.d( "xyz",  "MSG_KEEPALIVE_TIMEOUT");
                    // send the keep alive message
                    SendKeepAliveMsg();
                    break;
                case MSG_TIMER:
                    // Startup timer expired
                    if (state == State.CONNECT) {
                        // Start runs only if no Stop has reset state since the attempt was
                        // scheduled.
                        Start();
                    }
                    break;
                }
            }
            catch (Exception ex)
            {

            }
        }
    };

    /**
     * Draws the current camera frame into the encoder's input surface, but only while mIsRecording
     * is set; onFrameAvailable calls it directly.
     */
    private class EncodeAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (mIsRecording)
            {
                long tStart = System.currentTimeMillis();
                mEncoderSurface.makeCurrent();
                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                GLES20.glViewport(0, 0, camwidth, camheight);
                mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
                mEncoder.drainEncoder(false);
                // The camera frame's timestamp becomes the encoded frame's presentation time, so
                // output timing follows capture time.
                mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
                mEncoderSurface.swapBuffers();
                long tElapsed = System.currentTimeMillis() - tStart;
                Log.d("DEBUG", "Encode time is: " + tElapsed);
            }
            return true;
        }
    }

    /**
     * Draws the current frame to the on-screen surface at the view size passed in params, whatever
     * the camera size.
     */
    private class RenderAsyncTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... params) {
            long tStart = System.currentTimeMillis();
            mDisplaySurface.makeCurrent();
            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, params[0], params[1]);
            mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
            mDisplaySurface.swapBuffers();
            long tElapsed = System.currentTimeMillis() - tStart;
            Log.d("DEBUG", "Render time is: " + tElapsed);
            return true;
        }
    }

    /**
     * Its doInBackground only returns a fixed string; the other callbacks are empty.
     */
    public class SendOperation  extends AsyncTask<String,Void,String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {
            return "Data sent";
        }

        @Override
        protected void onPostExecute(String s) {


        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }}

    private long timeConnected;
    /**
     * Set to true by Stop or MSG_DISCONNECTED after a connection that lasted over two minutes;
     * nothing here resets it.
     */
    private boolean goodConnection = false;

    /**
     * Acquired in onCreate and released in onDestroy.
     */
    private WifiManager.MulticastLock lock = null;

    Handler mhandlerr;

}
