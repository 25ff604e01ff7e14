package com.garvatro.smartvpn.util;

/**
 * Told once the premium server list is loaded.
 */
public interface PremiumVPNServerListListener {
    void onPremiumVPNServerListUpdated();
}
