/*
 * Robolectric tests cover the first-run screen, the rate-us prompt, the settings toggles and the
 * app list, billing acknowledgement, and the statistics upload. State is checked through default
 * and named shared preferences, shadow dialogs and started intents. Helpers that FileListsTest
 * also imports start an activity through setup and then drain the main looper, because much of the
 * work is posted rather than run inline. The statistics test stands in as an HTTPS proxy and TLS
 * server on loopback, with a certificate made by keytool, and it restores the socket factory and
 * proxy properties whatever the outcome.
 */
package com.garvatro.android.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.volley.NetworkDispatcher;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UserPlan;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.smartvpn.util.Lum;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** First run, rate us, settings, split tunneling, subscription and statistics. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Each test gets a fresh preferences handle after the singletons are reset.
        TestSupport.resetSingletons();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstRunOnceSubscribeUnpaid() {
        OOBEActivity first = start(OOBEActivity.class);
        first.findViewById(R.id.btn_subscribe).performClick();
        idle();
        // With no billing result, subscribing starts no activity and leaves the user unpaid.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertFalse(paid(AppConfig.USER_PAYED_FOR_SUBSCRIPTION));
        first.findViewById(R.id.btn_next).performClick();
        assertEquals(HomeTabsActivity.class.getName(), next(first));
        // A second start of the first-run screen goes straight to HomeTabsActivity.
        assertEquals(HomeTabsActivity.class.getName(), next(start(OOBEActivity.class)));
    }

    @Test
    public void homeTabsRateUsOnSecondStart() {
        start(HomeTabsActivity.class);
        assertFalse(rateUsShown());
        HomeTabsActivity second = start(HomeTabsActivity.class);
        // The start counter in "appDetails" reaches 2, and the prompt appears from the second
        // start on.
        assertEquals(2, second.getSharedPreferences("appDetails", 0).getInt(AppConfig.CALC_RATE_US_ON_START, 0));
        assertTrue(rateUsShown());
    }

    @Test
    public void rateOpensStoreThenNoRateUs() {
        HomeTabsActivity host = start(HomeTabsActivity.class);
        RateUsDialog dialog = new RateUsDialog(host);
        dialog.show();
        dialog.findViewById(R.id.rate_us_button).performClick();
        assertEquals("market", shadowOf(host).getNextStartedActivity().getData().getScheme());
        assertFalse(dialog.isShowing());
        // Clearing the shadow's dialog list means rateUsShown sees only dialogs from the next
        // start.
        ShadowDialog.reset();
        start(HomeTabsActivity.class);
        assertFalse(rateUsShown());
    }

    @Test
    public void settingsVersionChoicesSplitTunneling() {
        ActivitySetting settings = start(ActivitySetting.class);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_build)).getText().toString());
        // One tap flips each box. The proxy cache box starts checked, so it ends up off, while TCP
        // mode ends up on, and a new settings screen reads both back.
        settings.findViewById(R.id.use_tcp_mode).performClick();
        settings.findViewById(R.id.clear_proxy_cache_mode).performClick();
        ActivitySetting again = start(ActivitySetting.class);
        assertTrue(checked(again, R.id.use_tcp_mode));
        assertFalse(checked(again, R.id.clear_proxy_cache_mode));
        again.findViewById(R.id.split_tunneling).performClick();
        assertEquals(AppListActivity.class.getName(), next(again));
    }

    @Test
    public void idleResourcesFollowPopupOnTheSettingsScreen() {
        // CHOICE_FREE set to 1 makes the idle-resources box start checked, and USER_KEY gives the
        // plan a known user id.
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).putString(AppConfig.USER_KEY, "user-1").apply();
        start(OOBEActivity.class); // the first-run screen asks for billing first, then finishes
        ActivitySetting settings = start(ActivitySetting.class);
        // Registering the listener lets the SDK's choice reach the preferences and the plan
        // upload.
        Lum.init(settings);
        CheckBox box = settings.findViewById(R.id.use_idle_resources_mode);
        assertTrue(box.isChecked());
        box.performClick();
        idle();
        // Unchecking stores -1 and shows a dialog built on the settings activity itself.
        assertEquals(-1, prefs.getInt(AppConfig.CHOICE_FREE, 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertSame(settings, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        box.performClick();
        // Checking again shows a dialog, and its positive button stores 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs.getInt(AppConfig.CHOICE_FREE, 0));
        Task<QuerySnapshot> plan = FirebaseFirestore.getInstance().collection(UserPlan.COLLECTION)
                .whereEqualTo("userId", "user-1").get();
        idle();
        // The Firestore UserPlan document for user-1 carries the selection of 1.
        assertEquals(Integer.valueOf(1), plan.getResult().getDocuments().get(0).toObject(UserPlan.class).getUserSelection());
    }

    @Test
    public void appListTrustedFirstAndToggle() {
        for (String name : new String[]{"org.example.alpha", "org.example.beta"}) {
            PackageInfo app = new PackageInfo();
            app.packageName = name;
            app.applicationInfo = new ApplicationInfo();
            app.applicationInfo.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        }
        prefs.edit().putString(AppConfig.TRUSTED_APPS, "{\"org.example.beta\":true}").apply();
        RecyclerView list = start(AppListActivity.class).findViewById(R.id.app_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // beta, stored as true, must be at position 0. Each org.example row is tapped once, which
        // turns beta off and alpha on and gives the JSON asserted below.
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            String name = ((TextView) holder.itemView.findViewById(R.id.app_package)).getText().toString();
            assertEquals("trusted first", i == 0, name.equals("org.example.beta"));
            if (name.startsWith("org.example")) holder.itemView.findViewById(R.id.app_trusted).performClick();
        }
        assertEquals("{\"org.example.alpha\":true}", prefs.getString(AppConfig.TRUSTED_APPS, null));
    }

    @Test
    public void paidOnlyOnceAcknowledged() {
        MainActivity main = start(MainActivity.class);
        BillingManager billing = BillingManager.getInstance(main);
        BillingResult ok = new BillingResult(BillingClient.BillingResponseCode.OK);
        // A purchase of another SKU changes nothing. The item SKU arrives unacknowledged, so the
        // paid flags are only set once the main looper runs.
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase("other", "t0", Purchase.PurchaseState.PURCHASED, false)));
        billing.onPurchasesUpdated(ok, Collections.singletonList(new Purchase(AppConfig.ITEM_SKU, "t1", Purchase.PurchaseState.PURCHASED, false)));
        assertFalse(paid(AppConfig.USER_PAYED_FOR_SUBSCRIPTION));
        idle();
        assertTrue(paid(AppConfig.USER_PAYED_FOR_SUBSCRIPTION));
        // The subscription also sets the remove-ads flag and hides the ad view.
        assertTrue(paid(AppConfig.USER_PAYED_FOR_REMOVE_ADS));
        assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void userEventPostsJsonOverTlsFromOneQueue() throws Exception {
        prefs.edit().putString(AppConfig.USER_KEY, "user-1").apply();
        SSLContext tls = statsServerTls();
        SSLSocketFactory savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // A loopback socket on a free port acts as the HTTPS proxy. The 20 s timeout bounds accept
        // if no request ever comes.
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(20000);
            // The JVM proxy properties route HTTPS through that socket, and the new default socket
            // factory accepts the test certificate. The finally block undoes both.
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            AppStatisticService.sendUserEvent(RuntimeEnvironment.getApplication(), StatEvents.MENU_PRINT, "extra");
            // Equal counts of live Volley dispatcher threads after the first and second event show
            // that the request queue is reused.
            long dispatchers = volleyDispatchers();
            AppStatisticService.sendUserEvent(RuntimeEnvironment.getApplication(), StatEvents.MENU_PRINT, "extra");
            assertEquals("a second event starts no other queue", dispatchers, volleyDispatchers());
            try (Socket socket = proxy.accept()) {
                BufferedReader tunnel = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // The client first sends CONNECT for the stats host and then headers up to a blank
                // line, which are skipped.
                assertTrue(tunnel.readLine().startsWith("CONNECT stats.example:443 "));
                while (!tunnel.readLine().isEmpty()) { }
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // The accepted socket is wrapped in TLS in server mode, so the test answers as
                // stats.example inside the tunnel.
                SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                secure.setUseClientMode(false);
                BufferedReader in = new BufferedReader(new InputStreamReader(secure.getInputStream(), "UTF-8"));
                assertTrue(in.readLine().startsWith("POST /vpn/stat "));
                int length = 0;
                // Headers are read to the blank line, and Content-Length is matched
                // case-insensitively; 15 is the length of "content-length:".
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.regionMatches(true, 0, "content-length:", 0, 15)) length = Integer.parseInt(line.substring(15).trim());
                }
                char[] body = new char[length];
                // read may return fewer chars than asked, so the loop repeats until the whole body
                // is read.
                for (int read = 0; read < length; read += in.read(body, read, length - read)) { }
                secure.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                JSONObject json = new JSONObject(new String(body));
                // Joining the fields into one string shows every value at once when one of them
                // differs.
                assertEquals("user-1 1018 MENU_PRINT Menu print extra", json.getString("userId") + " " + json.getInt("eventId") + " "
                        + json.getString("eventName") + " " + json.getString("eventDescription") + " " + json.getString("extraData"));
                // With no exception passed, the body has no exceptionMessage key.
                assertFalse(json.has("exceptionMessage"));
            }
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    /** A key and certificate for stats.example, made with the JDK's keytool; the test's client trusts it. */
    private static SSLContext statsServerTls() throws Exception {
        File store = File.createTempFile("stats", ".p12");
        // keytool has to create the store itself, so the empty temp file is removed and only its
        // unique name is kept.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "stats", "-keyalg", "RSA", "-dname", "CN=stats.example", "-ext", "SAN=dns:stats.example",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        // The store file is no longer needed once the keys are in memory.
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Using the same key store as the trust store makes the client side accept the self-signed
        // certificate.
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Counts live Volley NetworkDispatcher threads across the whole JVM.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    /**
     * setup runs the activity's lifecycle up to visible, and idle then runs the work it posted to
     * the main looper.
     */
    static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task currently queued on the main looper, including ones those tasks post.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean paid(String key) {
        return prefs.getBoolean(key, false);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    /**
     * getNextStartedActivity consumes the intent, so two calls read two different starts.
     */
    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Sees every RateUsDialog shown since the last ShadowDialog reset.
     */
    private static boolean rateUsShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof RateUsDialog);
    }
}
