/*
 * Lets the user pick a VPN server country from a bottom dialog. When a best-connection
 * configuration is available, the list is reordered: the current server comes first if its country
 * differs from the best one, then the best server, then a US server, then every other server.
 * Servers sharing a country code with the best, current or chosen US server are left out of that
 * last group. Without a configuration, or if nothing was added, the given list is shown as is.
 * Tapping a row passes its Server to the listener and closes the dialog.
 */
package com.garvatro.android.pdfreader.activity.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.model.Server;

import java.util.ArrayList;

public class CountrySelectionDialog extends GarvatroMenuDialog implements AdapterView.OnItemClickListener {

    protected ImageView mTitleImageView = null;
    protected TextView mTitleTextView = null;
    protected ArrayAdapter<Server> mAdapter;
    protected OnCountryClickListener mClickListener = null;
    protected Server currentServer;

    public CountrySelectionDialog(Context context, ArrayList<Server> servers, int title, Server currentServer) {
        super(context, R.layout.bottom_sheet_menu_layout, title);
        initialize(context, servers, currentServer);
    }

    public CountrySelectionDialog(Context context, ArrayList<Server> servers, Server currentServer) {
        super(context, R.layout.bottom_sheet_menu_layout);
        initialize(context, servers, currentServer);
    }

    public void setOnItemClickListener(OnCountryClickListener listener) {
        mClickListener = listener;
    }

    protected void initialize(final Context context, ArrayList<Server> serverList, final Server currentServer) {
        mTitleImageView = findViewById(R.id.bottom_sheet_menu_title_image);
        mTitleTextView = findViewById(R.id.bottom_sheet_menu_title_text);
        ListView lv = findViewById(R.id.bottom_sheet_menu_list_view);

        // May be null; the null case skips all reordering and falls through to the unordered list.
        final VpnConfigurationPojo vpnConfigurationPojo = RegionManager.getInstance(context).getTheBestServerConnection(context);

        ArrayList<Server> list = new ArrayList<>();
        if (vpnConfigurationPojo != null) {
            Server bestServer = null;
            Server usServer = null;
            // Stops at the best server; remembers the last US server seen before it
            for (Server server: serverList) {
                if (vpnConfigurationPojo.getCountryShort().equalsIgnoreCase(server.getCountryShort())) {
                    bestServer = server;
                    break;
                }
                if (server.getCountryShort().equalsIgnoreCase("us")) {
                    usServer = server;
                }
            }

            // The current server is listed ahead of the best one only when a best server was found
            // and their country codes differ.
            if (currentServer != null && bestServer != null && !bestServer.getCountryShort().equalsIgnoreCase(currentServer.getCountryShort())) {
                list.add(currentServer);
            }

            if (bestServer != null) {
                list.add(bestServer);
            }

            // When no best server was found, or the best or current country is US, the US server
            // from the first loop is kept. That server is the last US server before the best one,
            // or the last in the whole list if no best was found.
            if ((bestServer == null || bestServer.getCountryShort().equalsIgnoreCase("us")) || (currentServer != null && currentServer.getCountryShort().equalsIgnoreCase("us"))) {
                // don't do anything
            } else {
                // Otherwise the first US server anywhere in the list is used instead.
                for (Server server: serverList) {
                    if (server.getCountryShort().equalsIgnoreCase("us")) {
                        usServer = server;
                        break;
                    }
                }
            }
            if (usServer != null) {
                list.add(usServer);
            }

            // Matching is by country code, so every server of an excluded country is dropped, not
            // only the single server chosen.
            if (bestServer != null) {
                for (Server server: serverList) {
                    if (!bestServer.getCountryShort().equalsIgnoreCase(server.getCountryShort())) {
                        if (currentServer != null && currentServer.getCountryShort().equalsIgnoreCase(server.getCountryShort()))
                            continue;

                        if (usServer != null && usServer.getCountryShort().equalsIgnoreCase(server.getCountryShort()))
                            continue;

                        list.add(server);
                    }
                }
            }
        }

        // Reached with an empty list when there is no configuration; the full list is then shown
        // in its original order.
        if (list.size() == 0) {
            list.addAll(serverList);
        }
        mAdapter = new ArrayAdapter<Server>(context, 0, list) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Server item = getItem(position);
                View v = getLayoutInflater().inflate(R.layout.country_selection_item_layout, null);
                // The flag is looked up as a drawable named after the lowercased country code;
                // getIdentifier gives 0 when no such drawable exists.
                String countryCode = item.getCountryShort().toLowerCase();
                if (countryCode.equals("do")) {
                    // "do" is a Java keyword and cannot be a resource name, so that flag is stored
                    // as "dom".
                    countryCode = "dom";
                }
                ((ImageView)v.findViewById(R.id.image_view)).setImageResource(context.getResources().getIdentifier(countryCode, "drawable", getContext().getPackageName()));
                ((TextView)v.findViewById(R.id.text_view)).setText(item.getCountryLong());
                v.setAlpha(1.0f);
                // The row for the current server's country is drawn bold in a fixed color.
                if (currentServer != null && countryCode.equalsIgnoreCase(currentServer.getCountryShort())) {
                    ((TextView)v.findViewById(R.id.text_view)).setTextColor(Color.parseColor("#285799"));
                    Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
                    ((TextView)v.findViewById(R.id.text_view)).setTypeface(tf);
                }

                // The best-connection row shows its badge and gets the best-connection label
                // appended to its name.
                if (vpnConfigurationPojo != null && countryCode.equalsIgnoreCase(vpnConfigurationPojo.getCountryShort())) {
                    v.findViewById(R.id.best_connection_layout).setVisibility(View.VISIBLE);
                    String serverName = ((TextView)v.findViewById(R.id.text_view)).getText() + " (" + context.getString(R.string.best_connection_txt) + ")";
                    ((TextView)v.findViewById(R.id.text_view)).setText(serverName);
                }
                return v;
            }
        };
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);
    }

    public ImageView getTitleImageView() {
        return mTitleImageView;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public void refresh() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Server vpnConfigurationServer = mAdapter.getItem(position);
        if (mClickListener != null) {
            mClickListener.onItemClick(vpnConfigurationServer);
        }
        dismiss();
    }

    public interface OnCountryClickListener {
        void onItemClick(Server vpnConfigurationServer);
    }
}
