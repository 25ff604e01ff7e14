// Stand-in for the VPN engine (a device-level host, absent here): a connection profile holding
// what ConfigParser read from an OpenVPN config.
package de.blinkt.openvpn;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public int mServerPort;
    public boolean mUseUdp;
}
