// Stand-in for the VPN engine's status log: connection levels, the active flag (mirrors
// OpenVPNService running) and log calls that go to android.util.Log.
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {
    private static final String TAG = "VpnStatus";

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public static boolean isVPNActive() {
        return OpenVPNService.isRunning();
    }

    public static void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        Log.i(TAG, state + " " + message + " (" + level + ")");
    }

    public static void logError(int resid) {
        Log.e(TAG, "error, resource id " + resid);
    }
}
