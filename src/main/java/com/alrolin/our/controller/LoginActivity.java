/*
 * Runs the sign-in screen: it checks storage write permission, takes a user name and password
 * (typed, or stored after an earlier success), posts them to the users endpoint and reads the
 * first JSON record. A record whose subscription date has passed swaps the form for a reactivation
 * panel. Otherwise the user data goes into Global, an auth file is written, the stored login
 * values are updated, and the location list and a version file are fetched. Once the locations
 * arrive, the configuration file is downloaded, and the home activity opens only when that
 * download succeeds. Global.isFirstLoginStatus picks typed or stored credentials and is reset to
 * typed mode on most failures.
 */
package com.alrolin.our.controller;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrolin.our.Global;
import com.alrolin.our.OnMultiClickListener;
import com.alrolin.our.models.LocationObject;
import com.alrolin.our.utils.dialog.CustomProgress;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.our.utils.network.HttpCall;
import com.alrolin.our.utils.network.HttpRequest;
import com.alrolin.rose.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private static final int MULTI_PERMISSIONS = 888;
    /**
     * Each row pairs a permission string with a short label; checkExistInPermissionArray matches
     * on the first entry and appends the second to dialogString.
     */
    public static String[][] permissions = {{"android.permission.WRITE_EXTERNAL_STORAGE", "storage"}};

    private LinearLayout layLogin;
    private ImageView imgLogo;
    private TextView txtVersion;
    private EditText edtUserName;
    private EditText edtPassword;
    private TextView txtForgetPassword;
    private TextView txtSignUp;
    private Button btnLogin;
    private TextView txtShowNotice;
    private LinearLayout layLoginInfo;
    private LinearLayout layReactivateAccount;
    private Button btnReactivateAccount, btnDebug, btnWebivew;
    private TextView txtReactivateLogin;
    private TextView txtSiteLink;
    private LinearLayout layLogContatiner;

    /**
     * Dialog id that onCreateDialog answers with the horizontal download progress dialog; any
     * other id gets null.
     */
    public static final int progress_bar_type = 0;
    private ProgressDialog pDialog;
    /**
     * Counts taps on the logo; the version text is revealed and the count reset once it exceeds
     * five.
     */
    private int logoClickedCount = 0;
    /**
     * Becomes true once the current login response has been handled, so the spinner scheduled 50
     * ms after the request is not shown if the answer already came.
     */
    private boolean isCommunicatedStatus = false;
    /**
     * Path of a flag image relative to external storage, shared with DownloadImageFileFromURL,
     * which reads it when its background work starts rather than when it is created.
     */
    private String currentDownFile = "";
    /**
     * Comma-separated permission labels built by checkExistInPermissionArray; it starts empty so
     * the first label gets no leading separator.
     */
    private String dialogString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // These BaseActivity fields are what the click handlers, tryLogin and gotoHomeActivity use
        // as context and launcher.
        thisActivity = this;
        thisContext = this;
        thisView = findViewById(R.id.lay_log_in);
        initBasicUI();

        // isStoragePermissionGranted also starts the system request when permission is missing, so
        // this toast can appear while that dialog is still open.
        if (!isStoragePermissionGranted()) {
            Toast.makeText(thisContext, "permission denied", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored status selects the mode: an empty value or the first-login marker means the
        // fields must be filled in; any other value means an earlier login succeeded, so stored
        // credentials are sent at once.
        if (getCountryInfoFromSystem(Global.loginStatusKey).equals(Global.isFirstLogin) || getCountryInfoFromSystem(Global.loginStatusKey).equals("")) {
            layLogContatiner.setVisibility(View.VISIBLE);
            Global.isFirstLoginStatus = true;
        } else {
            layLogContatiner.setVisibility(View.VISIBLE);
            Global.isFirstLoginStatus = false;

            // Runs on every resume in stored mode, so coming back to this screen repeats the
            // login.
            autoLogin();
        }
    }

    private void initBasicUI() {
        layLogin = findViewById(R.id.lay_log_in);

        txtVersion = findViewById(R.id.txt_version);
        imgLogo = findViewById(R.id.img_logo);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs before the increment, so the first reveal comes on the seventh
                // tap (count 6 > 5); after the reset and increment the count is 1, so each later
                // reveal takes six more taps and appends another " : version" to the text.
                if (logoClickedCount > 5) {
                    txtVersion.setVisibility(View.VISIBLE);
                    txtVersion.setText(txtVersion.getText().toString() + " : " + Global.strAppVersion);
                    logoClickedCount = 0;
                }
                logoClickedCount++;
            }
        });

        layLogContatiner = findViewById(R.id.lay_login_container);
        edtUserName = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        txtForgetPassword = findViewById(R.id.txt_forget_password);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoFogotPasswordPage();
            }
        });
        txtSignUp = findViewById(R.id.txt_sign_up);
        txtSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSiginUp();
            }
        });
        txtSiteLink = findViewById(R.id.txt_link_site);
        // Test builds change only the shown text; a click still opens the str_url_site address.
        if (Global.isTest) {
            txtSiteLink.setText("www.vpnservice.example");
        }
        txtSiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSitePage();
            }
        });
        btnLogin = findViewById(R.id.btn_login);
        // Login needs the permission check first; when permission is missing the check only starts
        // the request, and the user has to tap again afterwards.
        btnLogin.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                if (isStoragePermissionGranted())
                    tryLogin();
            }
        });
        btnDebug = findViewById(R.id.btn_debug);
        btnDebug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoDebugPage();
            }
        });
        btnWebivew = findViewById(R.id.btn_webview);
        btnWebivew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWebView();
            }
        });

        txtShowNotice = findViewById(R.id.txt_notice);
        layLoginInfo = findViewById(R.id.login_information);
        layLoginInfo.setVisibility(View.VISIBLE);
        layReactivateAccount = findViewById(R.id.lay_account_reactive);
        layReactivateAccount.setVisibility(View.GONE);
        btnReactivateAccount = findViewById(R.id.btn_reactive_account);
        btnReactivateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoReactivateAccountPage();
            }
        });
        txtReactivateLogin = findViewById(R.id.txt_reactive_login);
        txtReactivateLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layLoginInfo.setVisibility(View.VISIBLE);
                layReactivateAccount.setVisibility(View.GONE);
            }
        });
        // Test builds prefill both fields so a login can be sent without typing.
        if (Global.isTest) {
            edtPassword.setText("PASSWORD_PLACEHOLDER");
            edtUserName.setText("testuser");
        }
    }

    /**
     * Stored-credential login from onResume, gated by the same permission check as the button.
     */
    private void autoLogin() {
        if (isStoragePermissionGranted())
            tryLogin();
    }

    private void gotoGooglePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_google_page)));
        startActivity(intent);
    }

    /**
     * Acts only when both fields are filled; Uri.encode percent-encodes each value, so an "&" or
     * "=" in a password cannot split the query string.
     */
    private void gotoDebugPage() {
        if (!edtPassword.getText().toString().equals("") && !edtUserName.getText().toString().equals("")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://accounts.example/vpn/users.php?name=" + Uri.encode(edtUserName.getText().toString()) + "&password=" + Uri.encode(edtPassword.getText().toString())));
            startActivity(intent);
        }
    }

    /**
     * Passes the target and the form body to WebViewActivity through Global, which it reads in
     * onCreate, so both must be set before startActivity.
     */
    private void showWebView() {

        String url = "http://accounts.example/vpn/users.php";
        Global.webviewString = url;
        Global.webviewPostData = "name=" + Uri.encode(edtUserName.getText().toString()) + "&password=" + Uri.encode(edtPassword.getText().toString());
        Intent intent = new Intent(thisContext, WebViewActivity.class);
        // CLEAR_TOP removes activities above an existing instance in the task, and
        // REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        thisActivity.startActivity(intent);

    }

    /**
     * Each goto method opens a string-resource address in whichever app handles ACTION_VIEW for
     * it.
     */
    private void gotoReactivateAccountPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_reactivate_account)));
        startActivity(intent);
    }

    private void gotoFogotPasswordPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_forgot_password)));
        startActivity(intent);
    }

    private void gotoSiginUp() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_sign_up)));
        startActivity(intent);
    }

    private void gotoSitePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.str_url_site)));
        startActivity(intent);
    }

    /**
     * Sends one login attempt; the result arrives later in onResponse, which alone decides between
     * the error notice, the reactivation panel and the location and file chain that leads to the
     * home screen.
     */
    private void tryLogin() {
        // Reset for this attempt so the delayed spinner below can still show.
        isCommunicatedStatus = false;
        // Empty fields block only typed mode; stored mode ignores the fields and goes on to the
        // network check.
        if (!checkValidation() && Global.isFirstLoginStatus) {
            String mStrMessage = getString(R.string.str_incorrect_error);
            showValidationNotice(mStrMessage);
        } else if (!isInternetConnected()) {
            // Without a network, stored mode falls back to typed mode, so the next attempt uses
            // the fields rather than the stored values.
            if (!Global.isFirstLoginStatus) {
                Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT)
                        .show();
                layLogContatiner.setVisibility(View.VISIBLE);
                Global.isFirstLoginStatus = true;
            }
            String mStrMessage = getString(R.string.str_network_error);
            showValidationNotice(mStrMessage);
            CustomProgress.dismissDialog();
        } else {
            // The keyboard is hidden before the spinner so it does not cover the progress dialog.
            final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(layLogin.getWindowToken(),
                    0);

            // The spinner is shown after 50 ms and only if no response has been handled by then,
            // so fast replies cause no flicker.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isCommunicatedStatus)
                        CustomProgress.show(thisContext, "Loading...", false, null, false);
                }
            }, 50);

            final String userName;
            final String password;
            // Typed mode reads the fields; stored mode reads the values saved by the last
            // successful login.
            if (Global.isFirstLoginStatus) {
                userName = edtUserName.getText().toString();
                password = edtPassword.getText().toString();
            } else {
                userName = getCountryInfoFromSystem(Global.userNameKey);
                password = getCountryInfoFromSystem(Global.userPasswordKey);
            }

            HttpCall httpCall = new HttpCall();
            httpCall.setMethodtype(HttpCall.POST);
            httpCall.setUrl(getString(R.string.str_url_get_users));
            HashMap<String, String> param = new HashMap<String, String>();
            param.put("name", userName);
            param.put("password", password);
            httpCall.setParams(param);

            HttpRequest httpRequest = new HttpRequest() {
                @Override
                public void onResponse(String response) {
                    super.onResponse(response);
                    try {
                        // Set first, before any branch or exception, so every handled reply counts
                        // as answered for the delayed spinner.
                        isCommunicatedStatus = true;
                        // A bare "0 results" reply means no matching user; it is checked first
                        // because it is not a JSON array and would otherwise land in the
                        // JSONException branch.
                        if (response.equals("0 results")) {
                            Global.isFirstLoginStatus = true;
                            String mStrMessage = getString(R.string.str_incorrect_error);
                            showValidationNotice(mStrMessage);
                            CustomProgress.dismissDialog();
                        } else {
                            JSONArray jsonArray = new JSONArray(response);
                            if (jsonArray.length() != 0) {
                                // Only the first record is used when several come back.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                String expireDate = jsonObject.getString("subscr_expires");

                                // A "yyyy-MM-dd" value parses to midnight at the start of that day
                                // in the device time zone, so the account counts as expired from
                                // that moment, including the whole named day.
                                long expireTime = sdf.parse(expireDate).getTime();
                                if (System.currentTimeMillis() > expireTime) {
                                    Global.isFirstLoginStatus = true;
                                    CustomProgress.dismissDialog();
                                    // An expired account hides the form and shows the reactivation
                                    // panel; txtReactivateLogin switches back.
                                    layLoginInfo.setVisibility(View.GONE);
                                    layReactivateAccount.setVisibility(View.VISIBLE);
                                } else {
                                    Global.userName = jsonObject.getString("name");
                                    Global.userEmail = jsonObject.getString("email");
                                    Global.userSubscrType = jsonObject.getString("subscr_type");
                                    Global.userPassword = jsonObject.getString("password");
                                    Global.userSubscrExpireDate = jsonObject.getString("subscr_expires");
                                    // The auth file holds the sent user name and password on two
                                    // lines, in the folder named by str_ovpn_folder_address.
                                    FileUtils.writeAuthFile(userName + "\n" + password, getString(R.string.str_ovpn_folder_address));
                                    setCountryInfoToSystem(Global.loginStatusKey, Global.noFirstLogin);
                                    // The stored user name is the email and the stored password is
                                    // the server's password field, both from the reply; the next
                                    // stored-mode login posts exactly these.
                                    setCountryInfoToSystem(Global.userNameKey, Global.userEmail);
                                    setCountryInfoToSystem(Global.userPasswordKey, Global.userPassword);

                                    // Both requests run at the same time; only the location chain
                                    // ends in gotoHomeActivity, and the version download reports
                                    // nothing back.
                                    getAllLocations("");
                                    downloadVersionFile();
                                }
                            } else {
                                String mStrMessage = getString(R.string.str_incorrect_error);
                                showValidationNotice(mStrMessage);
                                CustomProgress.dismissDialog();
                                Global.isFirstLoginStatus = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isCommunicatedStatus = true;
                        String mStrMessage = getString(R.string.str_network_error);
                        showValidationNotice(mStrMessage);
                        CustomProgress.dismissDialog();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
            };

            httpRequest.execute(httpCall);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                // Built and shown with a 0 to 100 scale for percentage progress;
                // setCancelable(true) lets the back key close it.
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * mkdir creates only the last path segment, so the parent folder under external storage must
     * already exist; the configuration download then runs on an AsyncTask.
     */
    private void downloadOvpnFile() {
        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.str_ovpn_folder_address));
        if (!file.isDirectory()) {
            file.mkdir();
        }
        new DownloadFileFromURL().execute(getString(R.string.str_url_ovpn_download));
    }

    /**
     * The version file is written by DownloadVersionFileFromURL, whose onPostExecute does nothing,
     * so its outcome never reaches the UI.
     */
    private void downloadVersionFile() {
        new DownloadVersionFileFromURL().execute(getString(R.string.str_url_version_mario_download));
    }

    /**
     * Makes sure the flag folder exists, then for each location shows its flag value as a toast
     * when the matching "<country name>.png" file is missing; a final toast follows the last item,
     * so an empty list gives only the size toast.
     */
    private void downloadFlagImage() {
        Toast.makeText(thisContext, "size: " + Global.locationObjectArrayList.size(), Toast.LENGTH_SHORT).show();
        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.str_ovpn_flag_address));
        if (!file.isDirectory()) {
            file.mkdir();
        }
        for (int i = 0; i < Global.locationObjectArrayList.size(); i++) {
            // Overwritten on every pass, so after the loop it names the last location's file.
            currentDownFile = getString(R.string.str_ovpn_flag_address) + "/" + Global.locationObjectArrayList.get(i).countryName + ".png";
            if(!(new File(Environment.getExternalStorageDirectory() + currentDownFile)).exists()) {
                Toast.makeText(thisContext, Global.locationObjectArrayList.get(i).countryFlag, Toast.LENGTH_SHORT).show();
            }
            if (i == Global.locationObjectArrayList.size() - 1) {
                Toast.makeText(thisContext, "downloading complete", Toast.LENGTH_SHORT).show();
            }

        }


    }

    /**
     * True only when both fields are non-empty; whitespace counts as content.
     */
    private boolean checkValidation() {
        return !(edtUserName.getText().toString().equals("") || edtPassword.getText().toString().equals(""));
    }

    /**
     * Shows the message for two seconds, then hides it with INVISIBLE (keeping its layout space)
     * and dismisses the spinner, so callers that already dismissed it are not affected by the
     * second call.
     */
    private void showValidationNotice(String strMessage) {
        final Handler handler = new Handler();
        txtShowNotice.setVisibility(View.VISIBLE);
        txtShowNotice.setText(strMessage);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                txtShowNotice.setVisibility(View.INVISIBLE);
                CustomProgress.dismissDialog();
            }
        }, 2000);

    }

    /**
     * Both global lists are replaced before the request, so the earlier entries are gone even if
     * the request fails; each parsed LocationObject is added to both lists.
     */
    private void getAllLocations(String param_location) {
        HttpCall httpCall = new HttpCall();
        Global.locationObjectArrayList = new ArrayList<LocationObject>();
        Global.allLocationObjectArrayList = new ArrayList<LocationObject>();
        httpCall.setMethodtype(HttpCall.POST);
        httpCall.setUrl(getString(R.string.str_url_location));
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("location", param_location);
        httpCall.setParams(param);
        HttpRequest httpRequest = new HttpRequest() {
            @Override
            public void onResponse(String response) {
                super.onResponse(response);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array stops the chain here: the spinner is closed and no download
                    // or navigation follows.
                    if (jsonArray.length() != 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String countryId = jsonObject.getString("location_id");
                            String countryName = jsonObject.getString("location");
                            String countryIP = jsonObject.getString("IP");
                            String countryURL = jsonObject.getString("URL");
                            LocationObject locationObject = new LocationObject(countryId, countryName, countryIP, countryURL);
                            Global.locationObjectArrayList.add(locationObject);
                            Global.allLocationObjectArrayList.add(locationObject);
                        }
                        // Started only after the whole array has been parsed, so the home screen
                        // never opens with a partial list.
                        downloadOvpnFile();
                    } else {
                        CustomProgress.dismissDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    CustomProgress.dismissDialog();
                    String mStrMessage = getString(R.string.str_network_error);
                    showValidationNotice(mStrMessage);
                }

            }
        };

        httpRequest.execute(httpCall);

    }

    /**
     * Clears the recent selections before opening the home activity with the same reorder flags as
     * showWebView.
     */
    private void gotoHomeActivity() {
        Global.recentlySelectedLocationList = new ArrayList<LocationObject>();
        Intent intent = new Intent(thisContext, RoseVpnActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        thisActivity.startActivity(intent);
    }

    /**
     * Matches by substring on the permission string, so a short part such as "STORAGE" also
     * matches; labels are appended on every call without removing repeats, e.g. two calls give
     * "storage, storage".
     */
    private void checkExistInPermissionArray(String permissionString) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i][0].contains(permissionString)) {
                if (!dialogString.equals(""))
                    dialogString = dialogString + ", ";
                dialogString = dialogString + permissions[i][1];
            }
        }

    }

    //============Check Permission=================//
    public boolean isStoragePermissionGranted() {
        // On API 23 and above a missing grant starts the request with code 1 and returns false at
        // once without waiting; below that the install-time grant is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.e("-------", "Permission is granted");
                return true;
            } else {

                Log.v("+++++++", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v("*******", "Permission is granted");
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Log.v("&&&&&&&&","Permission: "+permissions[0]+ "was "+grantResults[0]);
        }
    }


    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Copies the body of f_url[0] to the configuration file path under external storage;
            // returning the URL means success and null means failure, which onPostExecute turns
            // into navigation or an error notice.
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                // This connection is used only for the content length; url.openStream opens a
                // second connection for the body.
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + getString(R.string.str_ovpn_file_address));

                // Reads at most 1024 bytes per pass from the 8192-byte buffered stream.
                byte data[] = new byte[1024];

                long total = 0;

                // The percent comes from the bytes read so far over the content length, e.g. 1024
                // of 4096 gives (1024 * 100) / 4096 = 25.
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
                // Reached only when the whole body was copied; any exception falls through to the
                // null return.
                return f_url[0];

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
            } finally {
                FileUtils.close(output, input);
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {

            // Closes the spinner shown since tryLogin; success opens the home activity, while
            // failure shows the network error and stays here.
            CustomProgress.dismissDialog();
            if (file_url != null)
                gotoHomeActivity();
            else
                showValidationNotice(getString(R.string.str_network_error));
        }

    }

    //=======Downlod Version file==========//

    class DownloadVersionFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Same copy loop as DownloadFileFromURL but into the version file path; it returns
            // null on every path, so callers cannot tell success from failure.
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + getString(R.string.str_version_file_address));

                byte data[] = new byte[1024];

                long total = 0;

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

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
            } finally {
                FileUtils.close(output, input);
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {

        }

    }

    class DownloadImageFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            // Same copy loop, writing to external storage plus currentDownFile as read on the
            // background thread when this line's method runs.
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream to write file
                output = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + currentDownFile);

                byte data[] = new byte[1024];

                long total = 0;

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

            } catch (Exception e) {
                Log.e("Error: ", "" + e.getMessage());
            } finally {
                FileUtils.close(output, input);
            }

            return null;
        }

        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(String file_url) {

        }

    }

}
