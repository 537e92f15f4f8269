/*
 * Stand-in for the OpenVPN engine's service (not served by any registry). Started for a profile,
 * it opens a TCP connection to the profile's remote host and port and reports the result as the
 * engine would; no tunnel device is made. Bound with START_SERVICE it can be told to stop.
 */
package com.alrolin.rose.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alrolin.our.Global;
import com.alrolin.our.utils.filemanage.FileUtils;
import com.alrolin.rose.R;
import com.alrolin.rose.VpnProfile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Extends plain Service rather than VpnService, as the engine's service does, so no VPN permission
 * is asked for.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "com.alrolin.rose.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "com.alrolin.rose.profileUUID";

    private Socket mSocket;

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? mBinder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        stopVPN();
        VpnStatus.updateStateString("CONNECTING", profile.mServerName, R.string.state_connecting,
                ConnectionStatus.LEVEL_CONNECTING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect(profile);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 10000);
            synchronized (this) {
                mSocket = socket;
            }
            VpnStatus.setConnectedVPN(profile.getUUIDString());
            VpnStatus.updateStateString("CONNECTED", "SUCCESS," + profile.mServerName, R.string.state_connected,
                    ConnectionStatus.LEVEL_CONNECTED);
            FileUtils.saveConnectionInfoInStorage(this, "" + Global.CONNECT_SUCCESS);
            Global.sendLogMessage("Initialization Sequence Completed: SUCCESS");
        } catch (IOException e) {
            close(socket);
            VpnStatus.logException(profile.mServerName, e);
            VpnStatus.updateStateString("NOPROCESS", e.getMessage(), R.string.state_noprocess,
                    ConnectionStatus.LEVEL_NOTCONNECTED);
            Global.sendLogMessage("error: " + e.getMessage());
        }
    }

    private synchronized boolean stopVPN() {
        if (mSocket == null) return false;
        close(mSocket);
        mSocket = null;
        VpnStatus.updateStateString("NOPROCESS", "stopped", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
