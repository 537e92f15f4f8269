/*
 * Server location screen. It lists recently chosen locations and all server locations, refreshes
 * the server list from the location URL as the user types, and passes the tapped entry to the VPN
 * screen through Global.currentSelectedCountry. onResume clears the search, restores
 * Global.locationObjectArrayList from the full list and rebuilds both adapters. A transparent
 * overlay blocks taps until Global.makeClickabletime has passed. The item listeners index into the
 * global lists at click time, so each global list must match what its list view last displayed.
 */
package com.alrolin.our.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrolin.our.Global;
import com.alrolin.our.adapter.LocationListAdapter;
import com.alrolin.our.models.LocationObject;
import com.alrolin.our.utils.network.HttpCall;
import com.alrolin.our.utils.network.HttpRequest;
import com.alrolin.rose.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity {
	private LinearLayout btnBottomAccount;
	private LinearLayout btnBottomConnect;
	private LinearLayout btnBottomRose;
	private LinearLayout layContainer;
	private LinearLayout layServerLocation;
	private LinearLayout layTransparent;
	private ImageView imgBottomAccount;
	private ImageView imgBottomConnect;
	private ImageView imgBottomRose;
	private ImageView imgSearch;
	private TextView txtBottomAccount;
	private TextView txtBottomConnect;
	private TextView txtBottomRose;
	private ListView lstRecentlyUsedCountry;
	private ListView lstServerLocation;
	/**
	 * Holds the search text most recently sent to getLocations.
	 */
	private String strInputedLocation;
	private int itemHeight=35;
	private EditText edtInputLocation;
	ArrayList<LocationObject> recentlyLocationItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		thisActivity=this;
		thisContext=this;
		thisView=findViewById(R.id.lay_activity_connect);
		// Set before initBasicUI, so an inherited gotoConnectActivity call is a no-op while this
		// screen is showing.
		Global.currentActivityFlag = Global.isConnetActivity;
		initBasicUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showRecentlyCounty();
		// Clearing the field goes through the text watcher, so a search may be sent. Its reply can
		// later replace the full list restored on the next line.
		edtInputLocation.setText("");
		Global.locationObjectArrayList=Global.allLocationObjectArrayList;
		showServerLocation();
		// Taps stay blocked by the overlay until this delayed call hides it.
		final Handler handler=new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				makeUIClickable();
			}
		}, Global.makeClickabletime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0,0);
	}

	private void initBasicUI(){
		imgBottomAccount=findViewById(R.id.img_bottom_account);
		imgBottomConnect=findViewById(R.id.img_bottom_connect);
		imgBottomRose=findViewById(R.id.img_bottom_rose);
		txtBottomAccount=findViewById(R.id.txt_bottom_account);
		txtBottomConnect=findViewById(R.id.txt_bottom_connect);
		txtBottomRose=findViewById(R.id.txt_bottom_rose);
		imgSearch=findViewById(R.id.img_search);
		imgSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		edtInputLocation=findViewById(R.id.edt_input_location);
		edtInputLocation.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				if (!charSequence.equals("")||charSequence!=null){
					// Every text change sends the whole current text as a new query; when offline,
					// a toast appears and the list is left as it is.
					if(isInternetConnected()) {
						strInputedLocation = edtInputLocation.getText().toString();
						getLocations(strInputedLocation);
					}else {
						Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		btnBottomRose=findViewById(R.id.btn_bottom_rose);
		btnBottomRose.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onClick(View v) {
				imgBottomRose.setImageResource(R.drawable.rose_bottom);
				txtBottomRose.setTextColor(getResources().getColor(R.color.white));

				// No activity is started: finishing returns to whichever screen is beneath this
				// one in the back stack.
				finish();
			}
		});

		///When VPN connected, bottom button color will connected color
		if (Global.isConnected){
			imgBottomRose.setImageResource(R.drawable.rose_bottom_connected);
			txtBottomRose.setTextColor(getResources().getColor(R.color.connected_button_text));
		}

		btnBottomConnect=findViewById(R.id.btn_bottom_connect);
		// The connect tab is highlighted as current, and its click handler does nothing.
		imgBottomConnect.setImageResource(R.drawable.connet_bottom);
		txtBottomConnect.setTextColor(getResources().getColor(R.color.white));
		btnBottomConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		btnBottomAccount=findViewById(R.id.btn_bottom_account);
		btnBottomAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imgBottomAccount.setImageResource(R.drawable.account_bottom);
				txtBottomAccount.setTextColor(getResources().getColor(R.color.white));

				Intent intent = new Intent(thisContext, AccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				thisActivity.startActivity(intent);
				finish();
			}
		});

		lstRecentlyUsedCountry=findViewById(R.id.lst_recently_used);
		lstServerLocation=findViewById(R.id.lst_server_location);

		// In portrait only, the list keeps the gesture from the press until the release, and
		// returning true marks the event handled after the list has processed it.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
			lstServerLocation.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Disallow the parent to intercept touch events.
							view.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_UP:
							// Allow the parent to intercept touch events.
							view.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					// Handle ListView touch events.
					view.onTouchEvent(event);
					return true;
				}
			});
		}

		layContainer=findViewById(R.id.lay_container);
		layTransparent=findViewById(R.id.lay_transparent);
		// The overlay is visible from creation until makeUIClickable hides it after the resume
		// delay.
		layTransparent.setVisibility(View.VISIBLE);
		layServerLocation=findViewById(R.id.lay_server_location);
	}


	private void makeUIClickable(){
		layTransparent.setVisibility(View.GONE);
	}


	private void showRecentlyCounty(){
		// showServerLocation replaces this Global.locationListAdapter right after, so after
		// onResume the global adapter belongs to the server list.
		Global.locationListAdapter = new LocationListAdapter(this, R.layout.item_server_country_info, Global.recentlySelectedLocationList);
		lstRecentlyUsedCountry.setAdapter(Global.locationListAdapter);
		lstRecentlyUsedCountry.setOnItemClickListener(recentlyCountryItemListener);
	}

	private void showServerLocation(){
		Global.locationListAdapter=new LocationListAdapter(this,R.layout.item_server_country_info,Global.locationObjectArrayList);
		lstServerLocation.setAdapter(Global.locationListAdapter);
		lstServerLocation.setOnItemClickListener(onCountryItemListener);
	}

	/**
	 * The position indexes Global.locationObjectArrayList, which getLocations may have swapped for
	 * search results. The VPN screen is told the choice came from here through
	 * Global.fromAnotherActivity and the activity_flag extra.
	 */
	AdapterView.OnItemClickListener onCountryItemListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			if(isInternetConnected()) {
				Global.currentSelectedCountry = Global.locationObjectArrayList.get(position);
				Global.fromAnotherActivity = true;
				Intent intent = new Intent(thisContext, RoseVpnActivity.class);
				intent.putExtra("activity_flag", Global.fromConnectActivity);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				thisActivity.startActivity(intent);
				finish();
			} else {
				Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
			}
		}
	};


	AdapterView.OnItemClickListener recentlyCountryItemListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			if(isInternetConnected()) {
				// The recent list backs this listener, so positions index
				// Global.recentlySelectedLocationList, which is never the search results.
				Global.currentSelectedCountry = Global.recentlySelectedLocationList.get(position);
				Global.fromAnotherActivity = true;
				Intent intent = new Intent(thisContext, RoseVpnActivity.class);
				intent.putExtra("activity_flag", Global.fromConnectActivity);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				thisActivity.startActivity(intent);
				finish();
			}else {
				Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Posts the query as "location". Each object in the reply must have location_id, location, IP
	 * and URL; a reply of two such objects produces two LocationObjects, and the list is then
	 * redrawn.
	 */
	private void getLocations(String strLocation){
		HttpCall apiCall = new HttpCall();
		apiCall.setMethodtype(HttpCall.POST);
		apiCall.setUrl(getString(R.string.str_url_location));

		HashMap<String,String> params=new HashMap<String, String>();
		params.put("location",strLocation);
		apiCall.setParams(params);

		new HttpRequest(){
			@Override
			public void onResponse(String response) {
				super.onResponse(response);
				JSONArray locationJson;
				try {
					locationJson = new JSONArray(response);
					// An empty array leaves the current list unchanged, so a search with no
					// matches keeps the previous results on screen.
					if (locationJson.length() != 0) {
						ArrayList<LocationObject> locationObjectArrayList=new ArrayList<LocationObject>();
						for (int i = 0; i < locationJson.length(); i++) {
							JSONObject location = locationJson.getJSONObject(i);
							String strLocationId=location.getString("location_id");
							String strLocationName=location.getString("location");
							String strIp=location.getString("IP");
							String strUrl=location.getString("URL");
							LocationObject locationObject=new LocationObject(strLocationId,strLocationName,strIp,strUrl);
							locationObjectArrayList.add(locationObject);
						}
						Global.locationObjectArrayList=locationObjectArrayList;
						showServerLocation();
					}
				} catch (JSONException e) {
					// A missing field in any object throws here and discards the whole batch, and
					// the error is shown with the network-error message.
					e.printStackTrace();
					Toast.makeText(thisContext, getString(R.string.str_network_error), Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(apiCall);
	}

}
