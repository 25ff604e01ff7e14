/*
 * Drives the VPN home screen: it shows the remaining free data and the days until reset, the
 * chosen country, and a connect button whose label and colours follow the connection state. A
 * connect tap checks the subscription or free-offer flags and the 30-day usage. prepareVpn then
 * gets an OpenVPN config, either inline as Base64 or fetched from Firestore for premium servers.
 * loadVpnProfile parses it into a VpnProfile, startVpn asks for VPN permission, and
 * onActivityResult launches OpenVPN. The isConnecting flag and the progress wheel are shared by
 * these steps and are cleared by hideConnecting on success, failure or refusal, while a status
 * broadcast receiver, a preference listener and a service binding keep the screen in step with the
 * service.
 */
package com.garvatro.android.pdfreader.ui.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.garvatro.android.pdfreader.ActivitySetting;
import com.garvatro.android.pdfreader.ProUtil;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.ServerManager;
import com.garvatro.android.pdfreader.activity.utils.CountrySelectionDialog;
import com.garvatro.android.pdfreader.activity.utils.Util;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UdpServerPojo;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.model.Server;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VpnFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        PremiumVPNServerListListener {
    /**
     * Extra key for a Server: it sends the current server to ProxyBrowserActivity and reads the
     * chosen server back from the selection activity's result in onActivityResult.
     */
    public static final String SERVER_SELECTION = "server_selection";
    /**
     * Request code that routes the MainActivity result to the server selection branch of
     * onActivityResult; it must differ from 70, which this class uses for the VPN permission
     * request.
     */
    public static final int START_SERVER_SELECTION = 2176;
    /**
     * Static, so every instance shares it; it is set when the bind made in onResume connects and
     * set to null on disconnect.
     */
    private static OpenVPNService mVPNService;
    private BroadcastReceiver br;
    private RelativeLayout btnConnect;
    private LinearLayout btnConnectInner;
    private TextView mUsage;
    private TextView mReset;
    private TextView mConnectDisconnect, connectVpnTxt, bestConnectionTxt, vpn;
    private ImageView countrySelect, currentConnectionIcon;
    private LinearLayout connectToVpnLayout, countrySelectContainer, selectServerLayout;
    private TextView countrySelectName;
    private ProgressWheel progressWheel;
    private SharedPreferences sharedPreferences;
    private VpnViewModel vpnViewModel;
    /**
     * True from the moment a connection is started until hideConnecting runs. While true, the
     * button reads connecting, a tap stops the VPN instead of starting it, and a server list
     * update continues into prepareVpn.
     */
    private boolean isConnecting;
    /**
     * Profile built by the latest successful loadVpnProfile; onActivityResult launches it after
     * the permission step, so it must be set before request 70 completes.
     */
    private VpnProfile vpnProfile;
    private DBHelper dbHelper;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        vpnViewModel = ViewModelProviders.of(this).get(VpnViewModel.class);
        View root = inflater.inflate(R.layout.fragment_vpn, container, false);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        dbHelper = new DBHelper(getContext());
        mUsage = root.findViewById(R.id.usage);
        mReset = root.findViewById(R.id.reset);
        mConnectDisconnect = root.findViewById(R.id.connect_disconnect);
        vpn = root.findViewById(R.id.vpn);
        countrySelect = root.findViewById(R.id.country_select);
        countrySelectContainer = root.findViewById(R.id.country);
        countrySelectName = root.findViewById(R.id.country_name);
        connectToVpnLayout = root.findViewById(R.id.connect_layout);
        connectVpnTxt = root.findViewById(R.id.connect_vpn_txt);
        selectServerLayout = root.findViewById(R.id.select_server_layout);
        currentConnectionIcon = root.findViewById(R.id.current_connection_icon);
        bestConnectionTxt = root.findViewById(R.id.best_connection_txt);

        // The server row and the country chip open the same country dialog, which only changes the
        // current server and does not connect.
        selectServerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectCountryDialog();
            }
        });
        countrySelectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectCountryDialog();
            }
        });

        progressWheel = root.findViewById(R.id.connecting_wheel);
        isConnecting = false;
        // Each VPN status broadcast goes to receiveStatus, which clears the connecting state once
        // the tunnel reports connected or the VPN is no longer active.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };
        // This receiver is registered on the activity and stays registered until onDestroyView,
        // not onPause.
        getActivity().registerReceiver(br, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));

        btnConnectInner = root.findViewById(R.id.btn_connect_inner);
        btnConnect = root.findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartVpnLayoutClick();
            }
        });

        // The outer button and the connect layout share one handler that toggles between stopping
        // and quick connecting.
        connectToVpnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStartVpnLayoutClick();
            }
        });

        // Opens the server selection screen without quick connect; the chosen server comes back
        // through onActivityResult under START_SERVER_SELECTION.
        root.findViewById(R.id.btn_countries).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVPN(false);
            }
        });


        root.findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("btn_settings --- L.A", "onClick: ");
                Intent intent = new Intent(getContext(), ActivitySetting.class);
                startActivity(intent);
            }
        });

        root.findViewById(R.id.proxy_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to browse through until a current server has been chosen, so
                // the tap is ignored.
                if (ServerManager.getInstance(getActivity()).getCurrentServer() == null) {
                    return;
                }

                Intent startIntent = new Intent(getContext(), ProxyBrowserActivity.class);
                startIntent.putExtra(SERVER_SELECTION,
                        ServerManager.getInstance(getActivity()).getCurrentServer());
                startActivity(startIntent);
            }
        });

        ProUtil.setProBtn(getActivity(), root.findViewById(R.id.purchase));


        // Registers this fragment as the server list listener. It is called last so that any
        // callback to onPremiumVPNServerListUpdated finds every view already looked up.
        ServerManager.getInstance(getActivity()).init(this);

        return root;
    }

    /**
     * Toggles the connection: a pending or running VPN is stopped; otherwise the server list is
     * refreshed and a quick connection follows from the listener.
     */
    private void onStartVpnLayoutClick() {
        AppStatisticService.sendUserEvent(getActivity(),
                StatEvents.START_VPN_BUTTON);

        if (isConnecting || OpenVPNService.isRunning()) {
            try {
                // A failure to stop is only logged; the UI is reset below either way.
                OpenVPNService.getManagement().stopVPN(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The reset runs 500 ms later, and updateUsage then reads OpenVPNService.isRunning
            // again to pick the label and colours.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideConnecting();
                    updateUsage();
                }
            }, 500);
        } else {
            // A separate listener is passed here, so after the refresh the flow goes to
            // startQuickVPNConnection rather than to this fragment's own
            // onPremiumVPNServerListUpdated.
            ServerManager.getInstance(getActivity()).init(new PremiumVPNServerListListener() {
                @Override
                public void onPremiumVPNServerListUpdated() {
                    // Clears the oob flag, which defaults to true, the first time a connection is
                    // started; in this class it is written only here.
                    if (sharedPreferences.getBoolean("oob", true)) {
                        sharedPreferences.edit().putBoolean("oob", false).apply();
                    }
                    startQuickVPNConnection();
                }
            });
        }
    }

    /**
     * Opens the server selection activity when allowed, otherwise starts the purchase flow.
     * Allowed means the stored 30-day total is at most MAX_TOTAL_30_DAYS and either the
     * subscription flag is set or choiceFree equals 1; the current session's usage is not counted
     * in this test. Example: with choiceFree 1 and a total exactly equal to the maximum, the check
     * still passes because the test is <=.
     */
    private void startVPN(boolean quickConnect) {
        boolean purchased = sharedPreferences.getBoolean("user_payed_for_subscription", false);
        boolean offerFreeGranted = sharedPreferences.getInt("choiceFree", -1) == 1;
        if (sharedPreferences.getLong("total_30_days_service", 0L)
                <= OpenVPNService.MAX_TOTAL_30_DAYS
                && (purchased || offerFreeGranted)) {

            Intent startIntent = new Intent(getContext(), MainActivity.class);
            // The quick_connect_vpn extra is only added when quickConnect is true.
            if (quickConnect) {
                startIntent.putExtra("quick_connect_vpn", quickConnect);
            }
            startActivityForResult(startIntent, START_SERVER_SELECTION);

        } else {
            BillingManager.getInstance(getActivity()).startPurchaseFlow(false);
        }
    }

    /**
     * Re-registers the preference listener and binds to OpenVPNService each time the fragment
     * resumes; onPause undoes both, so the two must stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (sharedPreferences == null) {
                sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            }
            updateUsage();

            sharedPreferences.registerOnSharedPreferenceChangeListener(this);

            Intent intent = new Intent(getActivity(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives in
            // mConnection.
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        // Undoes the bind from onResume using the same connection object.
        getActivity().unbindService(mConnection);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast assumes the bound service hands back OpenVPNService's LocalBinder.
            mVPNService = ((OpenVPNService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mVPNService = null;
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Matches the registration in onCreateView; a failed unregister is logged rather than
            // thrown.
            getActivity().unregisterReceiver(br);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two usage counters trigger a redraw; changes to other keys are ignored.
        if (key.equals("total_current_session_service") ||
                key.equals("total_30_days_service")) {
            updateUsage();
        }
    }

    /**
     * Remaining free quota is MAX_TOTAL_30_DAYS minus the stored 30-day total minus the current
     * session, floored at zero. Example with a maximum of 1000: 700 stored plus 400 this session
     * leaves -100, which is returned as 0.
     */
    private long remainingFreeVPN() {
        long consumidoDesdeHa30Dias
                = sharedPreferences.getLong("total_30_days_service", 0L);
        consumidoDesdeHa30Dias +=
                sharedPreferences.getLong("total_current_session_service", 0L);
        long ret = OpenVPNService.MAX_TOTAL_30_DAYS - consumidoDesdeHa30Dias;
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Redraws the usage panel and the connect button. Subscribers see no usage or reset text;
     * everyone else sees the remaining quota and the days until the 30-day window resets.
     */
    private void updateUsage() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        }
        if (sharedPreferences.getBoolean("user_payed_for_subscription", false)) {
            mUsage.setVisibility(View.GONE);
            mReset.setVisibility(View.GONE);
        } else {
            mUsage.setVisibility(View.VISIBLE);
            mReset.setVisibility(View.VISIBLE);

            long remainingFree = remainingFreeVPN();

            try {
                mUsage.setText(
                        getContext().getString(R.string.last_30_days_gb_used,
                                Util.getFileSize(remainingFree)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            long start30DaysDate = sharedPreferences.getLong("total_30_days_start_date", 0L);
            // Defaults to 30 when no start date is stored (0). Otherwise whole elapsed days are
            // subtracted, truncated by integer division: a start 12.9 days ago gives 30 - 12 = 18.
            int daysLeft = 30;
            if (start30DaysDate > 0L) {
                long now = System.currentTimeMillis();
                daysLeft = 30 - (int) ((now - start30DaysDate) / 
(1000L * 60L * 60L * 24L));

                // A window past 30 days would give zero or fewer days, which is shown as 1; for
                // example, 31 days elapsed gives -1, shown as 1.
                if (daysLeft <= 0) {
                    daysLeft = 1;
                }
            }

            try {
                mReset.setText(getContext().getString(R.string.reset_in_days, String.valueOf(daysLeft)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The label priority is connecting, then disconnect while the service runs, then connect.
        // The connected colour and drawables apply only when the service runs and no connection is
        // pending.
        try {
            connectVpnTxt.setText(getString(isConnecting ? R.string.connecting : OpenVPNService.isRunning() ?
                    R.string.disconnect : R.string.connect));
            mConnectDisconnect.setText(getString(isConnecting ? R.string.connecting : OpenVPNService.isRunning() ?
                    R.string.disconnect : R.string.connect));
            mConnectDisconnect.setTextColor(getResources()
                    .getColor((OpenVPNService.isRunning() && !isConnecting) ?R.color.primary_connected:R.color.colorPrimary));
            connectVpnTxt.setTextColor(getResources()
                    .getColor((OpenVPNService.isRunning() && !isConnecting) ?
                            R.color.primary_connected:
                            R.color.colorPrimary));
            vpn.setTextColor(getResources().getColor((OpenVPNService.isRunning() && !isConnecting) ?R.color.primary_connected:R.color.colorPrimary));
            btnConnect.setBackground(getResources().getDrawable((OpenVPNService.isRunning() &&
                    !isConnecting) ?R.drawable.home_vpn_connecty_connected:R.drawable.home_vpn_connecty));
            btnConnectInner.setBackground(getResources().getDrawable((OpenVPNService.isRunning() &&
                    !isConnecting) ?R.drawable.home_vpn_connecty_inner_connected:R.drawable.home_vpn_connecty_inner));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quick connect path with the same access check as startVPN. On success it marks the
     * connection pending, shows the wheel and goes straight to prepareVpn with the current server,
     * without opening the selection screen.
     */
    private void startQuickVPNConnection() {
        boolean purchased = sharedPreferences.getBoolean("user_payed_for_subscription", false);
        boolean choiceFree = sharedPreferences.getInt("choiceFree", -1) == 1;

        if (sharedPreferences.getLong("total_30_days_service", 0L) <= OpenVPNService.MAX_TOTAL_30_DAYS
                && (purchased || choiceFree)) {
            isConnecting = true;
            progressWheel.setVisibility(View.VISIBLE);
            updateUsage();
            prepareVpn();

        } else {
            BillingManager.getInstance(getActivity()).startPurchaseFlow(false);
        }
    }

    /**
     * Server list callback: shows the country chip only when the list is not empty, picks a
     * default server when none is current and refreshes the flag. It continues into prepareVpn
     * only while isConnecting is true.
     */
    @Override
    public void onPremiumVPNServerListUpdated() {
        // Recreated here if null, because getDefaultServer below may query it.
        if (dbHelper == null) {
            dbHelper = new DBHelper(getContext());
        }
        if (!ServerManager.getInstance(getActivity()).isEmpty()) {
            countrySelectContainer.setVisibility(View.VISIBLE);
        } else {
            countrySelectContainer.setVisibility(View.GONE);
        }

        if (ServerManager.getInstance(getActivity()).getCurrentServer() == null) {
            ServerManager.getInstance(getActivity()).setCurrentServer(getDefaultServer());
        }
        showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());

        if (!isConnecting) {
            return;
        }

        prepareVpn();
    }

    /**
     * A null server hides the country chip; otherwise the lowercased country code names the flag
     * drawable used for both flag views.
     */
    private void showServerIcon(Server currentServer) {
        if (currentServer == null) {
            countrySelectContainer.setVisibility(View.GONE);
            return;
        } else {
            countrySelectContainer.setVisibility(View.VISIBLE);
        }
        String region = currentServer.getCountryShort().toLowerCase();
        // do is a Java keyword and cannot be a resource name, so that flag is looked up as dom.
        if (region.equals("do")) {
            region = "dom";
        }
        try {
            // getIdentifier returns 0 when no drawable has that name.
            countrySelect.setImageResource(getResources().getIdentifier(region, "drawable",
                    getActivity().getPackageName()));
            countrySelectName.setText(currentServer.getCountryLong());

            currentConnectionIcon.setImageResource(getResources().getIdentifier(region, "drawable",
                    getActivity().getPackageName()));

            bestConnectionTxt.setText(currentServer.getCountryLong());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the server RegionManager rates as the best connection, converted to a Server; no
     * random choice is made here.
     */
    public Server
    getRandomServer() {
        return RegionManager.getInstance(getActivity()).getTheBestServerConnection(getActivity()).convertToServer();
    }

    /**
     * Reads the default_region_to_connect preference. Any value other than by_recommendation,
     * which is the default, asks the database for a good random server in that region; otherwise
     * the best connection from getRandomServer is used.
     */
    private Server getDefaultServer() {
        Server recommended;

        String def = sharedPreferences.getString("default_region_to_connect", "by_recommendation");
        if (def != null && !def.equals("by_recommendation")) {
            return dbHelper.getGoodRandomServer(def);
        } else {
            recommended = getRandomServer();
        }
        return recommended;
    }

    /**
     * While the VPN is inactive, any broadcast clears the pending connection. Once it is active,
     * only LEVEL_CONNECTED changes the UI, and the status extra must name a ConnectionStatus
     * constant for valueOf to succeed.
     */
    private void receiveStatus(Context context, Intent intent) {
        if (!VpnStatus.isVPNActive()) {
            hideConnecting();
            return;
        }
        VpnStatus.ConnectionStatus status
                = VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status"));

        if (status == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            try {
                connectVpnTxt.setText(getString(R.string.disconnect));
                mConnectDisconnect.setText(getString(R.string.disconnect));
                mConnectDisconnect.setTextColor(getResources().getColor(R.color.primary_connected));
                connectVpnTxt.setTextColor(getResources().getColor(R.color.primary_connected));
                vpn.setTextColor(getResources().getColor(R.color.primary_connected));
                btnConnect.setBackground(getResources().getDrawable(R.drawable.home_vpn_connecty_connected));
                btnConnectInner.setBackground(getResources().getDrawable(R.drawable.home_vpn_connecty_inner_connected));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a connected status ends the pending state, so other statuses leave the wheel
            // spinning.
            hideConnecting();
        }
    }

    private void hideConnecting() {
        progressWheel.setVisibility(View.GONE);
        isConnecting = false;
    }

    /**
     * Gets a config for the current server and starts the VPN. An inline config is used when it is
     * non-empty, not the PREMIUM marker and loadable; a PREMIUM server is first looked up in
     * Firestore; any other case ends the pending connection with an error toast.
     */
    private void prepareVpn() {
        final Server currentServer = ServerManager.getInstance(getActivity()).getCurrentServer();

        // Errors in the inline attempt are logged, and control falls through to the checks below.
        try {
            if (currentServer.getConfigData() != null && currentServer.getConfigData().length() > 0 &&
                    !currentServer.getConfigData().equals(VpnConfigurationPojo.PREMIUM) && loadVpnProfile()) {
                startVpn();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Premium servers fetch their configuration from Firestore first
        if (currentServer.getConfigData() != null && currentServer.getConfigData().equals(VpnConfigurationPojo.PREMIUM)) {
            // The query matches the encrypted form of the server IP, as given by ServerManager,
            // against the ip field.
            FirebaseFirestore.getInstance().collection("vpn-servers-encrypt")
                    .whereEqualTo("ip", ServerManager.getInstance(getActivity()).getServerEncryptedIpFromIp(currentServer.getIp()))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                // Only the first matching document is used, and its config
                                // replaces the PREMIUM marker on the server object. With no
                                // documents the config is left unchanged before loading is tried.
                                for (DocumentSnapshot documentSnapshot : task.getResult().getDocuments()) {
                                    VpnConfigurationPojo vpnConfiguration = documentSnapshot.toObject(VpnConfigurationPojo.class);
                                    currentServer.setConfigData(vpnConfiguration.getConfigData());
                                    break;
                                }

                                if (loadVpnProfile()) {
                                    startVpn();

                                } else {
                                    hideConnecting();
                                    Toast.makeText(getContext(),
                                            getString(R.string.server_error_loading_profile),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                hideConnecting();
                                Toast.makeText(getContext(),
                                        getString(R.string.server_error_loading_profile),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // A Firestore error ends the pending connection in the same way as a
                            // failed profile load.
                            hideConnecting();
                            Toast.makeText(getContext(),
                                    getString(R.string.server_error_loading_profile),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // An inline config that could not be loaded ends the pending connection.
            hideConnecting();
            Toast.makeText(getContext(),
                    getString(R.string.server_error_loading_profile),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds vpnProfile from the current server. With useTcpProtocol off (the default), a random
     * UDP server is probed and the UDP config is used only if the probe connects, otherwise the
     * TCP config; with it on, the TCP config is used directly. Any error while probing or decoding
     * Base64 returns false.
     */
    private boolean loadVpnProfile() {
        byte[] data;
        Server current = ServerManager.getInstance(getActivity()).getCurrentServer();
        try {

            boolean useTcpProtocol
                    = sharedPreferences.getBoolean("useTcpProtocol", false);

            if (!useTcpProtocol) {

                boolean isConnected = false;
                UdpServerPojo udpServerPojo
                        = ServerManager.getInstance(getActivity()).getRandomUdpServer();

                IsUdpConnectedTask isUdpConnectedTask
                        = new IsUdpConnectedTask(udpServerPojo.getIp(), udpServerPojo.getPort());
                // The probe is run and awaited before its isUdpConnected result is read.
                isUdpConnectedTask.execute().get();
                isConnected = isUdpConnectedTask.isUdpConnected;


                if (isConnected) {
                    data = Base64.decode(current.getConfigData(), Base64.DEFAULT);
                } else {
                    data = Base64.decode(current.getConfigDataTcp(), Base64.DEFAULT);
                }
            } else {
                data = Base64.decode(current.getConfigDataTcp(), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        ConfigParser cp = new ConfigParser();
        // The decoded bytes are read as text in the platform default charset.
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));

        try {
            cp.parseConfig(isr);
            vpnProfile = cp.convertProfile();
            // The profile is named after the server's long country name and then added to
            // ProfileManager.
            vpnProfile.mName = current.getCountryLong();

            ProfileManager pm = ProfileManager.getInstance(getContext());
            pm.addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing once the fragment has no context. VpnService.prepare returns an intent only
     * when the user still has to grant VPN permission. That intent is launched with request code
     * 70; otherwise onActivityResult is called directly with RESULT_OK, so both paths share the
     * launch step.
     */
    private void startVpn() {
        if (getContext() == null) {
            return;
        }
        try {
            Intent intent = VpnService.prepare(getContext());
            if (intent != null) {
                // Records that the VPN is waiting for user input before the permission screen
                // appears.
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                try {
                    startActivityForResult(intent, 70);
                } catch (ActivityNotFoundException ane) {
                    // On a device with no activity for the permission intent, an error is logged
                    // to VpnStatus.
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
            } else
                onActivityResult(70, Activity.RESULT_OK, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request handles a refusal; a cancelled server selection changes
        // nothing.
        if (resultCode != Activity.RESULT_OK) {
            // A declined VPN permission ends the pending connection.
            if (requestCode == 70) {
                hideConnecting();
                updateUsage();
            }
        } else {
            switch (requestCode) {
                case START_SERVER_SELECTION:
                    // A RESULT_OK from the selection activity must carry data holding a Server
                    // under SERVER_SELECTION.
                    Server value = (Server) data.getExtras().get(SERVER_SELECTION);
                    ServerManager.getInstance(getActivity()).setCurrentServer(value);

                    // Uses the same pending-connection setup as startQuickVPNConnection, then
                    // shows the new flag and runs prepareVpn for the chosen server.
                    isConnecting = true;
                    progressWheel.setVisibility(View.VISIBLE);
                    updateUsage();
                    showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
                    prepareVpn();
                    break;
                case 70:
                    try {
                        // Launches the profile stored by loadVpnProfile; a launch error ends the
                        // pending connection with a toast.
                        VPNLaunchHelper.startOpenVpn(vpnProfile, getContext());
                    } catch (Exception e) {
                        hideConnecting();
                        Toast.makeText(getContext(), getString(R.string.vpn_connection_error), Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    /**
     * Builds the country list: subscribers get every unique country; others get only servers that
     * have a premium config entry and whose session count is at most that entry's limit. For
     * example, 5 sessions against a limit of 5 is kept, and 6 is dropped.
     */
    private void showSelectCountryDialog() {
        boolean purchased = sharedPreferences.getBoolean("user_payed_for_subscription", false);
        List<Server> servers = dbHelper.getUniqueCountries();
        ArrayList<Server> serversList = new ArrayList<>();
        if (purchased) {
            serversList.addAll(servers);
        } else {
            for (Server server : servers) {
                VpnConfigurationPojo premiumVPNServer = ServerManager.getInstance(getActivity()).getPremiumVPNServer(server.getIp());
                if (premiumVPNServer != null) {
                    Integer vpnSessionLimit = Integer.valueOf(premiumVPNServer.getVpnSessionLimit());
                    if (Integer.parseInt(server.getNumVpnSessions()) * 1 <= vpnSessionLimit) {
                        serversList.add(server);
                    }
                }
            }
        }
        CountrySelectionDialog countrySelectionDialog
                = new CountrySelectionDialog(getContext(), serversList, ServerManager.getInstance(getActivity()).getCurrentServer());
        countrySelectionDialog
                .setOnItemClickListener(new CountrySelectionDialog.OnCountryClickListener() {
                    @Override
                    public void onItemClick(Server server) {
                        // Picking a country only sets the current server and refreshes its flag;
                        // connecting is left to the connect button.
                        ServerManager.getInstance(getActivity()).setCurrentServer(server);
                        showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
                    }
                });
        countrySelectionDialog.getTitleImageView().setImageResource(R.drawable.ic_flag_variant_outline_black_24dp);
        countrySelectionDialog.getTitleTextView().setText(R.string.choose_country);
        countrySelectionDialog.show();
    }
}
