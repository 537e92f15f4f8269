/*
 * Tests the change-password screen: a successful change that the stub server then accepts at
 * log-in, each validation and error notice, and opening the screen from the account screen and
 * closing it.
 */
package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.rose.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChangePasswordActivityTest extends AppHost {

    private void change(ChangePasswordActivity screen, String old, String password, String confirm) {
        type(screen, R.id.edt_old_password, old);
        type(screen, R.id.edt_new_password, password);
        type(screen, R.id.edt_confirm_password, confirm);
        // Reset before every click, because several changes in one test fall within the click
        // guard's window.
        pastDoubleClickGuard();
        screen.findViewById(R.id.btn_update_password).performClick();
    }

    private void waitForNotice(ChangePasswordActivity screen, String notice) throws InterruptedException {
        // Needs the text and the visibility together; text alone would not show that the notice is
        // on screen.
        waitFor(() -> text(screen, R.id.txt_notice).equals(notice)
                && screen.findViewById(R.id.txt_notice).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void newPasswordIsStoredAndNeededForTheNextLogIn() throws Exception {
        signedIn("dave@vpnservice.example", "dave-pass");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change(screen, "dave-pass", "dave-new", "dave-new");
        waitForNotice(screen, screen.getString(R.string.str_update_success));
        // A successful change updates Global and rewrites the auth file as email, newline, new
        // password.
        assertEquals("dave-new", Global.userPassword);
        assertEquals("dave@vpnservice.example\ndave-new", externalFile("/ORoseVPN/auth.txt"));
        assertEquals(Global.isFirstLogin, screen.getCountryInfoFromSystem(Global.loginStatusKey));

        grantStorage();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The user name without its domain, plus the new password: reaching the home screen shows
        // the server took the change.
        type(login, R.id.edtUserName, "dave");
        type(login, R.id.edtPassword, "dave-new");
        pastDoubleClickGuard();
        login.findViewById(R.id.btn_login).performClick();
        waitForStart(login, RoseVpnActivity.class);
    }

    @Test
    public void eachCheckShowsItsNotice() throws Exception {
        signedIn("carol@vpnservice.example", "carol-pass");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // One screen runs the checks in this order: empty values, a wrong old password, then a
        // mismatch. Each later case passes the earlier checks.
        change(screen, "carol-pass", "", "");
        waitForNotice(screen, "Please enter values.");
        change(screen, "wrong", "new", "new");
        waitForNotice(screen, "Old password is not correct.");
        change(screen, "carol-pass", "new", "other");
        waitForNotice(screen, "Password not matching.");

        // An account the stub server does not know, with the matching old password, so the local
        // checks pass and the server's answer gives the update error.
        signedIn("nobody@vpnservice.example", "carol-pass");
        change(screen, "carol-pass", "new", "new");
        waitForNotice(screen, screen.getString(R.string.str_update_error));
        offline(screen);
        change(screen, "carol-pass", "new", "new");
        waitForNotice(screen, screen.getString(R.string.str_network_error));
    }

    @Test
    public void openedFromTheAccountScreenAndClosedBackToIt() {
        signedIn("carol@vpnservice.example", "carol-pass");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.txt_change_password).performClick();
        // Built from the intent the account screen started, as Android would start it.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.txt_close).performClick();
        assertTrue(screen.isFinishing());
        // Close finishes only this screen and leaves the account screen under it.
        assertTrue(!account.isFinishing());
    }
}
