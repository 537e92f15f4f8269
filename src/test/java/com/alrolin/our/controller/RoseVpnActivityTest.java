package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.rose.R;
import com.alrolin.rose.VpnProfile;
import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RoseVpnActivityTest extends AppHost {
    static final String US = "id!1#name!United States#ip!127.0.0.1#flag!http://configs.example/vpn/flags/us.png";
    static final String DE = "id!4#name!Germany#ip!127.0.0.2#flag!http://configs.example/vpn/flags/de.png";

    private boolean shown(RoseVpnActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectsToMostRecentLocationThenDisconnects() throws Exception {
        loggedIn(serverConfig(), US);
        OpenVPNService service = vpnService();
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        runEngine(service);

        waitFor(() -> shown(home, R.id.frm_connected_status), 20);
        assertEquals("United States", text(home, R.id.txt_connected_country));
        String config = externalFile(Global.changeRemoteNumberAddress);
        assertTrue(config.contains("\nremote 127.0.0.1 1194\n"));
        assertEquals(serverConfig().replace("remote vpn.vpnservice.example 1194", "remote 127.0.0.1 1194"), config);
        waitFor(() -> text(home, R.id.txt_connected_time).matches("00:00:0[1-9]"), 10);
        assertEquals(1, ProfileManager.getInstance(app).getProfiles().size());

        home.findViewById(R.id.btn_disconnect).performClick();
        assertTrue(shown(home, R.id.lay_connection));
        assertTrue(!shown(home, R.id.frm_connected_status));
        assertTrue(!VpnStatus.isVPNActive());
    }

    @Test
    public void locationThatDoesNotAnswerEndsInConnectionFailed() throws Exception {
        loggedIn(serverConfig(), DE);
        OpenVPNService service = vpnService();
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        runEngine(service);

        waitFor(() -> "connection failed".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertTrue(shown(home, R.id.lay_connection));
        assertTrue(!Global.isConnected);
    }
}
