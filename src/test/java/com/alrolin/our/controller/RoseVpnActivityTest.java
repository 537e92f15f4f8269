package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.our.models.LocationObject;
import com.alrolin.rose.R;
import com.alrolin.rose.VpnProfile;
import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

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
        assertEquals(R.drawable.unitedstates, shadowOf(((ImageView) home.findViewById(R.id.img_country_flag)).getDrawable()).getCreatedFromResId());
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

    @Test
    public void refusedVpnPermissionLetsTheNextTapConnect() throws Exception {
        loggedIn(serverConfig(), US);
        OpenVPNService service = vpnService();
        ShadowVpnService.setPrepareResult(new Intent("the system's VPN permission dialog"));
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null, 20);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        ShadowVpnService.setPrepareResult(null);
        pastDoubleClickGuard();
        home.findViewById(R.id.btn_connect).performClick();
        runEngine(service);
        waitFor(() -> shown(home, R.id.frm_connected_status), 20);
    }

    @Test
    public void comingBackWhileConnectedKeepsOneElapsedTimeTimer() {
        Global.isConnected = true;
        Global.currentSelectedCountry = new LocationObject("1", "United States", "127.0.0.1", "");
        ActivityController<RoseVpnActivity> controller = Robolectric.buildActivity(RoseVpnActivity.class).setup();
        Timer first = ReflectionHelpers.getField(controller.get(), "uiTimer");
        controller.pause().resume();
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
        controller.pause().stop().destroy();
    }

    static final String UK = "id!2#name!United Kingdom#ip!127.0.0.1#flag!http://configs.example/vpn/flags/uk.png";
    static final String ZA = "id!3#name!South Africa#ip!127.0.0.1#flag!http://configs.example/vpn/flags/za.png";

    @Test
    public void tappedRecentEntryConnectsAndMovesToTheTopOfThree() throws Exception {
        loggedIn(serverConfig(), UK, US, ZA);
        OpenVPNService service = vpnService();
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        ListView recent = home.findViewById(R.id.lst_server_country);
        recent.performItemClick(null, 2, 2);
        runEngine(service);

        waitFor(() -> shown(home, R.id.frm_connected_status), 20);
        assertEquals("South Africa", text(home, R.id.txt_connected_country));
        assertEquals(3, recent.getAdapter().getCount());
        String[] expected = {"South Africa", "United Kingdom", "United States"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((LocationObject) recent.getAdapter().getItem(i)).countryName);
        }
    }

    @Test
    public void turningTheDeviceRebuildsTheScreenAndRestartsTheAttempt() throws Exception {
        loggedIn(serverConfig(), US);
        OpenVPNService service = vpnService();
        ActivityController<RoseVpnActivity> controller = Robolectric.buildActivity(RoseVpnActivity.class).setup();
        RoseVpnActivity home = controller.get();
        View oldButton = home.findViewById(R.id.btn_connect);
        oldButton.performClick();
        Configuration landscape = new Configuration(home.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(home, controller.get());
        assertNotSame(oldButton, home.findViewById(R.id.btn_connect));

        runEngine(service);
        waitFor(() -> shown(home, R.id.frm_connected_status), 20);
        assertEquals("United States", text(home, R.id.txt_connected_country));
    }

    @Test
    public void importInlinesFilesBesideTheConfigAndTakesTheAuthFile() throws Exception {
        loggedIn("client\nremote 0.0.0.0 1194\nca ca.crt\ntls-auth ta.key 1\nauth-user-pass auth.txt\n", US);
        writeExternalFile("/ORoseVPN/ca.crt", "CA");
        writeExternalFile("/ORoseVPN/ta.key", "TA");
        OpenVPNService service = vpnService();
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        runEngine(service);

        VpnProfile profile = ProfileManager.getInstance(app).getProfiles().iterator().next();
        assertEquals("access-va", profile.mName);
        assertEquals("[[NAME]]ca.crt[[INLINE]]CA", profile.mCaFilename);
        assertEquals("[[NAME]]ta.key[[INLINE]]TA", profile.mTLSAuthFilename);
        assertEquals("alice", profile.mUsername);
        assertEquals("alice-pass", profile.mPassword);
    }

    @Test
    public void textThatIsNoConfigStartsNoEngine() throws Exception {
        loggedIn("<html><body>404 Not Found</body></html>\n", US);
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        Thread.sleep(1000);
        for (int i = 0; i < 80; i++) waitFor(() -> true, 1);

        assertTrue(ProfileManager.getInstance(app).getProfiles().isEmpty());
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID));
        }
    }

    @Test
    public void vpnLogLinesWithSuccessOrErrorShowAToast() {
        Robolectric.buildActivity(RoseVpnActivity.class).setup();
        Global.sendLogMessage("Initialization Sequence Completed: SUCCESS");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("success!!!!!!!!101", ShadowToast.getTextOfLatestToast());
        Global.sendLogMessage("error: Connection refused");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed !!!!!!!!!!!", ShadowToast.getTextOfLatestToast());
    }

    private static void assertOpens(Activity screen, int button, Class<?> target) {
        screen.findViewById(button).performClick();
        assertEquals(target.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bottomBarMovesBetweenHomeServersAndAccountOnEveryScreen() {
        signedIn("alice@vpnservice.example", "alice-pass");
        Global.allLocationObjectArrayList = new ArrayList<>();
        RoseVpnActivity home = Robolectric.buildActivity(RoseVpnActivity.class).setup().get();
        assertOpens(home, R.id.btn_bottom_connect, ConnectActivity.class);
        assertOpens(home, R.id.btn_bottom_account, AccountActivity.class);

        ConnectActivity servers = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        assertOpens(servers, R.id.btn_bottom_account, AccountActivity.class);
        servers = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        servers.findViewById(R.id.btn_bottom_rose).performClick();
        assertTrue(servers.isFinishing());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertOpens(account, R.id.btn_bottom_connect, ConnectActivity.class);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.btn_bottom_rose).performClick();
        assertTrue(account.isFinishing());

        ChangePasswordActivity password = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        assertOpens(password, R.id.btn_bottom_rose, RoseVpnActivity.class);
        assertOpens(password, R.id.btn_bottom_connect, ConnectActivity.class);
    }
}
