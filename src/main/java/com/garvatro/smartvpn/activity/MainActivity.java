package com.garvatro.smartvpn.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.AppConfig;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.ServerManager;
import com.garvatro.android.pdfreader.Utils;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.model.Server;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;

import java.util.Iterator;
import java.util.List;

/**
 * The server list: one server per country, built once ServerManager has loaded the servers and
 * they are stored on the device; for an unpaid user only those within their session limit. A
 * tapped server is returned under "server_selection", and becomes the current server when no
 * caller waits for the result.
 * With "quick_connect_vpn" the current server, or else the best one, is returned at once.
 */
public class MainActivity extends AppCompatActivity implements PremiumVPNServerListListener {

    public static final String SERVER_SELECTION = "server_selection";
    public static final String QUICK_CONNECT_VPN = "quick_connect_vpn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ServerManager serverManager = ServerManager.getInstance(this);
        if (getIntent().getBooleanExtra(QUICK_CONNECT_VPN, false) && !serverManager.isEmpty()) {
            Server server = serverManager.getCurrentServer();
            if (server == null) {
                server = RegionManager.getInstance(this).getTheBestServerConnection(this).convertToServer();
            }
            returnServer(server);
            return;
        }

        setContentView(R.layout.vpn_activity_servers);
        setTitle(R.string.choose_country);
        ((ListView) findViewById(R.id.vpn_server_list)).setEmptyView(findViewById(R.id.vpn_no_servers));
        serverManager.init(this);
    }

    @Override
    public void onPremiumVPNServerListUpdated() {
        final ServerManager serverManager = ServerManager.getInstance(this);
        DBHelper dbHelper = new DBHelper(this);
        Utils.addPremiumServersToDB(this, dbHelper);
        final List<Server> servers = dbHelper.getUniqueCountries();
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, false)) {
            // As on the country sheets: an unpaid user gets only the servers that have a premium
            // entry and whose sessions are within its limit.
            for (Iterator<Server> it = servers.iterator(); it.hasNext(); ) {
                Server server = it.next();
                VpnConfigurationPojo premium = serverManager.getPremiumVPNServer(server.getIp());
                if (premium == null || Integer.parseInt(server.getNumVpnSessions()) > Integer.valueOf(premium.getVpnSessionLimit())) {
                    it.remove();
                }
            }
        }
        ListView list = findViewById(R.id.vpn_server_list);
        list.setAdapter(new ArrayAdapter<Server>(this, 0, servers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.vpn_server_item, parent, false);
                Server server = getItem(position);
                ((ImageView) row.findViewById(R.id.vpn_server_flag)).setImageResource(getResources()
                        .getIdentifier(server.getCountryShort().toLowerCase(), "drawable", getPackageName()));
                ((TextView) row.findViewById(R.id.vpn_server_country)).setText(server.getCountryLong());
                ((TextView) row.findViewById(R.id.vpn_server_sessions))
                        .setText(getString(R.string.vpn_sessions, server.getNumVpnSessions()));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getCallingActivity() == null) {
                    // Opened from the splash, with no caller waiting: the pick becomes the current server.
                    serverManager.setCurrentServer(servers.get(position));
                }
                returnServer(servers.get(position));
            }
        });
    }

    private void returnServer(Server server) {
        setResult(Activity.RESULT_OK, new Intent().putExtra(SERVER_SELECTION, server));
        finish();
    }
}
