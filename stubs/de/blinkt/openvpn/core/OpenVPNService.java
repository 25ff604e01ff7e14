// Stand-in for the VPN engine's service (a device-level host, absent here): no tunnel is built.
// Running is static state set by VPNLaunchHelper.startOpenVpn and cleared by
// getManagement().stopVPN; each change is broadcast as "de.blinkt.openvpn.VPN_STATUS" with the
// ConnectionStatus name in the "status" extra. MAX_TOTAL_30_DAYS is the free allowance in bytes.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    private static final String TAG = "OpenVPNService";

    public static final String ACTION_VPN_STATUS = "de.blinkt.openvpn.VPN_STATUS";
    /** Free allowance over 30 days: 10 GB. */
    public static final long MAX_TOTAL_30_DAYS = 10L * 1024 * 1024 * 1024;

    private static boolean running;
    private static volatile Context appContext;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public static class Management {
        /** Marks the service stopped and, once a start has given a context, broadcasts it. */
        public boolean stopVPN(boolean replaceConnection) {
            synchronized (OpenVPNService.class) {
                running = false;
            }
            if (appContext != null) {
                broadcast(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            }
            return true;
        }
    }

    private static final Management MANAGEMENT = new Management();

    public static synchronized boolean isRunning() {
        return running;
    }

    public static Management getManagement() {
        return MANAGEMENT;
    }

    static void start(VpnProfile profile, Context context) {
        synchronized (OpenVPNService.class) {
            appContext = context;
            running = true;
        }
        Log.i(TAG, "connected to " + profile.mName + " (" + profile.mServerName + ":" + profile.mServerPort
                + (profile.mUseUdp ? " udp)" : " tcp)"));
        broadcast(VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
    }

    private static void broadcast(VpnStatus.ConnectionStatus status) {
        Intent intent = new Intent(ACTION_VPN_STATUS);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("status", status.name());
        appContext.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
