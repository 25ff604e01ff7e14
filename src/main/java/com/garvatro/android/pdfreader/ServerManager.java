/*
 * ServerManager is a process-wide holder that fetches two Firestore collections one after the
 * other: premium VPN configurations first, then UDP test servers. The second query starts only
 * after the first one succeeds with at least one document. The loading and loaded flags make sure
 * only one load runs at a time, and listeners that arrive meanwhile wait in a queue. The loaded
 * flag is set only when the UDP query finishes, whether it succeeded or not. After that, the
 * getters read the two lists, and the current server is a separate value that callers set.
 */
package com.garvatro.android.pdfreader;

import android.content.Context;

import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UdpServerPojo;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.smartvpn.model.Server;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Holds the premium VPN server list, the UDP test servers and the current server. The lists are
 * loaded from Firestore once; each listener given to init is called back once when they are
 * there, or at once when they already are. An empty or failed load calls no listener, and the
 * next init loads again.
 */
public class ServerManager {

    /**
     * Created lazily in getInstance under the class lock, then shared by every caller.
     */
    private static ServerManager instance;

    private final Context context;
    /**
     * Listeners waiting for a load to finish; they stay queued across a failed load and are called
     * and removed after the next one completes.
     */
    private final List<PremiumVPNServerListListener> listeners = new ArrayList<>();
    private List<VpnConfigurationPojo> premiumServers = new ArrayList<>();
    private List<UdpServerPojo> udpServers = new ArrayList<>();
    /**
     * True from the init call that starts a query until that load fails or completes; it stops a
     * second query from starting meanwhile.
     */
    private boolean loading;
    /**
     * Set only at the end of the UDP step, so a failed UDP query still counts as loaded.
     */
    private boolean loaded;
    private Server currentServer;

    private ServerManager(Context context) {
        // The application context is kept, so this long-lived instance holds no reference to the
        // caller's Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ServerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServerManager(context);
        }
        return instance;
    }

    public void init(PremiumVPNServerListListener listener) {
        if (loaded) {
            listener.onPremiumVPNServerListUpdated();
            return;
        }
        listeners.add(listener);
        // Two init calls before the query completes start one query, and both listeners are called
        // once when it finishes.
        if (!loading) {
            loading = true;
            loadPremiumServers();
        }
    }

    private void loadPremiumServers() {
        AppStatisticService.sendUserEvent(context, StatEvents.START_GET_SERVER_LIST);
        FirebaseFirestore.getInstance().collection(VpnConfigurationPojo.COLLECTION_NO_DATA).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // Clearing loading while loaded stays false lets the next init start a
                        // fresh query; the listeners queued earlier are then called along with the
                        // new one.
                        if (!task.isSuccessful()) {
                            loading = false;
                            AppStatisticService.sendUserEvent(context, StatEvents.ERROR_RETRIEVING_SERVER_LIST,
                                    task.getException());
                            return;
                        }
                        List<VpnConfigurationPojo> servers = new ArrayList<>();
                        for (DocumentSnapshot document : task.getResult().getDocuments()) {
                            servers.add(document.toObject(VpnConfigurationPojo.class));
                        }
                        // An empty collection is handled like a failure, and premiumServers keeps
                        // its previous contents.
                        if (servers.isEmpty()) {
                            loading = false;
                            AppStatisticService.sendUserEvent(context, StatEvents.ERROR_RETRIEVING_SERVER_LIST_EMPTY);
                            return;
                        }
                        premiumServers = servers;
                        AppStatisticService.sendUserEvent(context, StatEvents.END_GET_SERVER_LIST);
                        // The UDP list is fetched only after the premium list is stored.
                        loadUdpServers();
                    }
                });
    }

    private void loadUdpServers() {
        AppStatisticService.sendUserEvent(context, StatEvents.START_GET_UDP_SERVER_LIST);
        FirebaseFirestore.getInstance().collection(UdpServerPojo.COLLECTION).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            List<UdpServerPojo> servers = new ArrayList<>();
                            for (DocumentSnapshot document : task.getResult().getDocuments()) {
                                servers.add(document.toObject(UdpServerPojo.class));
                            }
                            udpServers = servers;
                            AppStatisticService.sendUserEvent(context, StatEvents.END_GET_UDP_SERVER_LIST);
                        } else {
                            // The failure is only reported; udpServers keeps its previous list
                            // (initially empty), so getRandomUdpServer then returns null.
                            AppStatisticService.sendUserEvent(context, StatEvents.ERROR_RETRIEVING_UDP_SERVER_LIST,
                                    task.getException());
                        }
                        loading = false;
                        loaded = true;
                        // The queue is emptied before any callback runs, so each waiting listener
                        // is called once from the copy.
                        List<PremiumVPNServerListListener> waiting = new ArrayList<>(listeners);
                        listeners.clear();
                        for (PremiumVPNServerListListener listener : waiting) {
                            listener.onPremiumVPNServerListUpdated();
                        }
                    }
                });
    }

    public Server getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(Server currentServer) {
        this.currentServer = currentServer;
    }

    public List<VpnConfigurationPojo> getAvailablePremiumVPNServers() {
        return premiumServers;
    }

    public VpnConfigurationPojo getPremiumVPNServer(String ip) {
        for (VpnConfigurationPojo server : premiumServers) {
            // Entries with a null ip are skipped, and a null argument matches nothing, because
            // equals(null) is false.
            if (server.getIp() != null && server.getIp().equals(ip)) {
                return server;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return premiumServers.isEmpty();
    }

    public String getServerEncryptedIpFromIp(String ip) {
        VpnConfigurationPojo server = getPremiumVPNServer(ip);
        // Null when no premium server has this ip.
        return server == null ? null : server.getEncryptedIp();
    }

    /**
     * A random UDP test server, or null when none was loaded.
     */
    public UdpServerPojo getRandomUdpServer() {
        if (udpServers.isEmpty()) {
            return null;
        }
        // nextInt(size) picks an index from 0 to size - 1 with equal chance.
        return udpServers.get(new Random().nextInt(udpServers.size()));
    }
}
