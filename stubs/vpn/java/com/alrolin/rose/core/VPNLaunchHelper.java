/* Stand-in for the OpenVPN engine (not served by any registry): starts OpenVPNService for a profile. */
package com.alrolin.rose.core;

import android.content.Context;
import android.content.Intent;

import com.alrolin.rose.VpnProfile;

public class VPNLaunchHelper {
    public static void startOpenVpn(VpnProfile startprofile, Context context) {
        Intent startVPN = new Intent(context, OpenVPNService.class);
        startVPN.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, startprofile.getUUIDString());
        context.startService(startVPN);
    }
}
