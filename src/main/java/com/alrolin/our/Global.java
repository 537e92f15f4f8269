/*
 * Holds process-wide state as public static fields that every screen reads and writes: the
 * signed-in user's details, location lists and the current selection, screen and connection codes,
 * storage path pieces and preference keys. Nothing is synchronized or persisted, so values last
 * only while the process lives, and AccountActivity clears several of them on logout.
 * sendLogMessage forwards text to whatever handler is stored in logHandler.
 */
package com.alrolin.our;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alrolin.our.adapter.LocationListAdapter;
import com.alrolin.our.models.LocationObject;

import java.util.ArrayList;
import java.util.Timer;

public class Global
{
    public static boolean isTest;
    public static LocationObject currentSelectedCountry;
    public static ArrayList<LocationObject> locationObjectArrayList; // all location
    public static ArrayList<LocationObject> recentlySelectedLocationList; // contain the recently-used location
    public static ArrayList<LocationObject> allLocationObjectArrayList;

    public static String configUri = "content://com.android.externalstorage.document/primary%3AORoseVPN%2Faccess-va.ovpn";
    public static String authFileName = "auth.txt";
    public static String authDirName = "ORoseVPN";
    public static String authOvpnFileName = "access-va.ovpn";
    public static String downloadUrl = "http://configs.example/vpn/access.ovpn";
    public static String changeRemoteNumberAddress = "/ORoseVPN/access-va.ovpn";
    public static String apkDownloadAddress = "";

    /**
     * Read by screens to pick the connected styling of the bottom tab; logout sets it back to
     * false.
     */
    public static Boolean isConnected = false;
    /**
     * Each screen stores one of the three values below when it is created; for example,
     * AccountActivity stores 13.
     */
    public static int currentActivityFlag = 0;
    public static int isRoseVpnActivity = 11;
    public static int isConnetActivity = 12;
    public static int isAccountActivity = 13;

    public static int fromConnectActivity = 10;


    public static String userNameKey = "user_name";
    public static String userPasswordKey = "user_pass";
    public static String loginStatusKey = "login_status";
    public static String isFirstLogin = "first";
    public static String noFirstLogin = "second";
    /**
     * Plan codes matched against userSubscrType to choose the label on the account screen; any
     * other code shows an empty label.
     */
    public static String monthlySubscription = "RVPN-M";
    public static String yearSubscription = "RVPN-Y";
    public static String sixMonthSubscription = "RVPN-6";
    public static String twoYearSubscription = "RVPN-2Y";

    public static String firstCountryKey = "country_one";
    public static String secondCountryKey = "country_two";
    public static String thirdCountryKey = "country_three";

    public static String userSubscrType;
    /**
     * Expected in yyyy-MM-dd form, because the account screen parses it with that pattern.
     */
    public static String userSubscrExpireDate;
    public static String userPassword;
    public static String userName;
    public static String userEmail;

    public static boolean isFirstLoginStatus = true;

    public static boolean fromAnotherActivity = false;
    public static String getVersionAddress = "/ORoseVPN/version.txt";

    /**
     * When false, the account screen shows the update area and button instead of the up-to-date
     * label.
     */
    public static boolean isLastVersion = true;
    public static String strAppVersion = "1.0.0.0";
    public static String updateAPKUri = "/ORoseVPN/RoseVPN.apk";

    /*
     * Log Text
     * */
    public static Handler logHandler = null;
    public static Handler connectHandler = null;
    public static Timer connectTimer;

    public static int _connectionStatus = 100;
    public static int CONNECT_SUCCESS = 101; // successed
    public static int CONNECT_FAILED = 102;  // connect failed

     /* connection time */
    public static long connectTime;

    /**
     * Delay in milliseconds before the account screen hides its overlay after resuming.
     */
    public static int makeClickabletime= 500; // 0.5s

    /**
     * DOWN_RESULT starts equal to DOWN_INIT, -1, which differs from both the success and failure
     * codes.
     */
    public static int DOWN_RESULT = -1;
    public static int DOWN_INIT   = -1;
    public static int DOWN_SUCCESS   = 1;
    public static int DOWN_FAILED   = 0;

    /* adapter */
    public static LocationListAdapter locationListAdapter;

    public static String webviewString = "";
    public static String webviewPostData = "";

    /**
     * logHandler must be assigned before this is called; the text travels under the key
     * MsgContent, so the receiving handler must read that same key.
     */
    public static void sendLogMessage(String strMsg)
    {
        Bundle bundle = new Bundle();
        bundle.putString("MsgContent", strMsg);

        Message msg = new Message();
        msg.setData(bundle);
        Global.logHandler.sendMessage(msg);
    }
}
