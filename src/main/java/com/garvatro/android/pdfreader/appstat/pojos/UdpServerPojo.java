package com.garvatro.android.pdfreader.appstat.pojos;

/**
 * A server that echoes datagrams, used to tell whether UDP gets through before a VPN connection
 * picks its protocol.
 */
public class UdpServerPojo {

    public static final String COLLECTION = "udp-servers";

    private String ip;
    private int port;

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
