/*
 * Drives the main VPN screen: it lists recently used server locations, connects to one by
 * rewriting a stored OpenVPN configuration with the chosen address, imports that file as a fresh
 * profile and launches it through the OpenVPN service, then shows elapsed connected time until the
 * user disconnects. A connect is a chain of delayed steps. startConnectionWithIpAddress clears all
 * profiles and, after 2 s, calls startConfigImport. startConfigImport runs a background import
 * that saves a new profile, and 3 s later launches the last listed profile through
 * startVpnFromValue and launchVPN; onActivityResult finishes the launch after the system VPN
 * permission. Success is detected by a timer that polls a stored connection value once a second.
 * Selected country, connected flag, connect time and the recent list live in static fields on
 * Global, and the service binder is bound in onResume and unbound in onPause.
 */
package com.alrolin.our.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.security.KeyChain;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alrolin.our.Global;
import com.alrolin.our.adapter.LocationListAdapter;
import com.alrolin.our.models.LocationObject;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.rose.R;
import com.alrolin.rose.VpnProfile;
import com.alrolin.rose.activities.FileSelect;
import com.alrolin.rose.core.ConfigParser;
import com.alrolin.rose.core.ConnectionStatus;
import com.alrolin.rose.core.IOpenVPNServiceInternal;
import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.Preferences;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VPNLaunchHelper;
import com.alrolin.rose.core.VpnStatus;
import com.alrolin.rose.fragments.Utils;
import com.alrolin.rose.views.FileSelectLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity for the connect screen; it implements VpnStatus.StateListener, but both listener
 * callbacks at the end have empty bodies, so connection progress is tracked only by the detection
 * timer.
 */
public class RoseVpnActivity extends BaseActivity implements View.OnClickListener, VpnStatus.StateListener{

    /**
     * Bottom navigation bar: three tabs, each a container, an icon and a label; the Rose tab's
     * icon and label color also show connected versus disconnected.
     */
    private LinearLayout btnBottomRose;
    private LinearLayout btnBottomConnect;
    private LinearLayout btnBottomAccount;

    private ImageView imgBottomAccount;
    private ImageView imgBottomConnect;
    private ImageView imgBottomRose;

    private TextView txtBottomAccount;
    private TextView txtBottomConnect;
    private TextView txtBottomRose;

    /**
     * Two alternative panels: layBeforeConnect with the connect button while disconnected,
     * frmAfterConnect with flag, country and timer while connected; showDisconnecteStateUI and
     * showConnectedStatusUI each show one and hide the other.
     */
    private LinearLayout layBeforeConnect;
    private FrameLayout frmAfterConnect;

    private ImageView imgConnectStatus;
    private ImageView imgRotation;

    private Button btnConnect;

    private Button btnConnected;
    private ImageView imgConnectedFlag;
    private TextView txtConnectedCountryName;
    private TextView txtConnectedTime;

    private Button btnDisconnect;

    /**
     * Three independent java.util.Timer instances: the swoosh rotation, the connected-time display
     * and the connection poll. Each fires on a background thread and hops to the UI thread with
     * runOnUiThread before touching views; each stop method cancels and nulls its timer, so a
     * repeated stop is harmless.
     */
    private Timer   rotationTimer;
    /**
     * Accumulated rotation in degrees; it only decreases, by 9 per rotation tick, and is never
     * reset, so the swoosh resumes from the angle where it stopped.
     */
    private int rotationAnlge = 0;
    private   Timer   uiTimer;
    /**
     * Number of counted poll ticks in the current attempt; initDetectionTimer resets it to 0, and
     * the poll compares it against 15 to decide a timeout.
     */
    private int connectDetectionCount;
    private Timer connectDetectionTimer;



    private ListView lstServerCounty;
    private LinearLayout layContainer;
    private LinearLayout layTransparent;

    private SharedPreferences pref;

    /**
     * Returned by the container's touch listener, where true would consume the touch; this class
     * never assigns it, so it stays false and touches pass through.
     */
    private boolean shouldBlockTouches = false;

    /**
     * True from the start of a connect attempt until the poll reports success or timeout, or the
     * VPN permission is refused. While true, the connect button and list taps are ignored, and an
     * orientation change restarts the attempt.
     */
    private boolean isConnecting       = false;

    /**
     * Set by onConfigurationChanged just before orientationChanged runs and cleared there, so the
     * reconnect branch in orientationChanged fires only for a real configuration change.
     */
    private boolean isOrientationChanged = false;

    private ArrayAdapter<VpnProfile> mArrayadapter;

    private AsyncTask<Void, Void, Integer> mImportTask;
    private LinearLayout mLogLayout;
    private EditText mProfilename;
    private TextView mProfilenameLabel;
    private VpnProfile mSelectedProfile;
    /**
     * Binder proxy to OpenVPNService, set when the bound service connects and cleared when it
     * disconnects; stopVPN skips the service call while it is null.
     */
    private IOpenVPNServiceInternal mService;
    protected VpnProfile mEditProfile = null;
    private Vector<String> mLogEntries = new Vector<>();
    private boolean isbundle = false;

    /**
     * Binding callback that wraps the raw binder in the AIDL interface.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    /**
     * Inflates the layout and, when launched from ConnectActivity with a chosen country and the
     * one-shot Global.fromAnotherActivity flag set, clears that flag and starts connecting at
     * once. Clearing it first means a recreated activity with the same extras does not connect
     * again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rose_vpn);

        this.thisActivity = this;
        this.thisContext  = this;
        this.thisView = findViewById(R.id.lay_rose_vpn);
        Global.currentActivityFlag = Global.isRoseVpnActivity;
        // initialize app version
        getVersionName();

        // initialize basic UI controls.
        initBasicUI();

        // Loads stored version data through FileUtils; a read failure is only printed and startup
        // continues.
        try {
            FileUtils.readVersionInfoFromFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Without extras (a plain launch) nothing more happens here; the panel state comes from
        // onResume.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }

        int flag = bundle.getInt("activity_flag");
        if (flag == Global.fromConnectActivity && Global.currentSelectedCountry != null && Global.fromAnotherActivity == true) {
            Global.fromAnotherActivity = false;
            imgBottomRose.setImageResource(R.drawable.rose_bottom);
            txtBottomRose.setTextColor(getResources().getColor(R.color.white));
            showDisconnecteStateUI();
            startConnectionWithIpAddress(Global.currentSelectedCountry.countryIp + " 1194");
            // Stays false here because the connect runs asynchronously; connectSuccessed sets it
            // to true once the poll sees success.
            Global.isConnected = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the recent-location list from preferences each time the screen returns, so
        // changes made while it was hidden are shown.
        showRecentlyCounty();

        // Binds to OpenVPNService with the START_SERVICE action, creating the service if needed;
        // onPause unbinds, so each resume and pause stays a matched pair.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("com.alrolin.rose.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


        // Chooses the panel from the global connected flag rather than by asking the service.
        if (Global.isConnected) {
            showConnectedStatusUI();
        } else {
            showDisconnecteStateUI();
        }

        // The overlay made visible in initBasicUI is hidden only after Global.makeClickabletime
        // milliseconds, on the main thread through a Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                makeUIClickable();
            }
        }, Global.makeClickabletime);
    }

    @Override
    protected void onDestroy() {
        // Cancels the three timers so none keeps posting work to the destroyed activity's views.
        stopUITimer();
        stopRotationTimer();
        stopDetectionTimer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // mConnection is set at construction and never cleared, so this always unbinds, balancing
        // the bindService call in onResume.
        if (mConnection != null) {
            unbindService(mConnection);
        }

        super.onPause();
        // Passing 0, 0 suppresses the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isOrientationChanged = true;
        // onConfigurationChanged is called only when the activity handles the change itself
        // instead of being recreated, so the layout is inflated again here and every view field is
        // fetched anew.
        orientationChanged();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    /**
     * Re-inflation replaces all views, so initBasicUI must run before any show method touches the
     * fields, and the list adapter and item listener are attached again by showRecentlyCounty.
     */
    private void orientationChanged() {
        setContentView(R.layout.activity_rose_vpn);
        // initialize basic UI controls.
        initBasicUI();
        showRecentlyCounty();

        if (Global.isConnected) {
            showConnectedStatusUI();
        } else {
            showDisconnecteStateUI();
        }

        if (isOrientationChanged) {
            isOrientationChanged = false;
            // An attempt in progress is restarted. disconnectClicked stops the VPN and resets the
            // stored value and the panel, and the rotation timer is stopped so the new one does
            // not run beside it. connectCurrentLocation then starts over with
            // Global.currentSelectedCountry, and startConnectionWithIpAddress restarts the poll.
            if (isConnecting) {
                Log.e("RoseVPNActivity", "is connecting is called");
                disconnectClicked();
                stopRotationTimer();
                connectCurrentLocation();
            }
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                makeUIClickable();
            }
        }, Global.makeClickabletime);
    }

    /**
     * Hides the overlay that initBasicUI makes visible.
     */
    private void makeUIClickable() {
        layTransparent.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Copies this package's versionName into Global.strAppVersion; if the package info cannot be
     * found the previous value stays.
     */
    private void getVersionName() {
        PackageInfo pInfo;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            Global.strAppVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up every view and wires the listeners; runs from onCreate and again after each
     * re-inflation, so it cannot rely on earlier view state. The transparent layer is made visible
     * at the end and hidden later by makeUIClickable.
     */
    private void initBasicUI() {
        imgBottomAccount = findViewById(R.id.img_bottom_account);
        imgBottomConnect = findViewById(R.id.img_bottom_connect);
        imgBottomRose    = findViewById(R.id.img_bottom_rose);

        txtBottomAccount = findViewById(R.id.txt_bottom_account);
        txtBottomConnect = findViewById(R.id.txt_bottom_connect);
        txtBottomRose    = findViewById(R.id.txt_bottom_rose);

        imgConnectStatus = findViewById(R.id.imag_connect_status);
        imgRotation      = findViewById(R.id.img_rotation);

        btnConnect = findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connect button reuses the most recent location, index 0 of the list built by
                // showRecentlyCounty; with an attempt already running or no recent entry, the tap
                // is ignored.
                if (isConnecting || Global.recentlySelectedLocationList.size() == 0 || Global.recentlySelectedLocationList == null) return;
                LocationObject locationObject = Global.recentlySelectedLocationList.get(0);

                // The target string is the location's IP followed by a space and 1194;
                // startConnectionWithIpAddress passes it to FileUtils unchanged.
                String strIpAddress = locationObject.countryIp + " 1194";
                // Stored globally before connecting, because showConnectedStatusUI and
                // changeRecentlyCountryList read the country from Global.currentSelectedCountry.
                Global.currentSelectedCountry = locationObject;
                startConnectionWithIpAddress(strIpAddress);
            }
        });

        layBeforeConnect = findViewById(R.id.lay_connection);
        layBeforeConnect.setVisibility(View.VISIBLE);


        frmAfterConnect  = findViewById(R.id.frm_connected_status);
        frmAfterConnect.setVisibility(View.GONE);

        btnConnected = findViewById(R.id.btn_connected);

        btnDisconnect = findViewById(R.id.btn_disconnect);
        btnDisconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnectClicked();
            }
        });

        imgConnectedFlag = findViewById(R.id.img_country_flag);
        txtConnectedCountryName = findViewById(R.id.txt_connected_country);
        txtConnectedTime = findViewById(R.id.txt_connected_time);

        btnBottomRose = findViewById(R.id.btn_bottom_rose);
        imgBottomRose.setImageResource(R.drawable.rose_bottom);
        txtBottomRose.setTextColor(getResources().getColor(R.color.white));
        btnBottomRose.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
            }
        });

        btnBottomConnect = findViewById(R.id.btn_bottom_connect);
        btnBottomConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisContext,ConnectActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                thisActivity.startActivity(intent);
            }
        });

        btnBottomAccount = findViewById(R.id.btn_bottom_account);
        btnBottomAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisContext,AccountActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                thisActivity.startActivity(intent);
            }
        });

        lstServerCounty = findViewById(R.id.lst_server_country);


        layContainer = findViewById(R.id.lay_container);
        // Returning shouldBlockTouches consumes touches on the container only while it is true.
        layContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return shouldBlockTouches;
            }
        });

        layTransparent = findViewById(R.id.lay_transparent);
        layTransparent.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the tunnel and writes CONNECT_FAILED to the stored connection value, so a later poll
     * cannot mistake an old success for a new one. It then resets the connect time and shows the
     * disconnected panel. It does not stop the poll or clear isConnecting.
     */
    private void disconnectClicked() {
        stopVPN();

        FileUtils.saveConnectionInfoInStorage(thisContext,"" + Global.CONNECT_FAILED);
        Global.connectTime = 0;
        Global.isConnected = false;
        showDisconnecteStateUI();
    }

    /**
     * Restarts a connection to the already selected country; does nothing when none has been
     * chosen yet.
     */
    private void connectCurrentLocation() {
        if (Global.currentSelectedCountry != null) {
            LocationObject locationObject = Global.currentSelectedCountry;

            String strIpAddress = locationObject.countryIp + " 1194";
            Global.currentSelectedCountry = locationObject;
            startConnectionWithIpAddress(strIpAddress);
        }
    }



    /**
     * Stops the connection and display timers but not the rotation or detection timers, so it can
     * run mid-attempt, as in onCreate, without cancelling the poll.
     */
    private void showDisconnecteStateUI() {
        stopConnectionTimer();
        stopUITimer();
        frmAfterConnect.setVisibility(View.GONE);
        layBeforeConnect.setVisibility(View.VISIBLE);
        imgConnectStatus.setImageResource(R.drawable.wifi_disconnected_small);
        imgRotation.setImageResource(R.drawable.swoosh_grey);
        imgBottomRose.setImageResource(R.drawable.rose_bottom);
        txtBottomRose.setTextColor(getResources().getColor(R.color.white));
    }


    /**
     * Runs once the poll sees success. Connect time restarts from 0, the connection timer is
     * replaced, the spinning swoosh stops, and the location moves to the front of the recent list.
     */
    private void connectSuccessed() {
        Global.connectTime = 0;
        Global.isConnected = true;

        stopConnectionTimer();
        initConnectionTimer();
        stopRotationTimer();

        showConnectedStatusUI();

        changeRecentlyCountryList();
    }

    /**
     * Returns to the disconnected state after a timeout or a refused permission, and stops the
     * tunnel only if one is still active.
     */
    private void connectFailed() {
        Global.connectTime = 0;
        stopRotationTimer();
        Global.isConnected = false;
        showDisconnecteStateUI();
        if (VpnStatus.isVPNActive()) {
            stopVPN();
        }
    }

    /**
     * Starts one connect attempt; without network access it shows a toast and changes nothing. The
     * poll starts first, so the attempt ends in success or timeout even if a later step does
     * nothing. Any running VPN is then stopped and every stored profile removed, leaving the
     * imported profile as the only candidate. The stored value is reset, the configuration file is
     * rewritten with the new target, and that file is imported 2000 ms later.
     */
    private void startConnectionWithIpAddress(String strIpAddress) {

        if (!isInternetConnected()) {
            Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
            return;
        }
        stopConnectionTimer();
        initDetectionTimer();
        lstServerCounty.setClickable(false);

        isConnecting = true;


        if (VpnStatus.isVPNActive()) {
            stopVPN();
        }

        rotatingImage();

        Object[] profiles = getPM().getProfiles().toArray();
        if (profiles.length > 0) {
            for (int i = 0; i < profiles.length; i++) {
                VpnProfile profile = (VpnProfile) profiles[i];
                removeProfile(profile);
            }
        }

        // Resetting before the import means a CONNECT_SUCCESS left from an earlier session cannot
        // end this attempt early.
        FileUtils.saveConnectionInfoInStorage(getApplicationContext(), "" + Global.CONNECT_FAILED);

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Builds a file: URI from the external storage root followed by
                // Global.changeRemoteNumberAddress.
                Uri uri = Uri.parse("file:" + Environment.getExternalStorageDirectory() + Global.changeRemoteNumberAddress);
                startConfigImport(uri);
            }
        };

        try {
            // Rewrites the stored configuration with the target string; an IOException is only
            // printed, and the attempt still continues with the delayed import.
            FileUtils.changeRmoteNumberFromFile(strIpAddress);
        } catch (IOException e) {
            e.printStackTrace();
        }

        handler.postDelayed(runnable,2000);
    }


    /**
     * Shows the green swoosh until the first counted rotation tick replaces it with the grey one
     * and starts turning it.
     */
    private void rotatingImage() {
        imgRotation.setImageResource(R.drawable.swoosh_green);
        initRotationtimer();
    }


    /**
     * Precondition: Global.currentSelectedCountry is non-null, since its name is read without a
     * check.
     */
    private void showConnectedStatusUI() {
        imgConnectStatus.setImageResource(R.drawable.wifi_connected_small);
        imgRotation.setImageResource(R.drawable.swoosh_green);

        layBeforeConnect.setVisibility(View.GONE);
        frmAfterConnect.setVisibility(View.VISIBLE);
        imgBottomRose.setImageResource(R.drawable.rose_bottom_connected);
        txtBottomRose.setTextColor(getResources().getColor(R.color.connected_button_text));

        txtConnectedCountryName.setText(Global.currentSelectedCountry.countryName);
        // Three names map to fixed drawable names; any other name is lowercased and used directly,
        // so France gives france. getIdentifier returns 0 when no drawable has that name; New
        // Zealand gives new zealand, which no resource name can match. On 0 the previous flag
        // image stays.
        int imageId = 0;
        if (Global.currentSelectedCountry.countryName.equals("United States")) {
            imageId = getResources().getIdentifier("unitedstates", "drawable", this.getPackageName());
        } else if (Global.currentSelectedCountry.countryName.equals("South Africa")) {
            imageId = getResources().getIdentifier("southafrica", "drawable", this.getPackageName());
        } else if (Global.currentSelectedCountry.countryName.equals("U.K.") || Global.currentSelectedCountry.countryName.equals("United Kingdom")) {
            imageId = getResources().getIdentifier("uk", "drawable", this.getPackageName());
        } else {
            imageId = getResources().getIdentifier(Global.currentSelectedCountry.countryName.toLowerCase(), "drawable", this.getPackageName());
        }

        if (imageId != 0) {
            imgConnectedFlag.setImageResource(imageId);
        }

        // Starts the elapsed-time display for the connected panel.
        initUITimer();
    }

    /**
     * Polls the stored connection value once a second. The first tick only raises the local
     * counter to 1000 and is skipped; from the second tick on, connectDetectionCount grows by one
     * per tick. A read of CONNECT_SUCCESS ends the attempt at once. Otherwise count > 15 first
     * holds at count 16, on the 17th tick about 17 s after start, and the attempt is reported as
     * failed. Both endings stop the timer, re-enable the list and clear isConnecting.
     */
    private void initDetectionTimer() {
        stopDetectionTimer();
        connectDetectionCount = 0;
        // A one-element array lets the anonymous tasks change a value captured from this method.
        final int[] currentUITimerTime = {0};

        connectDetectionTimer = new Timer();
        connectDetectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RoseVpnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentUITimerTime[0] += 1000;
                        if (currentUITimerTime[0] > 1000) {

                            connectDetectionCount++;

                            String strReadConnection = FileUtils.readConnectionFromFile(thisContext);
                            if (strReadConnection.equals("" + Global.CONNECT_SUCCESS)) {
                                connectSuccessed();
                                // Resets the stored value right after success so the next attempt
                                // starts from CONNECT_FAILED.
                                FileUtils.saveConnectionInfoInStorage(getApplicationContext(), "" + Global.CONNECT_FAILED);
                                stopDetectionTimer();
                                lstServerCounty.setClickable(true);
                                isConnecting = false;

                            }
                            if (connectDetectionCount > 15) {
                                connectFailed();
                                Toast.makeText(thisContext,"connection failed",Toast.LENGTH_SHORT).show();
                                stopDetectionTimer();
                                lstServerCounty.setClickable(true);
                                isConnecting = false;
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Cancels the poll and sets the swoosh image to match the outcome: green when connected, grey
     * otherwise. When no poll is running it does nothing, the image included.
     */
    private void stopDetectionTimer() {
        if (connectDetectionTimer != null) {
            connectDetectionTimer.cancel();
            connectDetectionTimer = null;
            if (Global.isConnected) {
                imgRotation.setImageResource(R.drawable.swoosh_green);
            } else {
                imgRotation.setImageResource(R.drawable.swoosh_grey);
            }
        }
    }

    /**
     * Redraws the elapsed time once a second from Global.connectTime, read as whole seconds; as in
     * the poll, the first tick is skipped. For example, 3725 splits into 1 hour, 2 minutes and 5
     * seconds and shows 01:02:05. This timer only reads the value and never advances it.
     */
    private void initUITimer() {
        stopUITimer();
        final int[] currentUITimerTime = {0};
        uiTimer = new Timer();
        uiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RoseVpnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentUITimerTime[0] += 1000;

                        if (currentUITimerTime[0] > 1000) {
                            long elapsed = Global.connectTime;
                            int hours = (int)(elapsed / 3600);
                            int minutes = (int)((elapsed % 3600) / 60);
                            int seconds = (int)(elapsed % 60);
                            txtConnectedTime.setText(twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds));
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private void stopUITimer(){
        if(uiTimer!=null) {
            uiTimer.cancel();
            uiTimer = null;

        }
    }

    /**
     * Keeps up to three recent locations under firstCountryKey, secondCountryKey and
     * thirdCountryKey, newest first, each stored as id!…#name!…#ip!…#flag!…. An empty first slot
     * takes the new entry, and an entry equal to the first changes nothing. Otherwise an empty
     * second slot receives the old first; an entry equal to the second swaps the two; anything
     * else shifts all down one, dropping the old third. Entries compare as whole strings, so the
     * same country with another IP counts as new.
     */
    private void changeRecentlyCountryList() {

        String strNewCountry = "id!" + Global.currentSelectedCountry.countryId + "#name!" + Global.currentSelectedCountry.countryName + "#ip!" + Global.currentSelectedCountry.countryIp + "#flag!" + Global.currentSelectedCountry.countryFlag;
        String strFirst = getCountryInfoFromSystem(Global.firstCountryKey);
        String strSecond = getCountryInfoFromSystem(Global.secondCountryKey);

        if (strFirst == null || strFirst.equals("")) {
            setCountryInfoToSystem(Global.firstCountryKey,strNewCountry);
        } else {
            if (!strFirst.equals(strNewCountry)) {
                if (strSecond == null || strSecond.equals("")) {
                    setCountryInfoToSystem(Global.secondCountryKey,strFirst);
                    setCountryInfoToSystem(Global.firstCountryKey, strNewCountry);
                } else {
                    if (strSecond.equals(strNewCountry)) {
                        setCountryInfoToSystem(Global.secondCountryKey,strFirst);
                        setCountryInfoToSystem(Global.firstCountryKey, strSecond);
                    } else {
                        setCountryInfoToSystem(Global.thirdCountryKey, strSecond);
                        setCountryInfoToSystem(Global.secondCountryKey,strFirst);
                        setCountryInfoToSystem(Global.firstCountryKey, strNewCountry);
                    }
                }
            }
        }

        // Rebuilds the displayed list from the slots just written.
        showRecentlyCounty();

    }

    /**
     * Replaces Global.recentlySelectedLocationList with the non-empty slots in first, second,
     * third order, then attaches a new adapter and the item listener. List positions therefore
     * match slot order, which the connect button and onCountryItemListener rely on.
     */
    private void showRecentlyCounty()
    {
        Global.recentlySelectedLocationList = new ArrayList<>();

        String strFirst = getCountryInfoFromSystem(Global.firstCountryKey);
        String strSecond = getCountryInfoFromSystem(Global.secondCountryKey);
        String strThird = getCountryInfoFromSystem(Global.thirdCountryKey);

        if (strFirst != null && !strFirst.equals("")) {
            Global.recentlySelectedLocationList.add(getLocationObjectFromString(strFirst));
        }

        if (strSecond != null && !strSecond.equals("")) {
            Global.recentlySelectedLocationList.add(getLocationObjectFromString(strSecond));
        }

        if (strThird != null && !strThird.equals("")) {
            Global.recentlySelectedLocationList.add(getLocationObjectFromString(strThird));
        }

        Global.locationListAdapter = new LocationListAdapter(this, R.layout.item_server_country_info, Global.recentlySelectedLocationList);
        lstServerCounty.setAdapter(Global.locationListAdapter);
        lstServerCounty.setOnItemClickListener(onCountryItemListener);
    }

    /**
     * Parses the stored form back: splits on '#' and takes the text after '!' in each of the four
     * parts, in id, name, ip, flag order. If the split does not give exactly four parts, as with a
     * name containing '#', every field stays an empty string.
     */
    private LocationObject getLocationObjectFromString(String strLocation) {
        LocationObject locationObject = new LocationObject("","","","");
        String[] arrCountryInfo = strLocation.split("#");
        if (arrCountryInfo.length == 4) {
            locationObject.countryId = arrCountryInfo[0].split("!")[1];
            locationObject.countryName = arrCountryInfo[1].split("!")[1];
            locationObject.countryIp = arrCountryInfo[2].split("!")[1];
            locationObject.countryFlag = arrCountryInfo[3].split("!")[1];
        }

        return locationObject;
    }


    /**
     * A tap connects to the tapped location unless an attempt is running; position indexes
     * Global.recentlySelectedLocationList, the list backing the adapter.
     */
    AdapterView.OnItemClickListener onCountryItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isConnecting) {
                LocationObject locationObject = Global.recentlySelectedLocationList.get(position);
                String strIpAddress = locationObject.countryIp + " 1194";
                Global.currentSelectedCountry = locationObject;
                startConnectionWithIpAddress(strIpAddress);
            }
        }
    };

    /**
     * Uses the system document picker on KitKat and later unless the preference asks for the old
     * chooser, and falls back to FileSelect when no picker intent is available. The result arrives
     * in onActivityResult under FILE_PICKER_RESULT_KITKAT or SELECT_PROFILE; the return value is
     * true in every case.
     */
    private boolean startImportConfigFilePicker() {
        boolean useSystemFilePicker = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Utils.alwaysUseOldFileChooser(thisActivity)) {
            useSystemFilePicker = startFilePicker();
        }

        if (!useSystemFilePicker) // No system file picker used, use our file picker instead
        {
            startImportConfig();
        }

        return true;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean startFilePicker() {
        Intent intent = Utils.getFilePickerIntent(this, Utils.FileType.OVPN_CONFIG);
        if (intent != null) {
            startActivityForResult(intent, FILE_PICKER_RESULT_KITKAT);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Opens the FileSelect activity; the chosen path comes back in the RESULT_PATH extra.
     */
    private void startImportConfig() {
        Intent intent = new Intent(thisActivity, FileSelect.class);
        intent.putExtra("com.alrolin.rose.NO_INLINE_SELECTION", true);
        intent.putExtra("WINDOW_TILE", R.string.import_configuration_file);
        startActivityForResult(intent, SELECT_PROFILE);
    }

    /**
     * Routes results by request code. A non-OK result returns in the first branch, so the branches
     * after it see only RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // The user refusing the VPN permission dialog is handled as a failed connect: timers stop,
        // any started tunnel is torn down and the next tap may connect again.
        if (resultCode != Activity.RESULT_OK) {

            if (requestCode == START_VPN_PROFILE) {
                connectFailed();
                stopDetectionTimer();
                stopVPN();
                lstServerCounty.setClickable(true);
                isConnecting = false;
            }
            return;
        }

        if (requestCode == START_VPN_CONFIG) {
            // The configured profile's UUID comes back as an extra, and the matching profile is
            // saved again.
            String configuredVPN = resultData.getStringExtra("com.alrolin.rose.profileUUID");

            VpnProfile profile = ProfileManager.get(thisActivity, configuredVPN);
            getPM().saveProfile(thisActivity, profile);

        } else if (requestCode == SELECT_PROFILE) {
            String filepath = resultData.getStringExtra("RESULT_PATH");
            // Wraps the chosen absolute path as a file: URI, so it takes the same import route as
            // picker results.
            Uri data = new Uri.Builder().path(filepath).scheme("file").build();
            startConfigImport(data);
        } else if (requestCode == IMPORT_PROFILE) {
            Object[] profiles = getPM().getProfiles().toArray();
            Log.e("ErRRRRRRRR",profiles.toString());
            // Takes the last profile in the manager's list as the one to start.
            final VpnProfile vp = (VpnProfile) profiles[profiles.length - 1];
            startOrStopVPN(vp);
        } else if (requestCode == FILE_PICKER_RESULT_KITKAT) {
            if (resultData != null) {

                Uri uri = resultData.getData();
                startConfigImport(uri);
            }
        } else if (requestCode == START_VPN_PROFILE) {
            // START_VPN_PROFILE arrives here either from the system permission dialog or from
            // launchVPN's direct call with null data, which this branch does not read.
            if (resultCode == Activity.RESULT_OK) {

                // start vpn
                if (mSelectedProfile.needUserPWInput(mTransientCertOrPCKS12PW, mTransientAuthPW) != 0) {
                    // A nonzero result from needUserPWInput means the profile still needs a
                    // password; the status switches to waiting for user input and nothing is
                    // launched, so the poll eventually times out.
                    VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                            ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                } else {
                    // Records the profile as recently used before starting it.
                    ProfileManager.updateLRU(this, mSelectedProfile);

                    VPNLaunchHelper.startOpenVpn(mSelectedProfile, getBaseContext());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    VpnStatus.logError(R.string.nought_alwayson_warning);
                }
            }
        }
    }

    /**
     * Shared ProfileManager instance used for every profile lookup and save here.
     */
    private ProfileManager getPM() {
        return ProfileManager.getInstance(thisActivity);
    }

    /**
     * Starts the background import and, 3000 ms later on the main thread, launches the last
     * profile in the list. The delay is the only ordering between the two. If the import has not
     * saved its profile by then, the list may still be empty after the removal in
     * startConnectionWithIpAddress; nothing launches and the poll times out.
     */
    private void startConfigImport(Uri uri) {
        doImportUri(uri);


        final Handler handler = new Handler();
        final Runnable runnable = new Runnable(){
            @Override
            public void run() {
                Object[] profiles = getPM().getProfiles().toArray();
                Log.e("ErRRRRRRRR",profiles.toString());
                if (profiles.length > 0) {
                    final VpnProfile vp = (VpnProfile) profiles[profiles.length - 1];
                    startOrStopVPN(vp);
                }
            }
        };

        handler.postDelayed(runnable,3000);

    }



    /**
     * Starts the profile unless a VPN is already active with this same UUID; there is no stop
     * branch.
     */
    private void startOrStopVPN(VpnProfile selectedProfile) {
        boolean result = VpnStatus.isVPNActive() && selectedProfile.getUUIDString().equals(VpnStatus.getLastConnectedVPNProfile());

        if (result == false) {
            startVPN(selectedProfile);
        }
    }

    /**
     * Saves the profile first so that ProfileManager.get can find it by UUID in startVpnFromValue.
     */
    private void startVPN(VpnProfile profile) {
        getPM().saveProfile(thisActivity, profile);

        startVpnFromValue(profile.getUUID().toString());
    }

    /**
     * Clears the VPN log when the clearlogconnect preference is on, which is its default, then
     * resolves the UUID. An unknown UUID logs an error and finishes this activity.
     */
    public void startVpnFromValue(String value) {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("clearlogconnect", true)) {
            VpnStatus.clearLog();
        }
        VpnProfile profile = ProfileManager.get(this, value);
        if (profile == null) {
            VpnStatus.logError(R.string.shortcut_profile_notfound);

            finish();
        } else {
            mSelectedProfile = profile;
            launchVPN();


        }
    }

    /**
     * Runs the profile's own checks and returns silently on any error, leaving the poll to time
     * out. VpnService.prepare returns an intent when the user has not yet granted VPN permission,
     * and that intent is started for START_VPN_PROFILE. A null result means permission is already
     * held, and onActivityResult is called directly with RESULT_OK.
     */
    private void launchVPN() {
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            return;
        }

        Intent intent = VpnService.prepare(this);
        // Check if we want to fix /dev/tun
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this);
        // Root-only options read from preferences: loading the tun module and changing the owner
        // of /dev/tun, both run through su.
        boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = prefs.getBoolean("loadTunModule", false);


        if (loadTunModule)
            execeuteSUcmd("insmod /system/lib/modules/tun.ko");


        // mCmfixed is set only after the chown exits with zero, so the chown is retried on each
        // launch until it succeeds once in this activity instance.
        if (usecm9fix && !mCmfixed) {
            execeuteSUcmd("chown system /dev/tun");

        }

        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Start the query
            try {
                // If no activity can handle the permission intent, the exception is swallowed and
                // no launch happens.
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }


    /**
     * Per instance: a new activity instance starts at false and runs the chown again.
     */
    private boolean mCmfixed = false;


    /**
     * Runs the command through su -c and blocks until it exits on the calling thread, which is the
     * main thread when called from launchVPN. IO or interrupt failures are logged to VpnStatus.
     */
    private void execeuteSUcmd(String command) {
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {
            int retval = pb.start().waitFor();
            if (retval == 0 && command.startsWith("chown"))
                mCmfixed = true;
        } catch (InterruptedException | IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }

    /**
     * Spins the swoosh every 50 ms on the UI thread: after a skipped first tick, each tick lowers
     * the angle by 9 degrees. A full turn takes 40 ticks, about 2 s, counter-clockwise. Each tick
     * also sets the grey image, and the timer runs until stopRotationTimer.
     */
    public void initRotationtimer() {
        final int[] currentConnectTimerTime = {0};
        rotationTimer = new Timer();
        rotationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                RoseVpnActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentConnectTimerTime[0] += 1000;

                        if (currentConnectTimerTime[0] > 1000) {
                            rotationAnlge = rotationAnlge - 9;
                            imgRotation.setImageResource(R.drawable.swoosh_grey);
                            imgRotation.setRotation(rotationAnlge);
                        }
                    }
                });
            }
        }, 50, 50);
    }

    public void stopRotationTimer() {
        if(rotationTimer!=null) { rotationTimer.cancel();
            rotationTimer = null;
        }
    }

    /**
     * Pads to two digits: 0 gives 00 and 7 gives 07; any value from 10 up is printed unchanged, so
     * 125 hours shows 125.
     */
    private String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Marks the connected profile as disconnected in ProfileManager, then asks the bound service
     * to stop; without a binding only the first step happens.
     */
    private void stopVPN() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                VpnStatus.logException(e);
            }
        }
    }

    /**
     * Path segments of the URI being imported. doImportUri sets them before the import task
     * starts, and findFileRaw uses them to search the config's own directories for referenced
     * files.
     */
    private transient List<String> mPathsegments;
    private void doImportUri(Uri data) {

        String possibleName = null;
        String scheme = data.getScheme();
        if (scheme != null && scheme.equals("file") || (data.getLastPathSegment() != null && (data.getLastPathSegment().endsWith(".ovpn") || data.getLastPathSegment().endsWith(".conf")))) {
            possibleName = data.getLastPathSegment();
            if (possibleName.lastIndexOf('/') != -1) {
                possibleName = possibleName.substring(possibleName.lastIndexOf('/') + 1);
            }
        }

        mPathsegments = data.getPathSegments();
        if (possibleName != null) {
            possibleName = possibleName.replace(".ovpn", "").replace(".conf", "");
        }

        startImportTask(data,possibleName);
    }

    /**
     * Reads and parses the config on a background thread and finishes on the main thread.
     * doInBackground returns 0 on success, -3 when parsing produced no profile and -2 on an IO or
     * security error. Only 0 leads to naming and saving the profile, and mResult carries the
     * profile between the two phases.
     */
    private void startImportTask(final Uri data,final String possibleName) {
        mImportTask= new AsyncTask<Void, Void, Integer>() {

            private ProgressBar mProgress;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Integer doInBackground(Void... params) {
                try {

                    // The stream comes from the ContentResolver, so both file: and content: URIs
                    // are read the same way.
                    InputStream is = getContentResolver().openInputStream(data);
                    doImport(is);
                    is.close();

                    if (mResult == null)
                        return -3;
                } catch (IOException | SecurityException se) {
                    // On Marshmallow and later a read failure may be a missing storage permission,
                    // so it is requested for file: URIs; the import itself is not retried here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkMarschmallowFileImportError(data);
                    }
                    return -2;
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {

                if (result == 0) {
                    // The name is made unique before saving, so an existing profile is not
                    // overwritten.
                    mResult.mName = getUniqueProfileName(possibleName);
                    userActionSaveProfile();
                }
            }

        }.execute();
    }

    /**
     * Request codes for startActivityForResult; each must stay distinct so that onActivityResult
     * can route the result.
     */
    private static final int RESULT_INSTALLPKCS12 = 7;
    private static final int START_VPN_PROFILE = 70;
    private static final int START_VPN_CONFIG = 92;
    private static final int FILE_PICKER_RESULT_KITKAT = 392;
    private static final int IMPORT_PROFILE = 231;
    private static final int SELECT_PROFILE = 43;

    /**
     * Requests READ_EXTERNAL_STORAGE only when it is not yet granted and the URI uses the file
     * scheme.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkMarschmallowFileImportError(Uri data) {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return;

        if (data != null && "file".equals(data.getScheme())) {
            doRequestSDCardPermission(PERMISSION_REQUEST_READ_URL);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void doRequestSDCardPermission(int requestid) {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestid);
    }

    /**
     * Request codes passed to requestPermissions.
     */
    private static final int PERMISSION_REQUEST_EMBED_FILES = 37231;
    private static final int PERMISSION_REQUEST_READ_URL = 37232;

    /**
     * Parses the config and converts it to a VpnProfile in mResult, then inlines the files it
     * references. A parse or IO error leaves mResult null, which the task reports as -3.
     */
    private void doImport(InputStream is) {


        ConfigParser cp = new ConfigParser();
        try {
            InputStreamReader isr = new InputStreamReader(is);
            cp.parseConfig(isr);
            mResult = cp.convertProfile();
            embedFiles(cp);
            return;
        } catch (IOException | ConfigParser.ConfigParseError e) {
        }

        // Ignore this is not an .ovpn file
        mResult = null;
    }

    /**
     * Import and launch state shared by the methods below: mResult holds the profile being
     * imported and mEmbeddedPwFile the inlined user/password file. The transient passwords are
     * passed to needUserPWInput.
     */
    private String mTransientAuthPW;
    private String mTransientCertOrPCKS12PW;
    private Uri mSourceUri;
    private VpnProfile mResult;
    private String mEmbeddedPwFile;

    /**
     * Replaces each file reference in mResult with content found on disk. The PKCS12 alias is the
     * file name without .p12, or a fixed label when the file cannot be found. The CRL is only
     * resolved to an absolute path, not inlined, because its embedFile call passes
     * onlyFindFilename as true.
     */
    void embedFiles(ConfigParser cp) {
        if (mResult.mPKCS12Filename != null) {
            File pkcsfile = findFileRaw(mResult.mPKCS12Filename);

            if (pkcsfile!=null) {
                mAliasName=pkcsfile.getName().replace(".p12", "");
            } else {
                mAliasName="Imported PKCS12";
            }
        }

        mResult.mCaFilename = embedFile(mResult.mCaFilename, Utils.FileType.CA_CERTIFICATE,false);
        mResult.mClientCertFilename = embedFile(mResult.mClientCertFilename, Utils.FileType.CLIENT_CERTIFICATE,false);
        mResult.mClientKeyFilename = embedFile(mResult.mClientKeyFilename, Utils.FileType.KEYFILE,false);
        mResult.mTLSAuthFilename = embedFile(mResult.mTLSAuthFilename, Utils.FileType.TLS_AUTH_FILE,false);
        mResult.mPKCS12Filename = embedFile(mResult.mPKCS12Filename, Utils.FileType.PKCS12,false);
        mResult.mCrlFilename = embedFile(mResult.mCrlFilename, Utils.FileType.CRL_FILE,true);

        if (cp != null) {
            mEmbeddedPwFile = embedFile(cp.getAuthUserPassFile(), Utils.FileType.USERPW_FILE, false);
        }
    }

    /**
     * findFile stores a null here for each file type it looks up.
     */
    private Map<Utils.FileType, FileSelectLayout> fileSelectMap =new HashMap<>();
    /**
     * Searches for a file named in the config; null or empty names return null. Candidate
     * directories are each prefix of the imported URI's path: segments sdcard, vpn, home.ovpn give
     * /sdcard/vpn/home.ovpn, /sdcard/vpn and /sdcard. The external storage root and / are added.
     * Each directory tries the name from its last component outward, so keys/ca.crt tries ca.crt,
     * then keys/ca.crt. The first readable file wins; in a HashSet, which directory wins when
     * several match is not fixed.
     */
    private File findFileRaw(String filename) {
        if ((filename == null) || (filename.equals(""))) {
            // no file selected
            return null;
        } else {
            // try to find file
            File root = Environment.getExternalStorageDirectory();
            HashSet<File> dirlist = new HashSet<File>();

            for (int i = mPathsegments.size() - 1; i >= 0; i--) {
                String path = "";
                for (int j = 0; j <= i; j++) {
                    path += "/" + mPathsegments.get(j);
                }

                // Document-provider paths carry a volume prefix before ':'. The part after it,
                // URL-decoded and without its last component, is resolved under the external
                // storage root, so /document/primary:vpn/home.ovpn adds the root's vpn directory.
                if (path.indexOf(':') != -1) {
                    if (path.lastIndexOf('/') > path.indexOf(':')) {
                        String dir = path.substring(path.indexOf(':') + 1, path.length());

                        try {
                            dir = URLDecoder.decode(dir, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }

                        dir = dir.substring(0, dir.lastIndexOf('/'));
                        dirlist.add(new File(root, dir));
                    }

                }

                dirlist.add(new File(path));
            }

            dirlist.add(root);
            dirlist.add(new File("/"));

            String[] filelist = filename.split("/");
            for (File rootdir : dirlist) {
                String suffix = "";
                for (int i = filelist.length - 1; i >= 0; i--) {
                    if (i == filelist.length - 1)
                        suffix = filelist[i];
                    else
                        suffix = filelist[i] + "/" + suffix;

                    File file = new File(rootdir, suffix);

                    if (file.canRead()) {
                        return file;
                    }
                }

            }

            return null;
        }
    }


    /**
     * Returns the value to store for a file reference. Null stays null, and content that is
     * already inlined is kept. A file that cannot be found gives null when onlyFindFilename is set
     * and the original name otherwise. A found file gives its absolute path when onlyFindFilename
     * is set, else its inlined content, base64 for PKCS12. A read error yields null, which clears
     * the reference.
     */
    private String embedFile(String filename, Utils.FileType type, boolean onlyFindFilename) {

        if (filename==null) {
            // Ignore
            return null;
        }


        if (VpnProfile.isEmbedded(filename)) {
            // Already embedded, nothing to do
            return filename;
        }

        File possibleFile = findFile(filename,type);

        if(possibleFile==null) {
            // Ignore if onlyFindFilename is set, the file is then probably not required
            return onlyFindFilename?null:filename;
        }

        if (onlyFindFilename)
            return possibleFile.getAbsolutePath();

        return readFileContent(possibleFile, type == Utils.FileType.PKCS12);
    }

    private File findFile(String filename, Utils.FileType type) {
        File foundfile = findFileRaw(filename);

        fileSelectMap.put(type, null);
        return foundfile;
    }
    
    /**
     * Produces the inline form [[NAME]] plus the file name plus [[INLINE]] plus the data. Binary
     * PKCS12 data is base64-encoded; other files are decoded with the platform default charset.
     */
    String readFileContent(File possibleFile, boolean base64encode) {
        byte[] filedata;
        try {
            filedata = readBytesFromFile(possibleFile);
        } catch (IOException e) {

            return null;
        }

        String data;
        if (base64encode) {
            data = Base64.encodeToString(filedata, Base64.DEFAULT);
        } else {
            data = new String(filedata);
        }

        return "[[NAME]]" + possibleFile.getName() + "[[INLINE]]" + data;
    }

    /**
     * Reads the whole file into memory and rejects files over 2*1024*1024 = 2,097,152 bytes. The
     * loop repeats read until the buffer is full or the stream ends, since one read may return
     * fewer bytes than asked.
     */
    private byte[] readBytesFromFile(File src) throws IOException {
        InputStream in = new FileInputStream(src);
        long length = src.length();

        // File is too large
        if(length > 2*1024*1024) {
            throw new IOException("File size of file to import too large.");
        }

        byte[] bytes = new byte[(int) length];

        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=in.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        in.close();
        return bytes;
    }

    /**
     * Prefers the name from the parsed config unless it is missing or the converter's default
     * converted Profile, then falls back to the name taken from the URI. While the name is null or
     * taken, it tries the converted_profile string, then converted_profile_i with 2, 3 and so on.
     * For example, if home is taken it tries converted_profile, and if that is taken too,
     * converted_profile_i with 2.
     */
    private String getUniqueProfileName(String possibleName) {

        String name = null;
        ProfileManager vpl = ProfileManager.getInstance(this);

        if ( (mResult.mName != null) && !"converted Profile".equals(mResult.mName)) {
            name = mResult.mName;
        } else {
            name = possibleName;
        }

        int i = 0;
        while (name == null || vpl.getProfileByName(name) != null) {
            i++;
            if (i == 1)
                name = getString(R.string.converted_profile);
            else
                name = getString(R.string.converted_profile_i, i);
        }

        return name;
    }

    private String mAliasName=null;
    /**
     * Saves mResult as a new profile unless there is none or a profile with that name already
     * exists. The save happens only when installPKCS12 returns null, that is when no PKCS12 data
     * is inlined.
     */
    private boolean userActionSaveProfile() {
        if(mResult==null)
            return true;

        VpnProfile vp = ProfileManager.getInstance(this).getProfileByName(mResult.mName);
        if (vp !=null)
        {
            return true;
        }
        // Files are embedded, save the profile
        Intent intent=installPKCS12();

        if(intent==null)
            saveProfile();

        return true;
    }

    /**
     * When PKCS12 data is inlined, builds a KeyChain install intent carrying the decoded bytes
     * and, when set, mAliasName as the certificate name; otherwise returns null.
     */
    private Intent installPKCS12() {
        String pkcs12DataEncoded = mResult.mPKCS12Filename;
        if (VpnProfile.isEmbedded(pkcs12DataEncoded)) {

            // We have PKCS12 to install, send intent to unlock our private key
            Intent inkeyintent = KeyChain.createInstallIntent();

            byte[] pkcs12data = Base64.decode(VpnProfile.getEmbeddedContent(pkcs12DataEncoded), Base64.DEFAULT);


            inkeyintent.putExtra(KeyChain.EXTRA_PKCS12, pkcs12data);

            if (mAliasName.equals(""))
                mAliasName = null;

            if (mAliasName != null)
                inkeyintent.putExtra(KeyChain.EXTRA_NAME, mAliasName);

            return inkeyintent;
        } else {
            return null;
        }

    }

    /**
     * Attaches an inlined user/password file to the profile if one was found, then adds the
     * profile, writes it and writes the profile list so it persists across restarts.
     */
    private void saveProfile() {

        ProfileManager vpl = ProfileManager.getInstance(this);

        if (!TextUtils.isEmpty(mEmbeddedPwFile))
            ConfigParser.useEmbbedUserAuth(mResult, mEmbeddedPwFile);


        vpl.addProfile(mResult);
        vpl.saveProfile(this, mResult);
        vpl.saveProfileList(this);
    }

    /**
     * With inlined PKCS12 data, authentication types 7 and 2 are switched to TYPE_USERPASS_PKCS12
     * and TYPE_PKCS12 respectively.
     */
    private void setAuthTypeToEmbeddedPKCS12() {
        if (VpnProfile.isEmbedded(mResult.mPKCS12Filename)) {
            if (mResult.mAuthenticationType == 7) {
                mResult.mAuthenticationType = VpnProfile.TYPE_USERPASS_PKCS12;
            }
            if (mResult.mAuthenticationType == 2) {
                mResult.mAuthenticationType = VpnProfile.TYPE_PKCS12;
            }
        }
    }

    /**
     * Both listener callbacks are empty; connection state reaches this screen only through the
     * detection timer's poll.
     */
    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
    }
}
