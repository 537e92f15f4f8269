/*
 * Tests the account screen against the stub server: the account data and version state it shows,
 * downloading an update, links opening in the browser, and log-out. Each test first sets the
 * signed-in state in Global, because the screen reads it from there.
 */
package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.rose.R;
import com.alrolin.rose.VpnProfile;
import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VpnStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

public class AccountActivityTest extends AppHost {

    /** The home screen reads the downloaded version file before the account screen shows. */
    private AccountActivity accountWithVersionFile(String version) throws Exception {
        signedIn("alice@vpnservice.example", "alice-pass");
        writeExternalFile(Global.getVersionAddress, version);
        // Built only for that side effect, then dropped.
        Robolectric.buildActivity(RoseVpnActivity.class).setup();
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @Test
    public void showsTheAccountAndAnUpdateForANewerVersion() throws Exception {
        AccountActivity account = accountWithVersionFile("1.0.1.0\n");
        assertEquals("alice@vpnservice.example", text(account, R.id.txt_user_account));
        assertEquals("Monthly subscription", text(account, R.id.txt_subscription_type));
        assertEquals("Renews on Thu, 31 Dec 2099", text(account, R.id.package_renew_date));
        assertEquals("RoseVPN v1.0.0.0", text(account, R.id.txt_app_version));
        assertEquals(View.VISIBLE, account.findViewById(R.id.lay_update_version).getVisibility());

        // Equal versions leave isLastVersion true, which adds the latest-version suffix and hides
        // the update row.
        account = accountWithVersionFile("1.0.0.0\n");
        assertEquals("RoseVPN v1.0.0.0 - latest version", text(account, R.id.txt_app_version));
        assertEquals(View.GONE, account.findViewById(R.id.lay_update_version).getVisibility());
    }

    @Test
    public void updateDownloadsTheApkAndInstallsNoneThatIsNotSignedLikeTheApp() throws Exception {
        File served = new File("stubs/server/data/RoseVPN.apk");
        // The stub server serves this file for the download. It is deleted in finally so later
        // tests do not find it.
        Files.write(served.toPath(), "not a signed package".getBytes());
        AccountActivity account = accountWithVersionFile("1.0.1.0");
        try {
            account.findViewById(R.id.btn_update).performClick();
            // The wait ends once the latest dialog, the one shown for the download, is closed.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10);
        } finally {
            served.delete();
        }
        assertEquals("not a signed package", externalFile("/ORoseVPN/RoseVPN.apk"));
        // No started activity means the unsigned file was never passed on to be installed.
        assertNull(shadowOf(account).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheirPagesInTheBrowser() {
        signedIn("alice@vpnservice.example", "alice-pass");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Each pair is a tappable row and the string resource that holds the page address it must
        // open. Taking the next intent after each click checks every row on its own.
        int[][] links = {{R.id.lay_contact_us, R.string.str_url_contact_us}, {R.id.lay_questions, R.string.str_url_questions},
                {R.id.lay_privacy_policy, R.string.str_url_privacy_policy}, {R.id.lay_terms_of_use, R.string.str_url_terms_use}};
        for (int[] link : links) {
            account.findViewById(link[0]).performClick();
            Intent browser = shadowOf(account).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(account.getString(link[1]), browser.getDataString());
        }
    }

    @Test
    public void logOutClearsTheLogInStopsTheVpnAndReturnsToLogIn() throws Exception {
        loggedIn(serverConfig());
        // A stored not-first-login status, so the check below shows that log-out resets it.
        app.getSharedPreferences("info", 0).edit().putString(Global.loginStatusKey, Global.noFirstLogin).commit();
        signedIn("alice@vpnservice.example", "alice-pass");
        OpenVPNService service = vpnService();
        VpnProfile profile = new VpnProfile("connected");
        profile.mServerName = "127.0.0.1";
        ProfileManager.getInstance(app).addProfile(profile);
        // Starts the engine on a profile aimed at the local host, so a VPN is active before
        // log-out.
        service.onStartCommand(new Intent().putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString()), 0, 1);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waits until the stored connection marker reads CONNECT_SUCCESS. Reading gives "" while
        // nothing was saved, so the wait never throws.
        waitFor(() -> FileUtils.readConnectionFromFile(app).equals("" + Global.CONNECT_SUCCESS), 10);

        account.findViewById(R.id.btn_logout).performClick();
        // No wait follows the click, so log-out must stop the VPN and clear the log-in within the
        // click itself. The auth file is emptied, not deleted.
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(Global.isFirstLogin, account.getCountryInfoFromSystem(Global.loginStatusKey));
        assertEquals("", externalFile("/ORoseVPN/auth.txt"));
        assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());
    }
}
