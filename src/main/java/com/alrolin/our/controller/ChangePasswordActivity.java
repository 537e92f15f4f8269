/*
 * Password change screen. The three fields are validated locally, then the new password for
 * Global.userEmail is posted to the change-password URL. A non-empty JSON array reply replaces
 * Global.userPassword and rewrites the auth file. A progress dialog, delayed by 50 ms and guarded
 * by isCommunicatedStatus, appears only when the reply is slow. showPasswordNotice shows each
 * result for two seconds and also dismisses the dialog. The bottom bar opens the VPN or connect
 * screen and finishes this one.
 */
package com.alrolin.our.controller;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrolin.our.Global;
import com.alrolin.our.OnMultiClickListener;
import com.alrolin.our.utils.dialog.CustomProgress;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.our.utils.network.HttpCall;
import com.alrolin.our.utils.network.HttpRequest;
import com.alrolin.rose.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	private LinearLayout layChagePassword;

	private LinearLayout btnBottomAccount;
	private LinearLayout btnBottomConnect;
	private LinearLayout btnBottomRose;
	private ImageView imgBottomAccount;
	private ImageView imgBottomConnect;
	private ImageView imgBottomRose;
	private TextView txtBottomAccount;
	private TextView txtBottomConnect;
	private TextView txtBottomRose;
	private TextView txtClose;
	private EditText edtOldPassword;
	private EditText edtNewPassword;
	private EditText edtConfirmPassword;
	private Button btnUpdatePassword;
	private TextView txtNotice;

	/**
	 * Set to false just before each request and to true in both reply branches; the delayed
	 * runnable in sendNewPassword reads it to decide whether to show the dialog.
	 */
	private boolean isCommunicatedStatus=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);

		thisActivity=this;
		thisContext=this;
		thisView=findViewById(R.id.lay_change_password);

		initBasicUI();
		// Marking this as the account screen turns an inherited gotoAccountActivity call into a
		// no-op here.
		Global.currentActivityFlag = Global.isAccountActivity;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Disables the transition animation when this screen is left.
		overridePendingTransition(0,0);
	}


	private void initBasicUI(){
		layChagePassword=findViewById(R.id.lay_change_password);
		imgBottomAccount=findViewById(R.id.img_bottom_account);
		imgBottomConnect=findViewById(R.id.img_bottom_connect);
		imgBottomRose=findViewById(R.id.img_bottom_rose);
		txtBottomAccount=findViewById(R.id.txt_bottom_account);
		txtBottomConnect=findViewById(R.id.txt_bottom_connect);
		txtBottomRose=findViewById(R.id.txt_bottom_rose);
		txtClose=findViewById(R.id.txt_close);
		txtClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		edtOldPassword=findViewById(R.id.edt_old_password);
		edtNewPassword=findViewById(R.id.edt_new_password);
		edtConfirmPassword=findViewById(R.id.edt_confirm_password);
		txtNotice=findViewById(R.id.txt_notice);
		btnUpdatePassword=findViewById(R.id.btn_update_password);
		btnUpdatePassword.setOnClickListener(new OnMultiClickListener() {
			@Override
			public void onMultiClick(View v) {
				updatePassword();
			}
		});
		btnBottomRose=findViewById(R.id.btn_bottom_rose);
		btnBottomRose.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onClick(View v) {
				// The tapped tab is highlighted before the switch; finish() removes this screen
				// from the back stack.
				imgBottomRose.setImageResource(R.drawable.rose_bottom);
				txtBottomRose.setTextColor(getResources().getColor(R.color.white));

				Intent intent = new Intent(thisContext, RoseVpnActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				thisActivity.startActivity(intent);
				finish();
			}
		});

		btnBottomConnect=findViewById(R.id.btn_bottom_connect);
		btnBottomConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgBottomConnect.setImageResource(R.drawable.connet_bottom);
				txtBottomConnect.setTextColor(getResources().getColor(R.color.white));

				Intent intent = new Intent(thisContext, ConnectActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				thisActivity.startActivity(intent);
				finish();
			}
		});

		btnBottomAccount=findViewById(R.id.btn_bottom_account);
		// The account tab is highlighted as the current one, and its click handler does nothing.
		imgBottomAccount.setImageResource(R.drawable.account_bottom);
		txtBottomAccount.setTextColor(getResources().getColor(R.color.white));
		btnBottomAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		///When VPN connected, bottom button color will connected color
		if (Global.isConnected){
			imgBottomRose.setImageResource(R.drawable.rose_bottom_connected);
			txtBottomRose.setTextColor(getResources().getColor(R.color.connected_button_text));
		}
	}


	/**
	 * The checks run in order and only the first failure is shown, so an empty old-password field
	 * reports "Please enter values." even if the new passwords also differ. The old password is
	 * compared with Global.userPassword on the device, and connectivity is checked last, so
	 * validation messages still appear offline.
	 */
	private void updatePassword(){
		if (edtOldPassword.getText().toString().equals("")) {
			showPasswordNotice("Please enter values.");
		}else if (edtNewPassword.getText().toString().equals("")) {
			showPasswordNotice("Please enter values.");
		}else if (edtConfirmPassword.getText().toString().equals("")) {
			showPasswordNotice("Please enter values.");
		}else if (!edtOldPassword.getText().toString().equals(Global.userPassword)) {
			showPasswordNotice("Old password is not correct.");
		}else if (!edtNewPassword.getText().toString().equals(edtConfirmPassword.getText().toString())){
			showPasswordNotice("Password not matching.");
		}else if (!isInternetConnected()){
			showPasswordNotice(getString(R.string.str_network_error));
		}else {
			sendNewPassword();
		}
	}


	private void showPasswordNotice(String strMessage) {
		// Each call posts its own hide. If two notices come within two seconds, the first one's
		// timer hides the second notice early.
		final Handler handler=new Handler();
		txtNotice.setText(strMessage);
		txtNotice.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				txtNotice.setVisibility(View.INVISIBLE);
				// Hiding the notice also dismisses any progress dialog, which covers the case
				// where it is still showing.
				CustomProgress.dismissDialog();
			}
		}, 2000);
	}


	private void sendNewPassword(){
		isCommunicatedStatus=false;

		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard so the notice and the dialog are not covered.
		inputMethodManager.hideSoftInputFromWindow(layChagePassword.getWindowToken(), 0);

		final Handler handler = new Handler();
		// If the reply arrives within 50 ms, isCommunicatedStatus is already true and the dialog
		// is never shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isCommunicatedStatus){
					CustomProgress.show(thisContext, "Loading...", false, null, false);
				}
			}
		}, 50);


		String strNewPassword = edtNewPassword.getText().toString();

		HttpCall apiCall = new HttpCall();
		apiCall.setMethodtype(HttpCall.POST);
		apiCall.setUrl(getString(R.string.str_url_change_password));

		HashMap<String,String> params=new HashMap<String, String>();
		// Only the account email and the new password are sent; the old password was checked on
		// the device and is not posted.
		params.put("name",Global.userEmail);
		params.put("password",strNewPassword);
		apiCall.setParams(params);

		new HttpRequest(){
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				try {
					isCommunicatedStatus=true;
					CustomProgress.dismissDialog();
					// The reply must be a JSON array; the "password" field of its first element
					// becomes the stored password.
					JSONArray accountsJson = new JSONArray(response);
					if (accountsJson.length() != 0) {
						txtNotice.setVisibility(View.GONE);
						JSONObject profile = accountsJson.getJSONObject(0);
						Global.userPassword=profile.getString("password");
						// Stores Global.isFirstLogin under Global.loginStatusKey in the "info"
						// preferences.
						setCountryInfoToSystem(Global.loginStatusKey, Global.isFirstLogin);
						// The auth file holds the email and the password on two lines, in the
						// folder named by the str_ovpn_folder_address resource.
						FileUtils.writeAuthFile(Global.userEmail+"\n"+Global.userPassword,getString(R.string.str_ovpn_folder_address));
						String strReturnMessage=getString(R.string.str_update_success);
						showPasswordNotice(strReturnMessage);
					}else {
						// An empty array means the server did not apply the change.
						String strReturnMessage=getString(R.string.str_update_error);
						showPasswordNotice(strReturnMessage);
					}
				} catch (JSONException e) {
					// A reply that is not parseable, or lacks "password", still clears the dialog
					// and shows the exception message.
					isCommunicatedStatus=true;
					CustomProgress.dismissDialog();
					String strReturnMessage=getString(R.string.str_update_error_with_exception);
					showPasswordNotice(strReturnMessage);
					e.printStackTrace();
				}
			}
		}.execute(apiCall);
	}
}
