/*
 * Exercises the VPN tab of the home tabs screen, its country sheet, the server list screen, the
 * proxy browser and the VPN splash under Robolectric, against server documents written into the
 * Firestore store before each screen starts. setUp clears static singletons, pins the default time
 * zone, binds a real OpenVPNService binder, grants VPN permission and starts a loopback UDP echo
 * thread. tearDown stops the VPN, restores the zone and closes the echo socket, which also ends
 * that thread. Tests seed servers with putServers or putServer, open the tab through openVpnTab,
 * then click views and idle the main looper so posted work has run before asserting. The home
 * field is set by openVpnTab and read by click, text and serverList, so those helpers need
 * openVpnTab to have run first.
 */
package com.garvatro.android.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.android.pdfreader.activity.utils.Util;
import com.garvatro.android.pdfreader.appstat.pojos.UdpServerPojo;
import com.garvatro.android.pdfreader.appstat.pojos.VpnConfigurationPojo;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;
import com.garvatro.smartvpn.activity.SplashActivity;
import com.garvatro.smartvpn.model.Server;
import com.google.firebase.firestore.FirebaseFirestore;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/** The VPN tab, country choice, server list, proxy browser and VPN splash. */
@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests write the AppConfig flags here (free choice, subscription, OOB, proxy cache) before or
     * between screen actions, so the screens find them in the default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The tests change the process-wide default zone, so the previous one is kept here for
     * tearDown to put back.
     */
    private TimeZone savedZone;
    /**
     * Loopback socket that returns each datagram to its sender; putServers writes its port into
     * the "udp" document, so a reachable port lets the connection use UDP, as the France test's
     * "udp" log line shows.
     */
    private DatagramSocket echo;
    /**
     * Set by openVpnTab; the click, text and serverList helpers read it.
     */
    private HomeTabsActivity home;

    @Before
    public void setUp() throws Exception {
        // Robolectric keeps statics across tests of one run, so server lists or VPN state from an
        // earlier test would otherwise leak in.
        TestSupport.resetSingletons();
        savedZone = TimeZone.getDefault();
        // New York makes the time-zone-based best server a US one in tests that do not set their
        // own zone, which is why the TCP test expects the United States entry.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // the tab binds the VPN service: hand it the service's own binder, as a device would
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(null));
        // A null result means prepare hands back no consent intent; the declined-permission test
        // swaps in an intent to force the consent screen.
        ShadowVpnService.setPrepareResult(null); // VPN permission already granted
        // Port 0 lets the system pick a free port; tests read it back with getLocalPort.
        echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The loop runs until tearDown closes the socket; receive then throws and the empty catch
        // lets the thread end.
        new Thread(() -> {
            // One packet is reused: receive fills in the sender's address and port, so send goes
            // straight back to it; datagrams over 512 bytes are cut short.
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            try {
                while (true) {
                    echo.receive(packet);
                    echo.send(packet);
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void tearDown() {
        // Stops any connection a test left running so the next test's isRunning checks start from
        // false.
        OpenVPNService.getManagement().stopVPN(false);
        TimeZone.setDefault(savedZone);
        echo.close();
    }

    @Test
    public void tabsShowTheTimeZoneCountryAndTheDialogChangesIt() {
        // With Berlin as the zone, the country shown first is Germany.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // France gets 4 sessions against the limit of 50 set in putServer, so every free user
        // still sees all three servers.
        putServers("4", echo.getLocalPort());
        openVpnTab(true);
        assertEquals("Germany", text(R.id.country_name));
        home.findViewById(R.id.country).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list_view);
        // Three rows, one per server from putServers, with Germany first and marked as the best
        // connection.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Germany (Best connection)", rowText(list, 0));
        // Position 2 on this sheet is France, as the following assertion shows.
        list.performItemClick(null, 2, 0);
        assertEquals("France", text(R.id.country_name));
    }

    @Test
    public void connectAsksForPurchaseThenConnectsAfterAgreeingAndDisconnects() {
        putServers("4", echo.getLocalPort());
        openVpnTab(false);
        // Taken before any click so it is the new-user popup that openVpnTab(false) left open.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // Until the popup is answered, connect does nothing: no service, no started screen, no
        // wheel.
        click(R.id.btn_connect);
        assertFalse(OpenVPNService.isRunning());
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.GONE, home.findViewById(R.id.connecting_wheel).getVisibility());

        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The default of -1 tells an unset choice apart from the 1 that agreeing stores.
        assertEquals(1, prefs.getInt(AppConfig.CHOICE_FREE, -1));
        home.findViewById(R.id.btn_connect).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.connecting_wheel).getVisibility());
        idle();
        assertTrue(OpenVPNService.isRunning());
        assertEquals(View.GONE, home.findViewById(R.id.connecting_wheel).getVisibility());
        assertEquals("Disconnect", text(R.id.connect_disconnect));
        // The connected state is checked through both the label text and its connected colour.
        assertEquals(app.getColor(R.color.primary_connected),
                ((TextView) home.findViewById(R.id.connect_disconnect)).getCurrentTextColor());
        // Built with the same string resource and Util.getFileSize formatter as the label, so the
        // check holds whatever unit the formatter picks.
        assertEquals(app.getString(R.string.last_30_days_gb_used, Util.getFileSize(OpenVPNService.MAX_TOTAL_30_DAYS)),
                text(R.id.usage));
        assertEquals("Resets in 30 days", text(R.id.reset));

        home.findViewById(R.id.btn_connect).performClick();
        // idleFor moves the paused looper clock a second forward, so work posted with a delay up
        // to one second runs as well, which plain idle() would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(OpenVPNService.isRunning());
        assertEquals("Connect", text(R.id.connect_disconnect));
    }

    @Test
    public void countriesButtonReturnsThePickedServerAndConnectsToIt() {
        putServers("4", echo.getLocalPort());
        // Storing the agreed choice up front skips the purchase question that the previous test
        // answers by hand.
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).apply();
        openVpnTab(true);
        click(R.id.btn_countries);
        // The tab starts the server list for a result; Robolectric does not launch it, so the test
        // builds the screen from that same intent.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        MainActivity list = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        ListView rows = list.findViewById(R.id.vpn_server_list);
        assertEquals(3, rows.getAdapter().getCount());
        // Row 1 of the server list is France here.
        rows.performItemClick(null, 1, 0);
        assertTrue(list.isFinishing());
        // The picked server's result intent is handed back by hand, as returning to the tab would.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertEquals("France", text(R.id.country_name));
        assertTrue(OpenVPNService.isRunning());
        // The service logs the profile it starts; the tail holds the name, France's remote port
        // 1196 from putServers, and udp because the echo socket answers.
        assertTrue(lastVpnLog().endsWith("France (127.0.0.1:1196 udp)"));
    }

    @Test
    public void proxyBrowserFetchesThroughTheCurrentServerAndClearsItsCacheOnClose() throws Exception {
        // Synchronized because the proxy thread appends while the test thread reads.
        List<String> received = Collections.synchronizedList(new ArrayList<String>());
        // try-with-resources closes the proxy at the end, which makes accept throw and ends the
        // thread below.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = proxy.accept()) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                            // Only the request line and any Proxy-Authorization header are kept,
                            // so the assertion compares just those.
                            String request = in.readLine();
                            for (String line; !(line = in.readLine()).isEmpty(); ) {
                                if (line.startsWith("Proxy-Authorization:")) request += " " + line;
                            }
                            received.add(request);
                            // Fixed body with Connection: close and no length; closing the socket
                            // marks the end of the response.
                            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n<p>Hello</p>".getBytes("UTF-8"));
                        }
                    }
                } catch (Exception closed) {
                }
            }).start();
            // The list entry is written again with the proxy's port and credentials, which the
            // requests reaching the proxy are expected to carry.
            VpnConfigurationPojo server = putServer("127.0.0.1", "us", "United States", "5", "east", 1194);
            server.setPort(String.valueOf(proxy.getLocalPort()));
            server.setUserName("reader");
            server.setPassword("s3cret");
            FirebaseFirestore.getInstance().collection(VpnConfigurationPojo.COLLECTION_NO_DATA).document("127.0.0.1").set(server);
            openVpnTab(true);
            // The proxy button starts ProxyBrowserActivity; the test builds it from the intent it
            // started.
            click(R.id.proxy_search);
            Intent intent = shadowOf(home).getNextStartedActivity();
            ActivityController<ProxyBrowserActivity> browser = Robolectric.buildActivity(ProxyBrowserActivity.class, intent).setup();
            // Title is the country name followed by the server IP in parentheses.
            assertEquals("United States (127.0.0.1)", browser.get().getTitle().toString());
            ShadowWebView page = shadowOf((WebView) browser.get().findViewById(R.id.vpn_proxy_web_view));
            for (String typed : new String[]{"", "example.org", "http://example.org/a"}) {
                ((TextView) browser.get().findViewById(R.id.vpn_proxy_address)).setText(typed);
                browser.get().findViewById(R.id.vpn_proxy_go).performClick();
                // The fetch finishes asynchronously, so the loop polls up to 250 times 20 ms
                // (about 5 s), idling the looper each time, until the WebView got data whose base
                // URL ends with what was typed.
                for (int i = 0; i < 250 && !typed.isEmpty() && (page.getLastLoadDataWithBaseURL() == null
                        || !page.getLastLoadDataWithBaseURL().baseUrl.endsWith(typed)); i++) {
                    Thread.sleep(20);
                    idle();
                }
            }
            assertEquals("<p>Hello</p>", page.getLastLoadDataWithBaseURL().data);
            // Basic scheme: the user name and password joined by a colon, base64 without line
            // wraps.
            String auth = " Proxy-Authorization: Basic " + Base64.encodeToString("reader:s3cret".getBytes(), Base64.NO_WRAP);
            assertEquals(Arrays.asList("GET http://example.org HTTP/1.1" + auth, "GET http://example.org/a HTTP/1.1" + auth), received);
            // With the default preferences, destroying the browser clears the WebView cache; the
            // second browser, built after CLEAR_PROXY_CACHE is set to false and destroyed at once,
            // must not.
            browser.pause().stop().destroy();
            assertTrue(page.wasClearCacheCalled());
            prefs.edit().putBoolean(AppConfig.CLEAR_PROXY_CACHE, false).apply();
            browser = Robolectric.buildActivity(ProxyBrowserActivity.class, intent).setup().pause().stop().destroy();
            assertFalse(shadowOf((WebView) browser.get().findViewById(R.id.vpn_proxy_web_view)).wasClearCacheCalled());
        }
    }

    @Test
    public void splashHandsOnToTheServerListWithItsExtras() {
        // The shared file's Uri must travel on from the splash to the server list screen.
        Uri file = Uri.parse("content://x/a.pdf");
        Intent start = new Intent(app, SplashActivity.class).putExtra(AppConfig.FILE_SHARE_AFTER_VPN, file);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(file, next.getParcelableExtra(AppConfig.FILE_SHARE_AFTER_VPN));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void bestServerFollowsTimeZoneZoneAndLoadWithUsFallback() {
        putServer("10.0.1.1", "us", "US busy", "30", "east", 1);
        putServer("10.0.1.2", "us", "US east", "10", "east", 1);
        putServer("10.0.1.3", "us", "US west", "2", "west", 1);
        putServer("10.0.1.4", "us", "US idle", "0", "central", 1);
        putServer("10.0.1.5", "de", "Germany", "40", "", 1);
        // init loads the servers from the store with an empty callback; idle then runs its posted
        // work so best() sees the loaded list.
        ServerManager.getInstance(app).init(() -> { });
        idle();
        assertEquals("10.0.1.2", best("America/New_York"));
        assertEquals("10.0.1.3", best("America/Los_Angeles"));
        // Berlin's only server has 40 of 50 sessions and is passed over; the pick among US servers
        // is the west one with 2 sessions, not the idle central one with 0.
        assertEquals("overloaded German server: US with sessions", "10.0.1.3", best("Europe/Berlin"));
        // With OOB off, the same Berlin case picks the idle server with 0 sessions.
        prefs.edit().putBoolean(AppConfig.OOB, false).apply();
        assertEquals("10.0.1.4", best("Europe/Berlin"));
    }

    @Test
    public void freeUsersSeeOnlyServersWithinTheirSessionLimitOnTheSheetAndTheServerList() {
        // France at 51 sessions is above the limit of 50, so free users see two rows on the sheet
        // and two entries in the list.
        putServers("51", echo.getLocalPort());
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).apply();
        openVpnTab(true);
        home.findViewById(R.id.country).performClick();
        assertEquals(2, dialogRows());
        assertEquals("Germany United States", serverList());
        // The subscription flag is picked up when the sheet opens again, without restarting the
        // tab; France then shows everywhere.
        prefs.edit().putBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, true).apply();
        home.findViewById(R.id.country).performClick();
        assertEquals(3, dialogRows());
        assertEquals("Germany France United States", serverList());
    }

    /** The countries that the server list screen, opened by the Countries button, offers. */
    private String serverList() {
        // Each call starts a new server list screen from the latest for-result intent and joins
        // the rows' country names with single spaces.
        click(R.id.btn_countries);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ListView rows = screen.findViewById(R.id.vpn_server_list);
        StringBuilder countries = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            countries.append(i == 0 ? "" : " ").append(((Server) rows.getAdapter().getItem(i)).getCountryLong());
        }
        return countries.toString();
    }

    @Test
    public void accessNeedsTheAllowanceAndAPurchaseOrTheFreeChoice() {
        putServers("4", echo.getLocalPort());
        // The free choice is set but stored usage is one byte over MAX_TOTAL_30_DAYS, so connect
        // must be refused.
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1)
                .putLong("total_30_days_service", OpenVPNService.MAX_TOTAL_30_DAYS + 1).apply();
        openVpnTab(true);
        click(R.id.btn_connect);
        assertFalse(OpenVPNService.isRunning());
        // Unset choice, zero usage and a subscription: the purchase alone is enough to connect.
        prefs.edit().putInt(AppConfig.CHOICE_FREE, -1).putLong("total_30_days_service", 0)
                .putBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, true).apply();
        click(R.id.btn_connect);
        assertTrue(OpenVPNService.isRunning());
    }

    @Test
    public void tcpConfigIsUsedWhenUdpGetsNoAnswer() throws Exception {
        // Binding then closing yields a port with nothing listening, so the UDP probe gets no
        // answer.
        DatagramSocket closed = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        closed.close();
        putServers("4", closed.getLocalPort());
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).apply();
        openVpnTab(true);
        click(R.id.btn_connect);
        // The US server's config falls back to TCP with its remote port 1194.
        assertTrue(lastVpnLog().endsWith("United States (127.0.0.1:1194 tcp)"));
    }

    @Test
    public void aDeclinedVpnPermissionOrAnUnreadableConfigEndsTheConnectingState() {
        putServers("4", echo.getLocalPort());
        // An extra United Kingdom server whose entry is written again with config data that is not
        // valid base64.
        VpnConfigurationPojo unreadable = putServer("10.0.0.4", "gb", "United Kingdom", "1", "", 1197);
        unreadable.setConfigData("not base64!");
        FirebaseFirestore.getInstance().collection(VpnConfigurationPojo.COLLECTION_NO_DATA).document("10.0.0.4").set(unreadable);
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).apply();
        openVpnTab(true);
        // Prepare now returns an intent, so connecting starts the consent screen for a result and
        // the wheel shows while it waits.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        click(R.id.btn_connect);
        assertEquals(View.VISIBLE, home.findViewById(R.id.connecting_wheel).getVisibility());
        // Cancelling the consent result must clear the connecting state.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, home.findViewById(R.id.connecting_wheel).getVisibility());
        assertEquals("Connect", text(R.id.connect_disconnect));

        click(R.id.btn_countries);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        MainActivity list = Robolectric.buildActivity(MainActivity.class, pick).setup().get();
        ((ListView) list.findViewById(R.id.vpn_server_list)).performItemClick(null, 2, 0);
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idle();
        assertEquals("United Kingdom", text(R.id.country_name));
        assertEquals(View.GONE, home.findViewById(R.id.connecting_wheel).getVisibility());
        // Picking it connects straight away; the unreadable profile ends in the
        // server_error_loading_profile toast with the wheel hidden.
        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Three servers with distinct remote ports 1194 to 1196, so a VPN log line tells which config
     * was used; the "udp" document points the probe at loopback on udpPort.
     */
    private void putServers(String frenchSessions, int udpPort) {
        putServer("10.0.0.1", "us", "United States", "5", "east", 1194);
        putServer("10.0.0.2", "de", "Germany", "3", "", 1195);
        putServer("10.0.0.3", "fr", "France", frenchSessions, "", 1196);
        Map<String, Object> udp = new HashMap<>();
        udp.put("ip", "127.0.0.1");
        udp.put("port", udpPort);
        FirebaseFirestore.getInstance().collection(UdpServerPojo.COLLECTION).document("udp").set(udp);
    }

    /** The list entry without config, and the full entry with an OpenVPN config on loopback. */
    static VpnConfigurationPojo putServer(String ip, String country, String name, String sessions, String zone, int remotePort) {
        // The session limit is always "50", so a session count of 51 crosses it; the returned
        // object lets a caller change fields and write the entry again.
        VpnConfigurationPojo server = new VpnConfigurationPojo();
        server.setIp(ip);
        server.setCountryShort(country);
        server.setCountryLong(name);
        server.setNumVpnSessions(sessions);
        server.setVpnSessionLimit("50");
        server.setRegionName(zone);
        server.setPort("1194");
        FirebaseFirestore.getInstance().collection(VpnConfigurationPojo.COLLECTION_NO_DATA).document(ip).set(server);
        // The remote port is the per-server value that shows in the service log.
        String config = "client\ndev tun\nproto udp\nremote 127.0.0.1 " + remotePort + "\n";
        // NO_WRAP keeps the encoded config on a single line.
        server.setConfigData(Base64.encodeToString(config.getBytes(), Base64.NO_WRAP));
        FirebaseFirestore.getInstance().collection(VpnConfigurationPojo.COLLECTION).document(ip).set(server);
        return server;
    }

    /** Starts the home tabs as a new user and goes to the VPN tab, checking the Reader tab's country on the way. */
    private void openVpnTab(boolean answerPopup) {
        // A fresh home screen each call, with nothing answered yet for a new user.
        home = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        idle();
        // Dismissing closes the new-user popup without storing a choice, so CHOICE_FREE keeps
        // whatever the test set.
        if (answerPopup && ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // The expected name comes from RegionManager itself, so the check holds for whatever zone
        // the test set.
        String expected = RegionManager.getInstance(app).getTheBestServerConnection(app).getCountryLong();
        assertEquals(expected, text(R.id.country_name));
        // Switches tabs by calling the screen's handler directly rather than through a navigation
        // click.
        home.onFragmentSelected(R.id.navigation_vpn);
        idle();
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private String best(String zone) {
        // Changes the process default zone; tearDown restores it.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        return RegionManager.getInstance(app).getTheBestServerConnection(app).getIp();
    }

    private int dialogRows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((ListView) dialog.findViewById(R.id.bottom_sheet_menu_list_view)).getAdapter().getCount();
    }

    private String rowText(ListView list, int position) {
        // Inflates a detached row for the position and reads its text view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.text_view)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String lastVpnLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OpenVPNService");
        // Returns an empty string when nothing was logged, so endsWith checks fail rather than
        // throw.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    private static void idle() {
        // Runs every task already due on the paused main looper; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
