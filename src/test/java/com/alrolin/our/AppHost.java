/*
 * Base for the app's Robolectric tests. It starts one shared stub account server, puts the app's
 * static Global state and the VPN status back before each test, and offers helpers that stand in
 * for the user, storage, network and the VPN service. Tests click through screens, then use
 * waitFor to pump the main looper while requests to the stub server run on other threads.
 */
package com.alrolin.our;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alrolin.rose.core.OpenVPNService;
import com.alrolin.rose.core.ProfileManager;
import com.alrolin.rose.core.VpnStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.AccountServer;

/** What Android and the servers do around the app in the tests: Robolectric is the host. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    /**
     * Static, so one server serves every test in the JVM; a change one test makes to its data
     * stays unless that test puts it back.
     */
    protected static AccountServer server;

    public static synchronized void startServer() throws IOException {
        // Synchronized and checked for null so the server starts only once, even when AppStart,
        // which does not extend this class, also calls it.
        if (server == null) {
            server = new AccountServer(new File("stubs/server/data"));
            server.start();
        }
    }

    protected Application app;

    @Before
    public void startHost() throws IOException {
        startServer();
        app = RuntimeEnvironment.getApplication();
        pastDoubleClickGuard();
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN before
        // Global's fields are static and keep whatever an earlier test left, so each one the
        // screens read is put back.
        Global.isConnected = false;
        Global.fromAnotherActivity = false;
        Global.isLastVersion = true;
        Global.isFirstLoginStatus = true;
        Global.recentlySelectedLocationList = new java.util.ArrayList<>();
        // Marks any profile from an earlier test as disconnected and sets the VPN state back to no
        // process, so no screen starts out connected.
        ProfileManager.setConntectedVpnProfileDisconnected(app);
        VpnStatus.updateStateString("NOPROCESS", "", 0, com.alrolin.rose.core.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** OnMultiClickListener drops a click within 500 ms of the last one, in any test before. */
    protected static void pastDoubleClickGuard() {
        // Half of Long.MIN_VALUE, so a current time minus it stays a large positive gap;
        // Long.MIN_VALUE itself would overflow to a negative one.
        ReflectionHelpers.setStaticField(OnMultiClickListener.class, "lastClickTime", Long.MIN_VALUE / 2);
    }

    /** Each activity asks its own ConnectivityManager; Robolectric's has mobile data on. */
    protected static void offline(Activity activity) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Runs the main looper, its clock ahead of real time, until the condition holds. */
    protected void waitFor(BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (true) {
            // Each round moves looper time 100 ms but sleeps only 20 ms of real time, which lets
            // background threads answer. The deadline is real time, so 10 seconds is
            // 10_000_000_000 ns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    protected Intent waitForStart(Activity activity, Class<?> target) throws InterruptedException {
        // An array, because the lambda cannot assign a local. Intents for other screens are taken
        // off the queue and dropped.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && target.getName().equals(next.getComponent().getClassName())) started[0] = next;
            return started[0] != null;
        }, 20);
        return started[0];
    }

    /** The VPN engine's service as Android runs it: bound by the screens, started by the engine. */
    protected OpenVPNService vpnService() {
        OpenVPNService service = Robolectric.buildService(OpenVPNService.class).create().get();
        // Registers the service's binder, so a bindService for this component connects to this
        // very instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        return service;
    }

    /** The state that a log-in leaves: the downloaded config, the auth file and the recent locations. */
    protected void loggedIn(String config, String... recent) throws IOException {
        // Uses the same path that changeRmoteNumberFromFile rewrites. The auth file holds a user
        // name line and a password line.
        writeExternalFile(Global.changeRemoteNumberAddress, config);
        writeExternalFile("/" + Global.authDirName + "/" + Global.authFileName, "alice\nalice-pass");
        String[] keys = {Global.firstCountryKey, Global.secondCountryKey, Global.thirdCountryKey};
        for (int i = 0; i < recent.length; i++) {
            // Only three keys exist, so a fourth recent name throws
            // ArrayIndexOutOfBoundsException. commit writes synchronously, so the next screen
            // reads the values.
            app.getSharedPreferences("info", 0).edit().putString(keys[i], recent[i]).commit();
        }
    }

    /** What a log-in leaves in Global for the account screens. */
    protected static void signedIn(String email, String password) {
        Global.userEmail = email;
        Global.userPassword = password;
        Global.userSubscrType = Global.monthlySubscription;
        Global.userSubscrExpireDate = "2099-12-31";
    }

    protected static void writeExternalFile(String path, String text) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory() + path);
        // The path is joined to the storage directory as text and must begin with "/"; parent
        // folders are made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    protected static String serverConfig() throws IOException {
        // The config file in the stub server's data folder, resolved against the working
        // directory.
        return new String(Files.readAllBytes(new File("stubs/server/data/access.ovpn").toPath()));
    }

    private Intent startedService;

    /** Waits for the app to start the VPN engine, then runs its service as Android would. */
    protected void runEngine(OpenVPNService service) throws InterruptedException {
        waitFor(() -> {
            startedService = shadowOf(app).getNextStartedService();
            // Other started services are taken off the queue; only one that carries a profile UUID
            // is run.
            return startedService != null && startedService.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID);
        }, 20);
        service.onStartCommand(startedService, 0, 1);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean externalFileExists(String path) {
        return new File(Environment.getExternalStorageDirectory() + path).exists();
    }

    protected static String externalFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory() + path).toPath()));
    }
}
