/*
 * Server record whose sensitive fields are stored encrypted and decrypted on each read: setters
 * keep the value as given, and getters such as getIp, getPort and getPassword pass it through
 * Utils.decrypt, while country, region, id and creation time stay plain. convertToServer turns the
 * record into the VPN model's Server, reading most values through these getters and filling the
 * fields the record lacks with zeros and empty strings.
 */
package com.garvatro.android.pdfreader.appstat.pojos;

import com.garvatro.android.pdfreader.Utils;
import com.garvatro.smartvpn.model.Server;

import java.util.Date;

public class VpnConfigurationPojo {

    private String id;
    private String hostName;
    private String ip;
    private String countryLong;
    private String countryShort;
    private String numVpnSessions;
    private String configData;
    private Date creationTime;
    /**
     * The default "-1" is itself handed to Utils.decrypt by getVpnSessionLimit, like any stored
     * value.
     */
    private String vpnSessionLimit = "-1";
    private String port;
    private String userName;
    private String password;
    private String regionName;

    public static final String COLLECTION = "vpn-servers-encrypt";
    public static final String COLLECTION_NO_DATA = "vpn-servers-nodata-encrypt";
    public static final String PREMIUM = "premium";


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHostName() {
        return Utils.decrypt(hostName);
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIp() {
        return Utils.decrypt(ip);
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public void setCountryLong(String countryLong) {
        this.countryLong = countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }

    public String getNumVpnSessions() {
        return Utils.decrypt(numVpnSessions);
    }

    public void setNumVpnSessions(String numVpnSessions) {
        this.numVpnSessions = numVpnSessions;
    }

    public String getConfigData() {
        return Utils.decrypt(configData);
    }

    public void setConfigData(String configData) {
        this.configData = configData;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime = creationTime;
    }

    public String getVpnSessionLimit() {
        return Utils.decrypt(vpnSessionLimit);
    }

    public void setVpnSessionLimit(String vpnSessionLimit) {
        this.vpnSessionLimit = vpnSessionLimit;
    }

    public String getPort() {
        return Utils.decrypt(port);
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUserName() {
        return Utils.decrypt(userName);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return Utils.decrypt(password);
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Unlike getIp, returns the stored value without decrypting it.
     */
    public String getEncryptedIp() {
        return ip;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public Server convertToServer(){
        // A null or empty configData is replaced by PREMIUM, and this changes the record itself,
        // so later getConfigData calls see the replacement too.
        if (null == configData || configData.length() == 0){
            setConfigData(PREMIUM);
        }
        // Integer.valueOf throws NumberFormatException if the decrypted port is null or not
        // numeric; hostName goes in as stored, while the other sensitive fields pass through their
        // decrypting getters.
        return new Server(hostName,getIp(),"0","0","0",countryLong,countryShort,getNumVpnSessions(),"0","0","0","0","0","",getConfigData(),0,"",0,"",0.0,0.0,Integer.valueOf(getPort()),getUserName(),getPassword());
    }
}
