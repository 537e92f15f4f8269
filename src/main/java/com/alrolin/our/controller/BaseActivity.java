/*
 * Base screen for the app's activities. Subclasses assign thisContext, thisActivity and thisView
 * in their own onCreate, and the navigation helpers and isVPNConnected use those fields. Each goto
 * helper checks Global.currentActivityFlag so a screen never relaunches itself, then starts the
 * target and finishes the current one. Connection timing and the log message handler live in
 * Global, so they outlive any single screen. String values are read from and written to the "info"
 * preferences.
 */
package com.alrolin.our.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.alrolin.our.Global;
import com.alrolin.our.utils.network.NetWorkUtils;
import com.alrolin.rose.VpnProfile;
import com.alrolin.rose.core.ProfileManager;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity {

	/**
	 * Only setCountryInfoToSystem assigns this field, on every call; getCountryInfoFromSystem
	 * reads through its own local instead.
	 */
	private SharedPreferences pref;

	/**
	 * Stays null until a subclass assigns it, so the goto helpers and isVPNConnected must not run
	 * before the subclass's onCreate has set these three fields.
	 */
	public Context thisContext;
	public AppCompatActivity thisActivity;
	public View thisView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every created screen replaces Global.logHandler, so messages go to the handler of the
		// screen created most recently.
		initLogHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Skipped when the current screen is already the target; finish() then drops this screen so
	 * Back does not come back to it.
	 */
	public void gotoConnectActivity() {
		if (Global.currentActivityFlag != Global.isConnetActivity) {
			Intent intent = new Intent(thisContext, ConnectActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			thisActivity.startActivity(intent);
			finish();
		}
	}

	public void gotoRoseActivity() {
		if (Global.currentActivityFlag != Global.isRoseVpnActivity) {
			Intent intent = new Intent(thisContext, RoseVpnActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			thisActivity.startActivity(intent);
			finish();
		}
	}

	public void gotoAccountActivity() {
		if (Global.currentActivityFlag != Global.isAccountActivity) {
			Intent intent = new Intent(thisContext, AccountActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			thisActivity.startActivity(intent);
			finish();
		}
	}

	public Boolean isVPNConnected(String ip){
		Boolean bStatus=false;
		String strVPNIP=NetWorkUtils.getIPAddress(true);
		Toast.makeText(thisContext,strVPNIP,Toast.LENGTH_SHORT).show();
		if (strVPNIP.contains(ip)){
			bStatus=true;
		}
		return bStatus;
	}

	public void removeProfile(VpnProfile profile) {
		ProfileManager vpl = ProfileManager.getInstance(this);
		vpl.removeProfile(this, profile);
	}

	///Stores a key/value pair in the "info" preferences
	public void setCountryInfoToSystem(String strKey,String strValue){
		pref = getSharedPreferences("info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(strKey,strValue );
		// commit() writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}

	public String getCountryInfoFromSystem(String strKey){
		SharedPreferences pref = getSharedPreferences("info", Context.MODE_PRIVATE);
		// A missing key yields the default instead of null.
		String strValue=pref.getString(strKey, "");
		return strValue;
	}

	public void initConnectionTimer() {
		// Stopping first keeps a single timer incrementing Global.connectTime, even if this is
		// called twice.
		stopConnectionTimer();
		Global.connectTimer = new Timer();
		Global.connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The increment is posted to the UI thread, so connectTime is only changed on the
				// main thread; the first tick comes after 1000 ms, and after five ticks it reads
				// 5.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Global.connectTime+=1;
					}
				});
			}
		}, 1000, 1000);
	}


	public void stopConnectionTimer() {
		if (Global.connectTimer != null) {
			Global.connectTimer.cancel();
			Global.connectTimer = null;
			// The counter is reset only when a timer existed; with no timer, connectTime keeps its
			// value.
			Global.connectTime=0;
		}
	}


	public void initLogHandler() {
		Global.logHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String strMsg = msg.getData().getString("MsgContent");
				// The "MsgContent" text is matched case-sensitively, and "SUCCESS" is tested
				// first. A message containing both words counts as success, and only success
				// changes Global._connectionStatus.
				if (strMsg.contains("SUCCESS")) {
					Global._connectionStatus = Global.CONNECT_SUCCESS;
					Toast.makeText(BaseActivity.this.getApplicationContext(), "success!!!!!!!!" + Global._connectionStatus, Toast.LENGTH_SHORT).show();

				}else if (strMsg.contains("error")){
					Toast.makeText(BaseActivity.this.getApplicationContext(), "failed !!!!!!!!!!!", Toast.LENGTH_SHORT).show();
				}
				super.handleMessage(msg);
			}
		};
	}

	public boolean isInternetConnected(){
		boolean bNetStatus=false;
		ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// either may be absent on a device
		NetworkInfo mobileInfo=cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// True if either the mobile or the Wi-Fi network reports CONNECTED; any other state, such
		// as CONNECTING, counts as offline.
		bNetStatus=(mobileInfo != null && mobileInfo.getState()== NetworkInfo.State.CONNECTED)
				|| (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
		return bNetStatus;
	}

}
