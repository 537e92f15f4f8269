package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.rose.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

public class LoginActivityTest extends AppHost {

    private boolean offline;

    private LoginActivity logIn(String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (offline) offline(login);
        type(login, R.id.edtUserName, name);
        type(login, R.id.edtPassword, password);
        pastDoubleClickGuard();
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private void waitForNotice(LoginActivity login, int message) throws InterruptedException {
        waitFor(() -> text(login, R.id.txt_notice).equals(login.getString(message))
                && login.findViewById(R.id.txt_notice).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void logInOpensHomeWithConfigAndAuthFile() throws Exception {
        grantStorage();
        LoginActivity login = logIn("alice", "alice-pass");

        waitForStart(login, RoseVpnActivity.class);
        assertEquals("alice\nalice-pass", externalFile("/ORoseVPN/auth.txt"));
        assertEquals(serverConfig(), externalFile(Global.changeRemoteNumberAddress));
        assertEquals(4, Global.allLocationObjectArrayList.size());
        assertEquals("alice@vpnservice.example", login.getCountryInfoFromSystem(Global.userNameKey));
        waitFor(() -> externalFileExists(Global.getVersionAddress), 10);
    }

    @Test
    public void configThatCannotBeSavedKeepsTheLogInScreenAndSaysSo() throws Exception {
        grantStorage();
        new File(Environment.getExternalStorageDirectory() + Global.changeRemoteNumberAddress).mkdirs();
        LoginActivity login = logIn("alice", "alice-pass");
        waitForNotice(login, R.string.str_network_error);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordEmptyFieldAndNoNetworkShowTheirNotices() throws Exception {
        grantStorage();
        waitForNotice(logIn("alice", "wrong"), R.string.str_incorrect_error);
        waitForNotice(logIn("alice", ""), R.string.str_incorrect_error);
        offline = true;
        waitForNotice(logIn("alice", "alice-pass"), R.string.str_network_error);
    }

    @Test
    public void expiredSubscriptionShowsReactivatePanelAndItsLinks() throws Exception {
        grantStorage();
        LoginActivity login = logIn("bob", "bob-pass");
        waitFor(() -> login.findViewById(R.id.lay_account_reactive).getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, login.findViewById(R.id.login_information).getVisibility());

        login.findViewById(R.id.btn_reactive_account).performClick();
        assertEquals(login.getString(R.string.str_url_reactivate_account), browsed(login));
        login.findViewById(R.id.txt_reactive_login).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_information).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.lay_account_reactive).getVisibility());
    }

    @Test
    public void comingBackAfterALogInLogsInAgainByItself() throws Exception {
        grantStorage();
        app.getSharedPreferences("info", 0).edit().putString(Global.loginStatusKey, Global.noFirstLogin)
                .putString(Global.userNameKey, "carol@vpnservice.example")
                .putString(Global.userPasswordKey, "carol-pass").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        waitForStart(login, RoseVpnActivity.class);
        assertEquals("RVPN-Y", Global.userSubscrType);
    }

    private static String browsed(LoginActivity login) {
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /** Robolectric's WebView keeps no POST; this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url + " " + new String(postData);
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void linksOpenTheBrowserAndTheWebViewShowsTheUsersPage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.txt_forget_password).performClick();
        assertEquals(login.getString(R.string.str_url_forgot_password), browsed(login));
        login.findViewById(R.id.txt_sign_up).performClick();
        assertEquals(login.getString(R.string.str_url_sign_up), browsed(login));
        login.findViewById(R.id.txt_link_site).performClick();
        assertEquals(login.getString(R.string.str_url_site), browsed(login));

        type(login, R.id.edtUserName, "alice");
        type(login, R.id.edtPassword, "a&b");
        String page = "http://accounts.example/vpn/users.php?name=alice&password=a%26b";
        login.findViewById(R.id.btn_debug).performClick();
        assertEquals(page, browsed(login));
        login.findViewById(R.id.btn_webview).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        WebViewActivity webView = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        WebView view = webView.findViewById(R.id.web_view_log);
        assertNull(shadowOf(view).getLastLoadedUrl());
        assertEquals("http://accounts.example/vpn/users.php name=alice&password=a%26b", ((PostingWebView) Shadow.extract(view)).posted);
    }

    @Test
    public void logoTappedPastFiveTimesShowsTheVersion() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 6; i++) login.findViewById(R.id.img_logo).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.txt_version).getVisibility());
        login.findViewById(R.id.img_logo).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.txt_version).getVisibility());
        assertEquals("Version : 1.0.0.0", text(login, R.id.txt_version));
    }

    @Test
    public void storagePermissionIsAskedForAndLogInWaitsForIt() throws Exception {
        Global.userEmail = null;
        LoginActivity login = logIn("alice", "alice-pass");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(null, Global.userEmail);
    }
}
