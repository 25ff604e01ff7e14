// Stand-in for the VPN engine's launcher: no tunnel is built; starting marks OpenVPNService
// running and broadcasts that it is connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        OpenVPNService.start(profile, context.getApplicationContext());
    }
}
