/*
 * Hosts the bottom-navigation home screen and runs start-up work. onCreate initializes the region,
 * anonymous-user and server managers, wires the navigation controller and may show a rate-us
 * prompt. For users with no stored subscription flag it also subscribes to the messaging topic,
 * initializes Lum and shows the SDK popup. As a PremiumVPNServerListListener, it writes updated
 * premium servers through a database helper it creates on first use.
 */
package com.garvatro.android.pdfreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.util.Lum;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import io.lum.sdk.api;

public class HomeTabsActivity extends AppCompatActivity implements PremiumVPNServerListListener {

    private BottomNavigationView bottomNavigationView;
    private SharedPreferences sharedPreferences;
    private Menu mMenu;
    private DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tabs);
        // Called only to create the singleton with this context; the returned instance is
        // discarded.
        RegionManager.getInstance(this);
        Utils.initAnonymousUser(this);
        // The argument is this activity, which also implements PremiumVPNServerListListener.
        ServerManager.getInstance(this).init(this);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        bottomNavigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_reader, R.id.navigation_all_files, R.id.navigation_vpn)
                .build();
        // The layout set above must contain nav_host_fragment; after this call the bottom view
        // follows navigation changes.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        // Uses a separate appDetails preference file, not the default preferences read elsewhere.
        Utils.showRateUsDialogOnStart(this, getSharedPreferences("appDetails", Context.MODE_PRIVATE), AppConfig.RATE_US_COUNT_ON_START);
        if (!sharedPreferences.getBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, false)) {
            FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.MESSAGE_TOPIC);
            Lum.init(this);
            // A popup failure is recorded as an ERROR_POPUP statistic so start-up continues.
            try {
                api.popup(this, false);
            } catch (Exception e) {
                AppStatisticService.sendUserEvent(this, StatEvents.ERROR_POPUP);
            }
        }
    }

    /**
     * Switches tabs in code by clicking the bottom navigation item with the given id; if no such
     * view exists, findViewById returns null and the resulting exception is only printed.
     */
    public void onFragmentSelected(int itemId) {
        try {
            bottomNavigationView.findViewById(itemId).performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the superclass, which passes the results on to fragments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPremiumVPNServerListUpdated() {
        // The helper is created on the first update and reused for later ones.
        if (dbHelper == null) {
            dbHelper = new DBHelper(this);
        }
        Utils.addPremiumServersToDB(this, dbHelper);
    }


}
