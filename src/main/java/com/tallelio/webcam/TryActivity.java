/*
 * Gets camera permission, then repeatedly tries to open a connection through a CommHandler, and on
 * the first success records a flag and hands off to MainActivity. Once permission is granted (in
 * onCreate or onRequestPermissionsResult), the state becomes CONNECT and a MyTimerTask built with
 * msgHandler and MSG_TIMER is scheduled after 100 ms. The MSG_TIMER case then calls Start, which
 * creates the CommHandler that reports back through the same handler. A disconnect calls Stop and,
 * while reconnect is still true, schedules another attempt. The state, the timer and the static
 * commHandler are shared by these paths, and onDestroy cancels the timer and releases the
 * multicast lock.
 */
package com.tallelio.webcam;

import android.Manifest;
import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tallelio.comm.CommHandler;
import com.tallelio.webcam.lib.MyTimerTask;

import java.util.Timer;

public class TryActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int RECORD_REQUEST_CODE = 101;

    /**
     * The MSG_TIMER case starts a connection only in CONNECT, and Stop puts the state back to
     * UNINITIALIZED.
     */
    private enum State { UNINITIALIZED, CALIBRATE, CONNECT, RECORD }

    /**
     * Stays true until MSG_CONNECTED arrives; while it is true, each MSG_DISCONNECTED schedules a
     * new attempt.
     */
    private boolean reconnect = true;
    /**
     * Raw value from WifiInfo.getIpAddress; 0 means the device has no Wi-Fi address.
     */
    private int wifiIpAddress = 0;
    /**
     * Both are read in onCreate: lastIpAddress from "lastIpAddress" (default ""), and
     * userIpAddress from "user_ip_address", falling back to lastIpAddress.
     */
    private String lastIpAddress = null, userIpAddress = null;
    private WifiManager.MulticastLock lock = null;
    private boolean goodConnection = false;
    private State state = State.UNINITIALIZED;
    private Timer timer = null;
    /**
     * Set only when MSG_CONNECTED arrives; until then it is 0, so the 120000 ms check in
     * MSG_DISCONNECTED compares against the full epoch time and passes.
     */
    private long timeConnected;
    private static final int REQUEST_CAMERA = 200;
    private static String TAG = "PermissionDemo";
    /**
     * Activity-private preferences from getPreferences, which is where the FirstConnection flag
     * goes; separate from the default preferences that hold the IP addresses.
     */
    SharedPreferences sharedPref;
    private ImageButton mirrorButton;
    public static int mirror;


    public boolean ProVersion() {
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise Android throws.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_try);
        sharedPref = this.getPreferences(Context.MODE_PRIVATE);
        timer = new Timer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy; the listener method itself does nothing.
        prefs.registerOnSharedPreferenceChangeListener(this);
        lastIpAddress = prefs.getString("lastIpAddress", "");

        userIpAddress = prefs.getString("user_ip_address", lastIpAddress);
       if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA },
                    REQUEST_CAMERA);
        } else {
            // Granted earlier: connect as onRequestPermissionsResult does on a grant.
            state = State.CONNECT;
            // The state is set before scheduling so that the MSG_TIMER case, 100 ms later, sees
            // CONNECT and calls Start.
            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
        }

        // Multicast lock so that broadcast packets are received
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Reference counted, so this single acquire is balanced by the single release in
        // onDestroy.
        lock = wifiManager.createMulticastLock("EpocCamLock");
        lock.setReferenceCounted(true);
        lock.acquire();

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so index 0 is read only after
        // the length check.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0) {
            // Check if the only required permission has been granted
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Camera permission has been granted, start connecting
                if (timer != null) {
                    // Only UNINITIALIZED is moved to CONNECT; the attempt is scheduled whatever
                    // the state.
                    if (state == State.UNINITIALIZED)
                        state = State.CONNECT;
                    timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                }
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Returns false once the user has chosen not to be asked again, and in that
                    // case no dialog appears.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(TryActivity.this,
                            Manifest.permission.CAMERA)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(TryActivity.this);
                        builder.setMessage("This permission is important to record audio.")
                                .setTitle("Important permission required");

                        // Requests again with REQUEST_CAMERA, so the new result comes back into
                        // this method.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ActivityCompat
                                        .requestPermissions(
                                                TryActivity.this,
                                                new String[]{Manifest.permission.CAMERA},
                                                REQUEST_CAMERA);
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // The message cases check timer for null, so a message arriving after destroy schedules
        // nothing on the cancelled timer.
        timer = null;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (lock.isHeld())
            lock.release();
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }

    private void Start() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        wifiIpAddress = wifiInfo.getIpAddress();
        // A zero address only shows a toast; the connect call below still runs.
        if (wifiIpAddress == 0) {
            Toast.makeText(this, "Wifi not available", Toast.LENGTH_LONG).show();
        }
        // Each attempt builds a fresh CommHandler in the static field, which Stop clears again.
        commHandler = new CommHandler(this, msgHandler);
        commHandler.connect(userIpAddress, lastIpAddress, wifiIpAddress, null, null);
    }

    private void Stop() {
        Log.d("xyz", "Stop()");

        if (commHandler != null
                && commHandler.connectionStatus == CommHandler.ConnectionStatus.CONNECTED) {
            // For example, connected at t and stopped at t+130000 gives 130000 > 120000, so
            // goodConnection becomes true.
            if (System.currentTimeMillis() - timeConnected > 120000)
                goodConnection = true;
        }
        state = State.UNINITIALIZED;
        if (commHandler != null) {
            commHandler.clearQ();
            commHandler.disconnect();
            // Clearing the field makes a repeated Stop do nothing and lets the data-drain loop end
            // at once.
            commHandler = null;
        }
    }

    /**-----------------------------
     * Message handler for the CommHandler
     ------------------------------*/

    public final Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Any exception thrown by a case is caught and dropped, so later messages are still
            // handled.
            try {
                switch (msg.what) {
                    case MSG_CONNECTED:
                        Log.d("xyz", "CONNECTED");
                        // commit writes synchronously, so the flag is saved before MainActivity
                        // starts and this activity finishes.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("FirstConnection", 1);
                        editor.commit();
                        Intent i=new Intent(TryActivity.this,MainActivity.class);
                        startActivity(i);
                        finish();


                        Toast.makeText(getApplicationContext(),"Connected",Toast.LENGTH_LONG).show();
                        // This is set just before Stop, so Stop's elapsed-time check sees almost
                        // nothing and does not mark the connection good.
                        timeConnected = System.currentTimeMillis();
                        // Clearing reconnect before Stop means a later MSG_DISCONNECTED does not
                        // schedule another attempt.
                        reconnect = false;
                        Stop();
                        break;

                    case MSG_DISCONNECTED:
                        Log.d("xyz", "DISCONNECTED");
                        // Stop runs first and resets the state; the state is then set back to
                        // CONNECT only if a retry is allowed.
                        Stop();
                        if (reconnect && timer != null) {
                            state = State.CONNECT;
                            timer.schedule(new MyTimerTask(msgHandler, MSG_TIMER), 100);
                        }
                        if (System.currentTimeMillis() - timeConnected > 120000)
                            goodConnection = true;
                        break;
                    case MSG_DATA_RECEIVED:

                        // Received entries are removed and discarded one by one; the null check
                        // covers a Stop that has already cleared commHandler.
                        while (commHandler != null && commHandler.recvQueue.size() > 0) {
                            commHandler.recvQueue.remove(0);
                        }
                        break;

                    case MSG_KEEPALIVE_REQ:
                        Log.d("xyz", "MSG_KEEPALIVE_TIMEOUT");
                        break;
                    case MSG_TIMER:
                        if(state == State.CONNECT)
                            Start();

                        break;
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * The what codes handleMessage switches on; MSG_TIMER is also the code passed to each
     * MyTimerTask.
     */
    public static final int MSG_CONNECTED = 1;
    public static final int MSG_DISCONNECTED = 2;
    public static final int MSG_DATA_RECEIVED = 3;
    public static final int MSG_KEEPALIVE_REQ = 4;
    public static final int MSG_TIMER = 5;
    /**
     * Static, so it is shared by every instance: set by Start and cleared by Stop.
     */
    public static CommHandler commHandler = null;
    public static int startstreaming=0;
    public static Context context;
}
