/*
 * Stand-in for the OpenVPN engine that the app was built on (not served by any registry):
 * a VPN profile as read from an OpenVPN config, with the members that the app calls.
 */
package com.alrolin.rose;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class VpnProfile {
    public static final String DISPLAYNAME_TAG = "[[NAME]]";
    public static final String INLINE_TAG = "[[INLINE]]";

    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_PKCS12 = 1;
    public static final int TYPE_USERPASS = 3;
    public static final int TYPE_USERPASS_CERTIFICATES = 5;
    public static final int TYPE_USERPASS_PKCS12 = 6;

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public int mServerPort = 1194;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mTLSAuthFilename;
    public String mPKCS12Filename;
    public String mCrlFilename;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    public String mUsername;
    public String mPassword;

    public VpnProfile(String name) {
        mName = name;
    }

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    /** True for a file option that holds its content ("[[NAME]]file[[INLINE]]content" or "[[INLINE]]content"). */
    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith(DISPLAYNAME_TAG));
    }

    public static String getEmbeddedContent(String data) {
        if (!data.contains(INLINE_TAG)) return data;
        return data.substring(data.indexOf(INLINE_TAG) + INLINE_TAG.length());
    }

    /** 0 when nothing is missing, otherwise the id of a string that says what is. */
    public int needUserPWInput(String transientCertOrPKCS12PW, String transientAuthPW) {
        boolean userPass = mAuthenticationType == TYPE_USERPASS || mAuthenticationType == TYPE_USERPASS_CERTIFICATES
                || mAuthenticationType == TYPE_USERPASS_PKCS12;
        if (userPass && (TextUtils.isEmpty(mUsername) || (TextUtils.isEmpty(mPassword) && transientAuthPW == null))) {
            return R.string.password;
        }
        return 0;
    }

    /** R.string.no_error_found when the profile can connect, otherwise the id of a string that says why not. */
    public int checkProfile(Context context) {
        if (mCaFilename == null && mPKCS12Filename == null) {
            return R.string.no_ca_cert_selected;
        }
        return R.string.no_error_found;
    }
}
