package com.garvatro.android.pdfreader.ui.vpn;

import android.os.AsyncTask;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one datagram to the UDP server and waits briefly for any answer. isUdpConnected is true
 * once an answer came back.
 */
public class IsUdpConnectedTask extends AsyncTask<Void, Void, Void> {

    private static final int TIMEOUT_MS = 1500;

    private final String ip;
    private final int port;
    public volatile boolean isUdpConnected;

    public IsUdpConnectedTask(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] ping = "ping".getBytes("UTF-8");
            socket.send(new DatagramPacket(ping, ping.length, InetAddress.getByName(ip), port));
            socket.receive(new DatagramPacket(new byte[512], 512));
            isUdpConnected = true;
        } catch (Exception e) {
            // no answer in time, or the port is closed
            isUdpConnected = false;
        }
        return null;
    }
}
