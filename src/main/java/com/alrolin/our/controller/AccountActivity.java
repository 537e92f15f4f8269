/*
 * Shows the signed-in account screen: email, subscription plan and renewal date from Global, the
 * app version with an optional update button, links to help pages, and bottom tabs that move to
 * the other screens. While resumed it binds to OpenVPNService, so logout can stop a running tunnel
 * through the bound interface. A transparent overlay is shown on create and hidden a short delay
 * after each resume. The update button downloads an APK on a background AsyncTask, checks that its
 * signatures equal the installed app's, and only then opens the system installer.
 */
package com.alrolin.our.controller;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrolin.our.Global;
import com.alrolin.our.utils.dialog.CustomProgress;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.rose.R;
import com.alrolin.rose.core.IOpenVPNServiceInternal;
import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VpnStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AccountActivity extends BaseActivity {

    private ImageView imgBottomAccount;
    private ImageView imgBottomRose;
    private ImageView imgBottomConnect;

    private LinearLayout btnBottomAccount;
    private LinearLayout btnBottomRose;
    private LinearLayout btnBottomConnect;

    private TextView txtBottomAccount;
    private TextView txtBottomRose;
    private TextView txtBottomConnect;

    private TextView txtSubscriptionType;
    private TextView txtAutoReNew;
    private TextView txtAppVersion;
    private TextView txtUserEmail;

    private LinearLayout layUpdateVersion;

    private Button btnLogout;
    private Button btnUpdate;

    private LinearLayout layContactUs;
    private LinearLayout layQuestions;
    private LinearLayout layTermsUse;
    private LinearLayout layPrivacyPolice;

    private TextView txtChangePassword;

    private LinearLayout layContainer;
    private LinearLayout layTransparent;

    /**
     * installAPk opens this path, while the download writes to external storage plus
     * str_apk_file_address; the two must name the same file for the installer to receive the
     * downloaded archive.
     */
    private String mSavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "ORoseVPN" + File.separator + "RoseVPN.apk";

    /**
     * Null until the service binding connects and again after it drops; stopVPN skips the remote
     * call while it is null.
     */
    private IOpenVPNServiceInternal mService;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // BaseActivity fields that the navigation and logout code below use as the current
        // activity and context.
        thisActivity = AccountActivity.this;
        thisContext = AccountActivity.this;
        thisView = findViewById(R.id.lay_activity_account);
        Global.currentActivityFlag = Global.isAccountActivity;

        initBasicUI();

        //set subscription info
        try {
            showSubscriptionInfo();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound here and unbound in onPause, so the service interface exists only while this
        // screen is resumed; BIND_AUTO_CREATE starts the service if it is not running.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("com.alrolin.rose.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // make button clickable
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                makeUIClickable();
            }
        }, Global.makeClickabletime);
    }

    @Override
    protected void onPause() {
        // mConnection is assigned at construction and never cleared, so unbinding always runs,
        // matching the bind in onResume.
        if (mConnection != null)
            unbindService(mConnection);
        super.onPause();
        // Passing 0 for both animations suppresses the transition when leaving this screen.
        overridePendingTransition(0, 0);
    }

    private void initBasicUI()
    {
        imgBottomAccount= findViewById(R.id.img_bottom_account);
        imgBottomConnect   = findViewById(R.id.img_bottom_connect);
        imgBottomRose    = findViewById(R.id.img_bottom_rose);

        txtBottomAccount = findViewById(R.id.txt_bottom_account);
        txtBottomConnect = findViewById(R.id.txt_bottom_connect);
        txtBottomRose    = findViewById(R.id.txt_bottom_rose);

        layContactUs = findViewById(R.id.lay_contact_us);
        btnUpdate = findViewById(R.id.btn_update);
        txtUserEmail = findViewById(R.id.txt_user_account);
        // Global.userEmail must be non-null here; an empty value leaves the layout's default text.
        if(!Global.userEmail.equals(""))
        {
            txtUserEmail.setText(Global.userEmail);
        }
        txtAppVersion = findViewById(R.id.txt_app_version);
        layUpdateVersion = findViewById(R.id.lay_update_version);
        // An up-to-date app shows the version with a suffix string and hides the update area;
        // otherwise the bare version and the update button appear.
        if(Global.isLastVersion) {
            txtAppVersion.setText("RoseVPN v"+Global.strAppVersion+" - " + getResources().getString(R.string.str_app_version));
            layUpdateVersion.setVisibility(View.GONE);

        } else {
            txtAppVersion.setText("RoseVPN v"+Global.strAppVersion);
            layUpdateVersion.setVisibility(View.VISIBLE);
            btnUpdate.setVisibility(View.VISIBLE);
        }

        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadAPK();
            }
        });

        layContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each link opens its URL, taken from a string resource, in whatever app handles
                // ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_contact_us)));
                startActivity(browserIntent);

            }
        });

        layQuestions = findViewById(R.id.lay_questions);
        layQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_questions)));
                startActivity(browserIntent);
            }
        });

        layPrivacyPolice = findViewById(R.id.lay_privacy_policy);
        layPrivacyPolice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_privacy_policy)));
                startActivity(browserIntent);
            }
        });

        layTermsUse = findViewById(R.id.lay_terms_of_use);
        layTermsUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_terms_use)));
                startActivity(browserIntent);
            }
        });

        txtChangePassword = findViewById(R.id.txt_change_password);
        txtChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoChangePasswordActivity();
            }
        });

        btnBottomRose    = findViewById(R.id.btn_bottom_rose);
        btnBottomRose.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                // Highlights the tab, then finish returns to the activity below this one in the
                // back stack.
                imgBottomRose.setImageResource(R.drawable.rose_bottom);
                txtBottomRose.setTextColor(getResources().getColor(R.color.white));

                finish();
            }
        });

        // While a tunnel is marked connected, the rose tab uses the connected icon and text color.
        if(Global.isConnected)
        {
            imgBottomRose.setImageResource(R.drawable.rose_bottom_connected);
            txtBottomRose.setTextColor(getResources().getColor(R.color.connected_button_text));
        }

        btnBottomConnect = findViewById(R.id.btn_bottom_connect);
        btnBottomConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                imgBottomConnect.setImageResource(R.drawable.connet_bottom);
                txtBottomConnect.setTextColor(getResources().getColor(R.color.white));

                Intent intent = new Intent(thisContext, ConnectActivity.class);
                // finish removes this screen after ConnectActivity is started, so Back does not
                // return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                thisActivity.startActivity(intent);
                finish();
            }
        });

        btnBottomAccount = findViewById(R.id.btn_bottom_account);
        // The account tab is always drawn selected here, and its click handler is empty because
        // this screen is already showing.
        imgBottomAccount.setImageResource(R.drawable.account_bottom);
        txtBottomAccount.setTextColor(getResources().getColor(R.color.white));
        btnBottomAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        btnLogout = findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tryLogOut();
            }
        });

        txtSubscriptionType = findViewById(R.id.txt_subscription_type);
        txtAutoReNew   = findViewById(R.id.package_renew_date);

        /// hide main view
        layContainer    = findViewById(R.id.lay_container);
        layTransparent = findViewById(R.id.lay_transparent);
        // Stays visible from create until makeUIClickable hides it after each resume.
        layTransparent.setVisibility(View.VISIBLE);
    }

    private void makeUIClickable() {
        layTransparent.setVisibility(View.GONE);
    }

    /**
     * Opens the archive at external storage plus Global.updateAPKUri with a file Uri, in any app
     * that handles the package-archive type.
     */
    private void updateVersion()
    {
        Intent openFile = new Intent(Intent.ACTION_VIEW);

        openFile.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory() + Global.updateAPKUri)),"application/vnd.android.package-archive");
        openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(openFile);
    }

    private void installAPk(){
        int currentapiVersion = Build.VERSION.SDK_INT;

        File apk = new File(mSavePath);
        Intent i = new Intent(Intent.ACTION_VIEW);

        // From Android N on, the archive is shared through a FileProvider content Uri with a read
        // grant, and the authority string must match the provider declared for the app; earlier
        // versions take a plain file Uri.
        if(currentapiVersion >= Build.VERSION_CODES.N){
            Uri apkUri = FileProvider.getUriForFile(thisContext,"com.alrolin.rose.fileProvider",apk);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(apkUri,"application/vnd.android.package-archive");
        }else{
            i.setDataAndType(Uri.fromFile(apk),"application/vnd.android.package-archive");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        PendingIntent pi =
                PendingIntent.getActivity(this, 0,
                        i, PendingIntent.FLAG_UPDATE_CURRENT);

        startActivity(i);
    }

    /**
     * Maps the stored plan code to a label and shows empty text for any other code;
     * Global.userSubscrType must be non-null. The expiry date is parsed as yyyy-MM-dd and
     * reformatted as weekday, day without a leading zero, short month and year, in the default
     * locale.
     */
    private void showSubscriptionInfo() throws ParseException {
        if(Global.userSubscrType.equals(Global.monthlySubscription)) {
            txtSubscriptionType.setText(getString(R.string.str_monthly_subscription));
        } else if(Global.userSubscrType.equals(Global.sixMonthSubscription)) {
            txtSubscriptionType.setText(getString(R.string.str_six_month_subscription));
        } else if(Global.userSubscrType.equals(Global.yearSubscription)) {
            txtSubscriptionType.setText(getString(R.string.str_year_subscription));
        } else if(Global.userSubscrType.equals(Global.twoYearSubscription)) {
            txtSubscriptionType.setText(getString(R.string.str_two_year_subscription));
        } else {
            txtSubscriptionType.setText("");
        }


        String date = Global.userSubscrExpireDate;
        Date expiredDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        String renewDate = new SimpleDateFormat("EEE, d MMM yyyy").format(expiredDate);

        txtAutoReNew.setText(getString(R.string.subscription_date) + " " +  renewDate);
    }

    private void gotoChangePasswordActivity() {

        Intent intent = new Intent(thisContext, ChangePasswordActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        thisActivity.startActivity(intent);
    }


    /**
     * Clears the stored credentials, plan and email, stops the VPN while the service is still
     * bound, and marks the login status as first login. It then writes an empty auth file, opens
     * LoginActivity and finishes. The connection timer is stopped last; finish only schedules
     * teardown, so the call still runs.
     */
    private void tryLogOut() {

        Global.userName = "";
        Global.userPassword = "";

        Global.userSubscrType = "";
        Global.userEmail = "";

        // Must run before finish and the unbind in onPause, since stopVPN needs mService.
        stopVPN();

        Global.isConnected = false;

        setCountryInfoToSystem(Global.loginStatusKey, Global.isFirstLogin);
        FileUtils.writeAuthFile("",getString(R.string.str_ovpn_folder_address));

        // Go to login activity
        Intent intent = new Intent(thisContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        thisActivity.startActivity(intent);
        finish();
        // manage timer
        stopConnectionTimer();  // stop timer
    }


    private void stopVPN() {

        // The profile is marked disconnected first, so it is recorded even when the service is
        // unbound and the remote stop is skipped.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mService != null) {
            try {
                mService.stopVPN(false);
            } catch (RemoteException e) {
                // A failed remote call is logged through VpnStatus and not rethrown.
                VpnStatus.logException(e);
            }
        }

    }

    //========================== Download logic ======================================
    private void downloadAPK()
    {
        // The progress dialog stays up until onPostExecute dismisses it, on success or failure.
        CustomProgress.show(this, "downloading...", false, null, false);

        //if no this directory, create
        File directory = new File(Environment.getExternalStorageDirectory() + getString(R.string.str_ovpn_folder_address));
        // mkdir creates only the last folder, so the external storage root must already exist.
        if(!directory.isDirectory())
        {
            directory.mkdir();
        }

        // The task runs off the main thread and reports back in onPostExecute with the saved path
        // or null.
        new DownloadFileFromURL().execute(getString(R.string.str_url_apk_mario_download));
    }

    /**
     * True only when the archive can be read, carries at least one signature, and its signature
     * array equals the installed app's in the same order; a missing package name gives false.
     */
    private boolean hasOwnSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the file named by the first argument to external storage and returns the saved
     * path, or null when any step throws.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                // This connection is used only for the content length; the bytes are read through
                // a second stream from url.openStream.
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                String target = Environment.getExternalStorageDirectory().toString()
                        + getString(R.string.str_apk_file_address);
                output = new FileOutputStream(target);
                byte data[] = new byte[1024];

                long total = 0;

                // Reads up to 1024 bytes per pass. Progress is total times 100 divided by the
                // length, so 512000 of 1024000 bytes publishes 50, though onProgressUpdate ignores
                // it.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return target;

            } catch (Exception e) {
                // Any failure, including network and file errors, is logged and falls through to
                // return null.
                Log.e("Error: ", "" + e.getMessage());
            } finally {
                // Runs on both the success and the failure path, passing both streams to
                // FileUtils.close.
                FileUtils.close(output, input);
            }

            return null;
        }

        /**
         * Progress updates are ignored
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {

            // dismiss the dialog after the file was downloaded
            CustomProgress.dismissDialog();

            // Installs only when a file was saved and its signatures match the running app. A
            // saved file whose signature differs gets no message, while a null path shows the
            // network error toast.
            if (file_url != null && hasOwnSignature(new File(file_url))) {
                installAPk();
            } else if (file_url == null) {
                Toast.makeText(AccountActivity.this, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
            }
        }

    }
}
