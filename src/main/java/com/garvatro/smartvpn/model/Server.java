/*
 * Holds one VPN server's details as a serializable value, filled in all at once by the constructor
 * and read back through getters. Only the config can change after construction. getConfigDataTcp
 * derives a TCP form of that config on each call by decoding the base64, rewriting the protocol
 * lines and encoding it again, and it leaves the stored value untouched.
 */
package com.garvatro.smartvpn.model;

import android.util.Base64;

import java.io.Serializable;

/**
 * A VPN server as the screens and the local database keep it. configData is a base64 OpenVPN
 * config, or VpnConfigurationPojo.PREMIUM while the config is still to be fetched.
 */
public class Server implements Serializable {

    /**
     * A fixed serialVersionUID lets instances written by Java serialization be read back as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String hostName;
    private String ip;
    private String score;
    private String ping;
    private String speed;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String uptime;
    private String totalUsers;
    private String totalTraffic;
    private String logType;
    private String operator;
    private String message;
    private String configData;
    private int quality;
    private String city;
    private int type;
    private String regionName;
    private double lat;
    private double lon;
    private int port;
    private String userName;
    private String password;

    /**
     * The arguments are positional, and many of them are Strings, so swapping two of them, such as
     * ip and hostName, still compiles but stores the values under the wrong fields.
     */
    public Server(String hostName, String ip, String score, String ping, String speed, String countryLong,
                  String countryShort, String numVpnSessions, String uptime, String totalUsers,
                  String totalTraffic, String logType, String operator, String message, String configData,
                  int quality, String city, int type, String regionName, double lat, double lon, int port,
                  String userName, String password) {
        this.hostName = hostName;
        this.ip = ip;
        this.score = score;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.numVpnSessions = numVpnSessions;
        this.uptime = uptime;
        this.totalUsers = totalUsers;
        this.totalTraffic = totalTraffic;
        this.logType = logType;
        this.operator = operator;
        this.message = message;
        this.configData = configData;
        this.quality = quality;
        this.city = city;
        this.type = type;
        this.regionName = regionName;
        this.lat = lat;
        this.lon = lon;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getNumVpnSessions() {
        return numVpnSessions;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getConfigData() {
        return configData;
    }

    /**
     * getConfigDataTcp reads whatever is stored here at the time of its call, so a real base64
     * config must be set before that method is used.
     */
    public void setConfigData(String configData) {
        this.configData = configData;
    }

    /**
     * The same config over TCP: every "proto udp" line reads "proto tcp".
     */
    public String getConfigDataTcp() {
        // configData must be valid base64 at this point, because Base64.decode throws
        // IllegalArgumentException on bad input; DEFAULT also accepts line breaks inside the
        // encoded text.
        String config = new String(Base64.decode(configData, Base64.DEFAULT));
        // (?m) makes ^ match at the start of every line, and group 1 keeps the indent and spacing.
        // For example "  proto udp" becomes "  proto tcp" and "proto udp6" becomes "proto tcp6",
        // while "#proto udp" is left alone because # comes before proto.
        config = config.replaceAll("(?m)^(\\s*proto\\s+)udp", "$1tcp");
        // NO_WRAP produces the encoded config as a single line with no line breaks.
        return Base64.encodeToString(config.getBytes(), Base64.NO_WRAP);
    }
}
