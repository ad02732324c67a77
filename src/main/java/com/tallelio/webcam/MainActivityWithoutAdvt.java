/*
 * Shows the front camera full-screen through OpenGL ES and, once a connected peer sends a
 * start-streaming message, also draws each frame into a video encoder's input surface. onCreate
 * schedules a MSG_TIMER through timer, which makes msgHandler call Start, and Start builds a
 * CommHandler that posts to msgHandler. On connect the handler sends a keep-alive describing the
 * camera size; a start-streaming packet sets the static startstreaming flag, which the timer1 task
 * polls before turning on mIsRecording. onFrameAvailable then renders every camera frame to the
 * display and, while recording, to the encoder, with both sharing one EGL context, texture and
 * blit program. The fields state, reconnect and connection, plus the static commHandler, carry the
 * connection state between lifecycle callbacks and handler cases.
 */
package com.tallelio.webcam;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.tallelio.comm.CommHandler;
import com.tallelio.comm.L;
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
 * Acts as its own surface callback, preference listener and frame listener, so camera frames
 * arrive at onFrameAvailable on this object.
 */
public class MainActivityWithoutAdvt extends AppCompatActivity implements SurfaceHolder.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * Only CONNECT is acted on: MSG_TIMER calls Start only in that state, and Stop resets to
     * UNINITIALIZED, so a timer message arriving after Stop does nothing.
     */
    private enum State {
        UNINITIALIZED,
        CALIBRATE,
        CONNECT,
        RECORD
    }

    public boolean ProVersion() {
        return false;
    }
     public static Context context;
    /**
     * Static, so it is shared by every instance; Start replaces it, Stop nulls it, and each reader
     * checks for null first.
     */
    public static CommHandler commHandler = null;
    /**
     * Texture transform filled once per camera frame and read by both the display pass and the
     * encode pass of that frame.
     */
    private final float[] mTmpMatrix = new float[16];
    private Camera mCamera;
    private int mTextureID;
    private Encoder mEncoder;
    /**
     * Toggled only by the timer1 task; while true, each camera frame is also drawn into the
     * encoder surface.
     */
    private boolean mIsRecording = false;
    private EncodeAsyncTask mEncodeAsyncTask;
    private RenderAsyncTask mRenderAsyncTask;
    private SurfaceTexture mCameraTexture;
    private WindowSurface mDisplaySurface;
    private WindowSurface mEncoderSurface;
    private FullFrameRect mFullFrameBlit;
    /**
     * Set in surfaceCreated along with the GL and encoder objects, and used by onDestroy as the
     * guard for releasing them.
     */
    private EglCore mEGLCore;
    private Button mRecordButton;
    /**
     * True between onStart and onStop, and cleared by exitApp; MSG_DISCONNECTED schedules a new
     * attempt only while it is true.
     */
    private boolean reconnect = true;
    /**
     * IPv4 address from WifiInfo as an int; 0 means no Wi-Fi address, which Start reports with a
     * toast but still connects.
     */
    private int wifiIpAddress = 0;
    private String lastIpAddress = null;
    private String userIpAddress = null;
    private WifiManager.MulticastLock lock = null;
    private long timeConnected;
    /**
     * Becomes true once a connection that lasted more than 120000 ms ends, as checked in Stop and
     * in MSG_DISCONNECTED.
     */
    private boolean goodConnection = false;
    private State state = State.UNINITIALIZED;
    private Timer timer = null;
    /**
     * Codes for msgHandler; MSG_TIMER is sent through MyTimerTask on timer, and the rest drive the
     * connection cases of handleMessage.
     */
    public static final int MSG_CONNECTED = 1;
    public static final int MSG_DISCONNECTED = 2;
    public static final int MSG_DATA_RECEIVED = 3;
    public static final int MSG_KEEPALIVE_REQ = 4;
    public static final int MSG_TIMER = 5;
    Handler mhandlerr;
    private Button changecamera;
    /**
     * 2 after a disconnect while pdialog1 shows the reconnect dialog; the next MSG_CONNECTED sets
     * it back to 1 and dismisses that dialog.
     */
    int connection = 1;
    SurfaceView sv;
    private AdView adView;
    private InterstitialAd interstitialAd;
    /**
     * Set to 1 when a start-streaming packet arrives and never reset by this activity; the timer1
     * task runs on another thread and reads it through a handler post.
     */
    public static int startstreaming = 0;
    ProgressDialog pdialog;
    ProgressDialog pdialog1;
    /**
     * Used for the preview size, the encoder size, the encode viewport and the packed size in
     * keep-alives, so changing them changes all four together.
     */
    int camwidth = 640;
    int camheight = 480;
    int cameravalue=1;
    int permissionsaccepted=0;

    /**
     * Built during field initialization on the thread creating the activity, so the timer1 task's
     * posts run view and dialog changes on that thread.
     */
    final Handler handler = new Handler();


    public static int mirror = 0;

    private static final int RECORD_REQUEST_CODE = 101;
    private static String TAG = "PermissionDemo";

    SurfaceView sv1;
    private ImageButton mirrorButton;




    @Override
    protected void onCreate(Bundle savedInstanceState) {



        // requestWindowFeature has to run before any content is set, which is why it comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_without_advt);
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        pdialog = new ProgressDialog(this);

        //ProgressDialog
        pdialog1= new ProgressDialog(this);
        pdialog.setTitle("EpocCam");
        pdialog.setMessage("Connecting.....");
        // Stays up until the timer1 task sees startstreaming set, or until onPause dismisses it.
        pdialog.show();
        pdialog.setCancelable(false);
        pdialog.setCanceledOnTouchOutside(false);

        mRecordButton = findViewById(R.id.btn_record);
        timer = new Timer();

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // While held, this lock lets the app receive Wi-Fi multicast packets; it is
        // reference-counted, and onDestroy releases it once if it is still held.
        lock = wm.createMulticastLock("EpocCamLock");
        lock.setReferenceCounted(true);
        lock.acquire();

        RelativeLayout layout = findViewById(R.id.adViewContainer);



        // getting ip adress from appshared preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        lastIpAddress = prefs.getString("lastIpAddress", "");
        // user_ip_address falls back to the last connected address, and both default to an empty
        // string when nothing was stored; Start hands both to CommHandler.connect.
        userIpAddress = prefs.getString("user_ip_address", lastIpAddress);

        // timer was just created, so this check always passes here; the first connection attempt
        // comes 100 ms later through MSG_TIMER, which needs state CONNECT.
        if (timer != null) {
            if (state == State.UNINITIALIZED) {
                state = State.CONNECT;
            }
            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
        }
    }
    /**
     * Destroys any earlier interstitial, starts loading a new one and shows it as soon as it
     * loads; dismissing it opens MainActivity.
     */
    public void showad(){
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Intent i = new Intent(MainActivityWithoutAdvt.this,MainActivity.class);
                startActivity(i);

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


    /**
     * Cancels the connection timer before the camera and GL teardown, so no MSG_TIMER is scheduled
     * after destruction, then saves preferences and drops the multicast lock.
     */
    @Override
    public void onDestroy() {
        L.i("xyz", "onDestroy()");

        //Destroy timer
        timer.cancel();
        timer.purge();
        timer = null;

        releaseCamera();
        stoptimertask(null);
        if (mEGLCore != null) {
            mCameraTexture.release();
            mDisplaySurface.release();
            mEncoderSurface.release();
            mEncoder.release();
            mEGLCore.release();
        }

        // Store ip address
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Read back by the next onCreate as the default for both addresses passed to connect.
        editor.putString("lastIpAddress", lastIpAddress);
        editor.putString("releaseVersion", Build.VERSION.RELEASE);
        editor.commit();


        if (lock.isHeld()) {
            lock.release();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        super.onDestroy();
    }
    Timer timer1;
    TimerTask timerTask;
    /**
     * Called from every onResume; each call stops timer1 and replaces it and timerTask with new
     * ones.
     */
    public void startTimer() {
        //set a new Timer, after stopping the one before
        stoptimertask(null);
        timer1 = new Timer();

        //initialize the TimerTask's job
        initializeTimerTask();

        //schedule the timer, after the first 5000ms the TimerTask will run every 10000ms
        timer1.schedule(timerTask, 5000, 10000);
    }

    /**
     * Stops the timer started by startTimer().
     */
    public void stoptimertask(View v) {
        //stop the timer, if it's not already null
        if (timer1 != null) {
            timer1.cancel();
            timer1 = null;
        }

    }

    /**
     * Creates the task that toggles recording once streaming has started.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                // run on the handler's thread
                handler.post(new Runnable() {
                    public void run() {
                        // Until a start-streaming packet sets the flag, each 10 s tick does
                        // nothing and the dialog stays up; the first tick that sees it toggles
                        // recording once and cancels timer1. For example, a flag set at 12 s is
                        // seen at the 15 s tick, and no further ticks run after that.
                        if (startstreaming == 1) {
                            pdialog.dismiss();
                            if (!mIsRecording) {
                                mIsRecording = true;
                                mRecordButton.setText("Stop record");
                            } else if (mIsRecording) {
                                // Runs only when recording is already on at this tick; it switches
                                // the flag off, then drains the encoder and pauses it.
                                mIsRecording = false;
                                if (mEncoder != null) mEncoder.drainEncoder(true);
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
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

    }



    @Override
    public void onStart() {
        super.onStart();
        reconnect = true;

    }

    @Override
    public void onStop() {
        super.onStop();
        // With reconnect false, a later MSG_DISCONNECTED does not schedule another connection
        // attempt while Stop tears the link down.
        reconnect = false;

        releaseCamera();
        Stop();
    }

    @Override
    protected void onResume() {

        super.onResume();

        SurfaceView sv = findViewById(R.id.surface_view);
        SurfaceHolder sh = sv.getHolder();
        // The callback is added on each resume; surfaceCreated then opens the camera and builds
        // the GL pipeline.
        sh.addCallback(this);
        startTimer();

    }

    @Override
    protected void onPause() {

        super.onPause();

        releaseCamera();
        // exitApp calls finish, so leaving the foreground ends the activity instead of keeping the
        // connection alive in the background.
        exitApp();
        pdialog.dismiss();
        pdialog1.dismiss();
    }

    /**
     * Called as soon as Surface is created.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            // A missing front camera or a failed open only shows a toast; mCamera stays null, the
            // GL setup below still runs, and the preview texture is left unattached.
            openCamera(camwidth, camheight);
        } catch (RuntimeException e) {
            Toast.makeText(getApplicationContext(), "Failed to Open Camera.Please close other apps which might have camera open", Toast.LENGTH_LONG).show();
        }

        // Render task
        mRenderAsyncTask = new RenderAsyncTask();

        // Encode task
        mEncodeAsyncTask = new EncodeAsyncTask();

        // FLAG_RECORDABLE requests an EGL config that can draw into an encoder input surface; the
        // display and encoder surfaces share this context, so one texture and one blit program
        // serve both.
        mEGLCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mDisplaySurface = new WindowSurface(mEGLCore, holder.getSurface(), false);
        // Must be current before FullFrameRect and createTextureObject, because they issue GL
        // calls on the current context.
        mDisplaySurface.makeCurrent();

        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));

        mTextureID = mFullFrameBlit.createTextureObject();
        // Camera frames land in this external texture, and each new frame triggers
        // onFrameAvailable.
        mCameraTexture = new SurfaceTexture(mTextureID);
        mCameraTexture.setOnFrameAvailableListener(this);

        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(mCameraTexture);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        mEncoder = new Encoder(camwidth, camheight,
                1500000, 30);
        // The encoder surface reuses mEGLCore, so EncodeAsyncTask can switch to it with
        // makeCurrent and draw the same texture.
        mEncoderSurface = new WindowSurface(mEGLCore, mEncoder.getInputSurface(), false);




    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
    }

    /**
     * updateTexImage latches the newest frame into mTextureID and needs the owning context
     * current; doInBackground is called directly, so both passes run synchronously on this
     * callback's thread, display first, then encoder.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Render
        SurfaceView sv = findViewById(R.id.surface_view);
        // The display pass uses the view's pixel size, while the encode pass ignores these values
        // and uses camwidth by camheight.
        int viewWidth = sv.getWidth();
        int viewHeight = sv.getHeight();

        mRenderAsyncTask.doInBackground(viewWidth, viewHeight);
        mEncodeAsyncTask.doInBackground(viewWidth, viewHeight);
    }

    /**
     * Returns at once if a camera is already open; otherwise it opens the first camera reporting
     * front-facing (with camera 0 back and 1 front it opens 1) and throws if none exists.
     */
    private void openCamera(int reqWidth, int reqHeight) {
        if (mCamera != null) {
            return;
        }

        // Camera
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        int numCameras = android.hardware.Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mCamera = android.hardware.Camera.open(i);
                break;
            }
        }
        if (mCamera == null) {
            throw new RuntimeException("No front-facing camera");
        }

        // Camera parameters
        android.hardware.Camera.Parameters params = mCamera.getParameters();
        // The size must be one the device supports, or setParameters throws a RuntimeException,
        // which surfaceCreated catches.
        params.setPreviewSize(reqWidth, reqHeight);
        params.setPreviewFrameRate(30);

        mCamera.setDisplayOrientation(0);
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    /**
     * Nulling mCamera makes repeated calls from onPause, onStop and onDestroy do nothing, and lets
     * openCamera open a camera again.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;

        }
    }

    /**
     * Used as a plain object rather than executed as a task; its params are ignored, and it draws
     * nothing unless recording is on.
     */
    private class EncodeAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        protected Boolean doInBackground(Integer... params) {
            if (mIsRecording) {
                final long tStart = System.currentTimeMillis();

                mEncoderSurface.makeCurrent();

                GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // The viewport is set in encoder pixels, so the frame fills the whole encoder
                // surface whatever the view's size.
                GLES20.glViewport(0, 0, camwidth, camheight);
                mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);


                // Drain encoder
                mEncoder.drainEncoder(false);

                // Set timestamp and swap buffers
                mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
                mEncoderSurface.swapBuffers();

                final long tElapsed = System.currentTimeMillis() - tStart;
                Log.d("DEBUG", "Encode time is: " + tElapsed);
            }
            return true;
        }
    }

    /**
     * params[0] and params[1] are the view width and height passed in by onFrameAvailable.
     */
    private class RenderAsyncTask extends AsyncTask<Integer, Integer, Boolean> {
        protected Boolean doInBackground(Integer... params) {
            final long tStart = System.currentTimeMillis();

            // Render on display
            mDisplaySurface.makeCurrent();

            GLES20.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glViewport(0, 0, params[0], params[1]);
            mFullFrameBlit.drawFrame(mTextureID, mTmpMatrix);
            mDisplaySurface.swapBuffers();


            final long tElapsed = System.currentTimeMillis() - tStart;
            Log.d("DEBUG", "Render time is: " + tElapsed);

            return true;
        }
    }

    /**
     * Writes num little-endian: 0x12345678 at ofs becomes bytes 78 56 34 12, and the caller must
     * keep ofs+3 inside buf.
     */
    void SetIntToBuf(int num, byte[] buf, int ofs) {
        buf[ofs + 0] = (byte) (num & 0xff);
        buf[ofs + 1] = (byte) ((num >> 8) & 0xff);
        buf[ofs + 2] = (byte) ((num >> 16) & 0xff);
        buf[ofs + 3] = (byte) ((num >> 24) & 0xff);
    }

    /**
     * Reverses SetIntToBuf; masking each byte with 0xff stops sign extension, so bytes 78 56 34 12
     * give 0x12345678 and FF FF FF FF gives -1.
     */
    int GetIntFromBuf(byte buf[], int ofs) {
        return ((buf[ofs + 3] & 0xff) << 24) |
                ((buf[ofs + 2] & 0xff) << 16) |
                ((buf[ofs + 1] & 0xff) << 8) |
                (buf[ofs + 0] & 0xff);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // message handler
    ////////////////////////////////////////////////////////////////////////////////
    public final Handler msgHandler = new Handler() {
        // Runs on the thread that created the activity; an exception in any case is caught and
        // dropped, leaving the rest of that case undone.
        @Override
        public void handleMessage(Message msg) {

            try {
                switch (msg.what) {

                    case MSG_CONNECTED: {
                        Log.d("xyz", "CONNECTED");
                        if (commHandler != null && commHandler.connectionType == CommHandler.ConnectionType.WIFI) {
                            lastIpAddress = commHandler.lastIpAddr;
                        }

                        SendKeepAliveMsg();

                        // Start point for the 120000 ms test in Stop and MSG_DISCONNECTED.
                        timeConnected = System.currentTimeMillis();
                        if (connection==2 ) {
                            connection=1;
                            pdialog1.dismiss();
                        }
                        break;
                    }

                    case MSG_DISCONNECTED: {
                        Log.d("xyz", "DISCONNECTED");
                        Toast.makeText(getApplicationContext(),"Disconnected from Server", Toast.LENGTH_SHORT).show();
                        pdialog1.setTitle("Connection to server lost");
                        pdialog1.setMessage("Connecting.....");
                        pdialog1.show();
                        pdialog1.setCancelable(false);
                        pdialog1.setCanceledOnTouchOutside(false);
                        // Stop sets state to UNINITIALIZED and drops commHandler; setting CONNECT
                        // afterward lets the MSG_TIMER 100 ms later call Start again, repeating
                        // after each failed attempt while reconnect holds.
                        Stop();
                        connection = 2;
                        if (reconnect) {
                            if (timer != null) {
                                state = State.CONNECT;
                                timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                            }
                        }

                        // For example, a link made at t = 0 and lost at 150000 ms gives 150000 >
                        // 120000, so goodConnection becomes true.
                        if (System.currentTimeMillis() - timeConnected > 120000) {
                            goodConnection = true;
                        }
                        break;
                    }

                    case MSG_DATA_RECEIVED: {
                        // Drains every queued packet in one message, taking from the head so
                        // packets are handled in arrival order.
                        while (commHandler != null && commHandler.recvQueue.size() > 0) {
                            byte pkt[] = commHandler.recvQueue.remove(0);

                            // skip packets too short to hold a header
                            if (pkt.length < 16) {
                                continue;
                            }

                            // Offsets match the header SendKeepAliveMsg writes, with the id at 8
                            // and the length at 12; X is read from offset 20 only when the packet
                            // has at least 24 bytes.
                            int msgId = GetIntFromBuf(pkt, 8);
                            int msgLen = GetIntFromBuf(pkt, 12);
                            int X = pkt.length >= 24 ? GetIntFromBuf(pkt, 20) : 0;

                            Log.d("hehehe",String.valueOf(X));
                            // start streaming message
                            if (msgId == 131075) {
                                Log.d("xyz", "MESSAGE_START_STREAMING");

                                startstreaming=1;

                            }
                        }
                        break;
                    }

                    case MSG_KEEPALIVE_REQ: {
                        Log.d("xyz", "MSG_KEEPALIVE_TIMEOUT");
                        SendKeepAliveMsg();
                        break;
                    }

                    case MSG_TIMER: {
                        if (state == State.CONNECT) {
                            Start();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

    };

    /**
     * Builds a fixed 352-byte packet, a 16-byte header and a 336-byte body, as written at offset
     * 12. A null buffer from GetBuffer counts as a lost connection and ends the activity.
     */
    private void SendKeepAliveMsg() {
        if (commHandler != null) {
            CommHandler.DataBuffer data = commHandler.GetBuffer(352);
            if (data == null) {
                Log.d("xyz", "Disconnected");
                exitApp();
            } else {
                byte buf[] = data.data;
                data.size = 352;

                // Zeroing the whole buffer means every byte not set below goes out as zero.
                for (int i = 0; i < data.size; ++i) {
                    buf[i] = 0;
                }
                // header: magic code twice, message id, payload length, protocol version
                SetIntToBuf(-559038242, buf, 0);
                SetIntToBuf(-559038242, buf, 4);

                SetIntToBuf(131077, buf, 8);
                SetIntToBuf(352 - 16, buf, 12);
                SetIntToBuf(700, buf, 16);
                buf[27] = 1;

                if (ProVersion()) {
                }

                // Count of camera entries that follow; the loop writes two identical 8-byte
                // entries at offsets 32 and 40.
                SetIntToBuf(2, buf, 28);
                for (int i = 0; i < 2; ++i) {

                    // camera properties: flags, height and width packed into one int
                    SetIntToBuf(0x1000000 | camheight << 12 | camwidth, buf, i * 8 + 32);
                    SetIntToBuf(0, buf, i * 8 + 36);
                }

                buf[312] = 1;

                commHandler.sendQ(data);
            }
        }
    }

    /**
     * Clears reconnect before Stop so the resulting disconnect schedules no new attempt, then
     * finishes the activity.
     */
    private void exitApp() {
        Log.d("xyz", "exitApp()");

        reconnect = false;

        Stop();

        finish();
    }

    /**
     * Each call creates a fresh CommHandler posting to msgHandler, then connects with the
     * preferred address, the last address and this device's Wi-Fi address.
     */
    private void Start() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        wifiIpAddress = wifiInfo.getIpAddress();

        if (wifiIpAddress == 0) {
            Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
        }

        commHandler = new CommHandler(this, msgHandler);
        commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);

    }

    /**
     * Can run when already stopped: a null commHandler skips the teardown, and state still returns
     * to UNINITIALIZED so pending MSG_TIMER messages do not reconnect.
     */
    private void Stop() {
        Log.d("xyz", "Stop()");
        // Disconnect
        if (commHandler != null && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED) {
            if (System.currentTimeMillis() - timeConnected > 120000) {
                goodConnection = true;
            }
        }

        state = State.UNINITIALIZED;
        if (commHandler != null) {
            // Pending sends are cleared before disconnecting; nulling the static reference turns
            // later keep-alives and packet reads into no-ops.
            commHandler.clearQ();
            commHandler.disconnect();
            commHandler = null;
        }

    }
}
