package com.alrolin.our.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alrolin.our.AppHost;
import com.alrolin.our.Global;
import com.alrolin.rose.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppHost {

    @Test
    public void logInOpensHomeWithConfigAndAuthFile() throws Exception {
        grantStorage();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtUserName, "alice");
        type(login, R.id.edtPassword, "alice-pass");
        login.findViewById(R.id.btn_login).performClick();

        waitForStart(login, RoseVpnActivity.class);
        assertEquals("alice\nalice-pass", externalFile("/ORoseVPN/auth.txt"));
        assertTrue(externalFile(Global.changeRemoteNumberAddress).contains("auth-user-pass auth.txt"));
        assertEquals(4, Global.allLocationObjectArrayList.size());
        assertEquals("alice@vpnservice.example", login.getCountryInfoFromSystem(Global.userNameKey));
    }
}
