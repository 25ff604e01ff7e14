package com.garvatro.android.pdfreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.appstat.pojos.UserPlan;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.smartvpn.util.Lum;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.util.Collections;
import java.util.List;

/** Issue 7: first run, rate us, settings, split tunneling, subscription and statistics. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSettingsTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void firstStartShowsTheScreenOnceAndSubscribeEndsUnpaid() {
        OOBEActivity first = start(OOBEActivity.class);
        first.findViewById(R.id.btn_subscribe).performClick();
        idle();
        assertNull("still unpaid, still here", shadowOf(first).getNextStartedActivity());
        assertFalse(prefs.getBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, false));
        first.findViewById(R.id.btn_next).performClick();
        assertEquals(HomeTabsActivity.class.getName(), next(first));
        assertEquals(HomeTabsActivity.class.getName(), next(start(OOBEActivity.class)));
    }

    @Test
    public void homeTabsKeepsTheUserIdAndAsksForRatingOnTheSecondStart() {
        String userId = Utils.getUserId(start(HomeTabsActivity.class));
        assertNotNull(userId);
        assertFalse(rateUsShown());
        HomeTabsActivity second = start(HomeTabsActivity.class);
        assertEquals(userId, Utils.getUserId(second));
        assertEquals(2, second.getSharedPreferences("appDetails", 0).getInt(AppConfig.CALC_RATE_US_ON_START, 0));
        assertTrue(rateUsShown());
    }

    @Test
    public void noRateUsOnTheSecondStartOnceRated() {
        prefs.edit().putBoolean(AppConfig.HIDE_RATE_US_TOOLBAR_BUTTON_MEM_KEY, true).apply();
        start(HomeTabsActivity.class);
        start(HomeTabsActivity.class);
        assertFalse(rateUsShown());
    }

    @Test
    public void rateOpensTheStoreAndHidesRateUs() {
        Activity host = start(ActivitySetting.class);
        RateUsDialog dialog = new RateUsDialog(host);
        dialog.show();
        dialog.findViewById(R.id.rate_us_button).performClick();
        assertEquals("market", shadowOf(host).getNextStartedActivity().getData().getScheme());
        assertTrue(Utils.shouldHideRateUs(host));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsShowVersionKeepChoicesAndOpenSplitTunneling() {
        ActivitySetting settings = start(ActivitySetting.class);
        assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_build)).getText().toString());
        settings.findViewById(R.id.use_tcp_mode).performClick();
        settings.findViewById(R.id.clear_proxy_cache_mode).performClick();
        ActivitySetting again = start(ActivitySetting.class);
        assertTrue(((CheckBox) again.findViewById(R.id.use_tcp_mode)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.clear_proxy_cache_mode)).isChecked());
        again.findViewById(R.id.split_tunneling).performClick();
        assertEquals(AppListActivity.class.getName(), next(again));
    }

    @Test
    public void idleResourcesBoxFollowsThePopupAnswer() {
        prefs.edit().putInt(AppConfig.CHOICE_FREE, 1).apply();
        ActivitySetting settings = start(ActivitySetting.class);
        Lum.init(settings);
        CheckBox box = settings.findViewById(R.id.use_idle_resources_mode);
        assertTrue(box.isChecked());
        box.performClick();
        idle();
        assertEquals(-1, prefs.getInt(AppConfig.CHOICE_FREE, 0));
        assertTrue("unpaid flow falls back to the popup", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        box.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, prefs.getInt(AppConfig.CHOICE_FREE, 0));
    }

    @Test
    public void appListPutsTrustedAppsFirstAndToggleWritesTheKeys() {
        install("org.example.alpha");
        install("org.example.beta");
        prefs.edit().putString(AppConfig.TRUSTED_APPS, "{\"org.example.beta\":true}").apply();
        RecyclerView list = start(AppListActivity.class).findViewById(R.id.app_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            String name = ((TextView) row.findViewById(R.id.app_package)).getText().toString();
            assertEquals("trusted first", i == 0, name.equals("org.example.beta"));
            if (name.startsWith("org.example")) row.findViewById(R.id.app_trusted).performClick();
        }
        assertEquals("{\"org.example.alpha\":true}", prefs.getString(AppConfig.TRUSTED_APPS, null));
    }

    @Test
    public void purchaseSetsPaidFlagsOnlyOnceAcknowledged() {
        MainActivity main = start(MainActivity.class);
        BillingManager billing = BillingManager.getInstance(main);
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase("other.sku", "t0", Purchase.PurchaseState.PURCHASED, false)));
        billing.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK),
                Collections.singletonList(new Purchase(AppConfig.ITEM_SKU, "t1", Purchase.PurchaseState.PURCHASED, false)));
        assertFalse("not before acknowledgement", prefs.getBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, false));
        idle();
        assertTrue(prefs.getBoolean(AppConfig.USER_PAYED_FOR_SUBSCRIPTION, false));
        assertTrue(prefs.getBoolean(AppConfig.USER_PAYED_FOR_REMOVE_ADS, false));
        assertEquals("userMadePurchase closed the ad", View.GONE, main.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void userEventPostsItsJsonKeys() throws Exception {
        prefs.edit().putString(AppConfig.USER_KEY, "user-1").apply();
        ProxySelector old = ProxySelector.getDefault();
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            proxy.setSoTimeout(20000);
            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy.getLocalSocketAddress()));
                }

                public void connectFailed(URI uri, SocketAddress address, IOException e) { }
            });
            AppStatisticService.sendUserEvent(RuntimeEnvironment.getApplication(), StatEvents.MENU_PRINT, "extra");
            try (Socket socket = proxy.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                assertTrue(in.readLine().startsWith("POST http://stats.example/"));
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                char[] body = new char[length];
                for (int read = 0; read < length; ) read += in.read(body, read, length - read);
                socket.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".getBytes());
                JSONObject json = new JSONObject(new String(body));
                assertEquals("user-1", json.getString("userId"));
                assertEquals(StatEvents.MENU_PRINT.getId(), json.getInt("eventId"));
                assertEquals("MENU_PRINT", json.getString("eventName"));
                assertEquals(StatEvents.MENU_PRINT.getDescription(), json.getString("eventDescription"));
                assertEquals("extra", json.getString("extraData"));
                assertFalse(json.has("exceptionMessage"));
            }
        } finally {
            ProxySelector.setDefault(old);
        }
    }

    @Test
    public void userPlanIsStoredUnderTheUserId() {
        UserPlan plan = new UserPlan();
        plan.setUserId("user-1");
        plan.setUserSelection(1);
        AppStatisticService.sendUserPlanEvent(plan);
        idle();
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection(UserPlan.COLLECTION).whereEqualTo("userId", "user-1").get();
        idle();
        DocumentSnapshot stored = query.getResult().getDocuments().get(0);
        assertEquals("user-1", stored.getId());
        assertEquals(Integer.valueOf(1), stored.toObject(UserPlan.class).getUserSelection());
    }

    private static <T extends Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean rateUsShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof RateUsDialog) {
                return true;
            }
        }
        return false;
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
