/* Stand-in for the OpenVPN engine (not served by any registry): the connection state and the log. */
package com.alrolin.rose.core;

import java.util.Vector;

public class VpnStatus {
    private static final Vector<String> logbuffer = new Vector<>();
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastConnectedVPNUUID;

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    /**
     * The resource id is ignored and no StateListener is told, whereas the engine passes each
     * update on to its registered listeners.
     */
    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLastLevel = level;
        logbuffer.add(state + " " + msg);
    }

    public static synchronized boolean isVPNActive() {
        return mLastLevel == ConnectionStatus.LEVEL_CONNECTING || mLastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static synchronized void setConnectedVPN(String uuid) {
        mLastConnectedVPNUUID = uuid;
    }

    public static synchronized String getLastConnectedVPNProfile() {
        return mLastConnectedVPNUUID;
    }

    public static void clearLog() {
        logbuffer.clear();
    }

    public static void logError(int resourceId) {
        logbuffer.add("error: string " + resourceId);
    }

    public static void logException(Throwable e) {
        logException("", e);
    }

    public static void logException(String context, Throwable e) {
        logbuffer.add("error: " + context + " " + e);
    }
}
