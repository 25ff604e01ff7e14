/*
 * Robolectric tests drive the Reader and All files tabs of HomeTabsActivity and the classic
 * MainActivity through real views, adapters and menus, and check the intents, dialogs and database
 * rows that result. Each test starts from reset singletons and a freshly opened recent-files
 * database, which the tests use to seed rows before a screen starts. Screens are started and the
 * main looper is drained with the start and idle helpers from FirstRunSettingsTest. File scans and
 * list updates finish asynchronously, so waitFor polls until the expected count shows. Print tests
 * swap PrintManager.print for ShadowPrint and replay the captured adapter into a temp file.
 */
package com.garvatro.android.pdfreader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.garvatro.android.pdfreader.FirstRunSettingsTest.idle;
import static com.garvatro.android.pdfreader.FirstRunSettingsTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garvatro.android.pdfreader.activity.PDFViewActivity;
import com.garvatro.android.pdfreader.activity.PDFViewActivityTest;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.adapter.PdfDocumentAdapter;
import com.garvatro.smartvpn.activity.SplashActivity;
import com.garvatro.smartvpn.model.Server;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import de.blinkt.openvpn.core.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The Reader tab, the All files tab and the classic home screen. */
@RunWith(RobolectricTestRunner.class)
public class FileListsTest {

    @Implements(PrintManager.class)
    public static class ShadowPrint {
        /**
         * The field is static so that test code can read the adapter without reaching the shadow
         * instance that Robolectric creates.
         */
        static PrintDocumentAdapter printed;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed = adapter;
            return null;
        }
    }

    private RecentFilesOperations recent;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // Each test gets its own RecentFilesOperations, opened after the reset, for seeding and
        // checking rows.
        recent = new RecentFilesOperations(RuntimeEnvironment.getApplication());
        recent.open();
    }

    @Test
    public void readerListsSampleOpensOnTap() {
        File missing = new File(Environment.getExternalStorageDirectory(), "gone.pdf");
        // The entry points at a file that does not exist. The count of 1 below shows that the
        // Reader list drops it and shows only the sample file.
        recent.addRecentFile("gone.pdf", 1L, new Date(), Uri.fromFile(missing), false, Uri.fromFile(missing));
        HomeTabsActivity tabs = start(HomeTabsActivity.class);
        ListView list = tabs.findViewById(R.id.recent_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Getting_started.pdf", name(list, 0));
        row(list, 0).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PDFViewActivity.class.getName(), open.getComponent().getClassName());
        // getIntExtra falls back to -1, so a missing extra fails this comparison against the
        // adapter's item id.
        assertEquals(list.getAdapter().getItemId(0), open.getIntExtra("document_request_id", -1));

        // back from the All files tab, the kept Reader tab builds its view again
        tabs.onFragmentSelected(R.id.navigation_all_files);
        idle();
        tabs.onBackPressed();
        idle();
        list = tabs.findViewById(R.id.recent_list);
        assertEquals("Getting_started.pdf", name(list, 0));
    }

    @Test
    public void readerSharesAndRemoves() {
        HomeTabsActivity tabs = start(HomeTabsActivity.class);
        ListView list = tabs.findViewById(R.id.recent_list);
        // tapMenu always acts on row 0, which is the sample file here.
        tapMenu(list, R.id.share_document);
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent in EXTRA_INTENT. Its stream must be a content uri from
        // the app's file provider authority, not a file uri.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals(tabs.getString(R.string.file_provider_authority), stream.getAuthority());
        tapMenu(list, R.id.remove);
        // Removing from the Reader list takes effect at once with no confirmation, unlike deletion
        // from the All files tab.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    @Config(shadows = ShadowPrint.class)
    public void printWritesThePdf() throws Exception {
        assertPrintsFirstRow(start(HomeTabsActivity.class).findViewById(R.id.recent_list));
    }

    @Test
    @Config(shadows = ShadowPrint.class)
    public void allFilesOffersPrintOnceTheViewerFoundNoPassword() throws Exception {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // One PDF is password protected and the other has no password, both built by makePdf.
        Files.write(new File(root, "locked.pdf").toPath(), PDFViewActivityTest.makePdf("secret"));
        Files.write(new File(root, "plain.pdf").toPath(), PDFViewActivityTest.makePdf(null));
        ListView list = openAllFiles(2);
        // Neither file has been opened in the viewer yet, so print is still hidden for the first
        // row.
        assertFalse("unknown yet", menu(list, 0).getMenu().findItem(R.id.print).isVisible());
        for (String name : new String[]{"locked.pdf", "plain.pdf"}) {
            // The scan gives no fixed order here, so each file's row is found by its name.
            int position = name.equals(name(list, 0)) ? 0 : 1;
            row(list, position).performClick();
            Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
            // Running the viewer through its whole lifecycle lets it open the file and record
            // whether it needed a password.
            Robolectric.buildActivity(PDFViewActivity.class, open).setup().pause().stop().destroy();
        }
        list = openAllFiles(2);
        // plain.pdf was viewed last and now comes first.
        assertEquals("plain.pdf locked.pdf", name(list, 0) + " " + name(list, 1));
        // The locked file keeps print hidden, while the plain file in row 0 can print.
        assertFalse(menu(list, 1).getMenu().findItem(R.id.print).isVisible());
        assertPrintsFirstRow(list);
    }

    @Test
    public void allFilesNewestFirstAndSearch() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Modification times of 1000, 2000 and 3000 ms put the newest file in a subfolder. The
        // expected order shows that the scan descends into folders and sorts newest first.
        pdf(root, "old.pdf", 1000);
        pdf(new File(root, "Docs"), "newest.pdf", 3000);
        pdf(root, "Middle.pdf", 2000);
        ListView list = openAllFiles(3);
        assertEquals("newest.pdf Middle.pdf old.pdf", name(list, 0) + " " + name(list, 1) + " " + name(list, 2));
        View screen = (View) list.getParent().getParent();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recent_files_container).getVisibility());
        TextView title = screen.findViewById(R.id.recent_files_title);
        assertEquals("Documents (3)", title.getText().toString());
        ((TextView) screen.findViewById(R.id.find_et)).setText(" mid");
        assertEquals("Documents (1)", title.getText().toString());
        assertEquals("Middle.pdf", name(list, 0));
        // Tapping the search icon here brings back all three files.
        screen.findViewById(R.id.find_et_icon).performClick();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void deleteAsksThenRemovesEverywhere() throws Exception {
        File doomed = pdf(Environment.getExternalStorageDirectory(), "doomed.pdf", 1000);
        Uri uri = Uri.fromFile(doomed);
        // The file exists both on disk and as a recent-files row, so deletion can be checked in
        // both places.
        recent.addRecentFile("doomed.pdf", doomed.length(), new Date(), uri, false, uri);
        ListView list = openAllFiles(1);
        tapMenu(list, R.id.remove);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is already showing while the file still exists, so nothing is deleted before
        // confirmation.
        assertTrue("asks first", ask.isShowing() && doomed.exists());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(doomed.exists());
        // The list refresh after deletion is asynchronous, so the test polls for it.
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The database row, looked up by the uri string, is gone too.
        assertNull(recent.getFileFromDB(uri.toString()));
    }

    @Test
    public void classicHomeListsPickedPdfsActsOnItsMenuAndKeepsTheVpnPick() throws Exception {
        VpnTest.putServer("10.0.0.1", "us", "United States", "5", "east", 1194);
        VpnTest.putServer("10.0.0.3", "fr", "France", "4", "", 1196);
        // Only France and the United States are expected in the server list further down.
        VpnTest.putServer("10.0.0.5", "de", "Germany", "51", "", 1197); // over the session limit of 50
        Application app = RuntimeEnvironment.getApplication();
        // Read permission is granted before MainActivity starts, so the pick flow can run.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        PDFBoxResourceLoader.init(app);
        byte[] pdf = PDFViewActivityTest.makePdf(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        for (String name : new String[]{"a.pdf", "b.pdf"}) {
            Uri uri = Uri.parse("content://test.docs/" + name);
            // The supplier is called on each open, so every read gets a fresh stream over the same
            // bytes.
            shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(pdf));
            main.findViewById(R.id.pickFile).performClick();
            // The picker's result is delivered by hand with the content uri as its data.
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
            // Running the viewer with the forwarded intent records the picked file as recent.
            Robolectric.buildActivity(PDFViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().pause().stop().destroy();
        }
        // Pausing and resuming makes MainActivity reload its list, where b.pdf, picked last, comes
        // first.
        controller.pause().resume();
        ListView list = main.findViewById(R.id.recent_list);
        assertEquals("b.pdf a.pdf", name(list, 0) + " " + name(list, 1));
        assertEquals(View.GONE, main.findViewById(R.id.close_ad).getVisibility());
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.rate_us);
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());

        main.findViewById(R.id.start_vpn).performClick();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView servers = Robolectric.buildActivity(com.garvatro.smartvpn.activity.MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get().findViewById(R.id.vpn_server_list);
        idle();
        assertEquals(2, servers.getAdapter().getCount());
        // The order of the two servers is not fixed, so France's position is read from the
        // adapter.
        int france = ((Server) servers.getAdapter().getItem(0)).getCountryLong().equals("France") ? 0 : 1;
        servers.performItemClick(null, france, france);
        // Binding to OpenVPNService now yields that service's binder, so choosing a server can
        // bind to it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(null));
        HomeTabsActivity tabs = start(HomeTabsActivity.class);
        tabs.onFragmentSelected(R.id.navigation_vpn);
        idle();
        // The VPN tab of the tabbed home shows the country that was picked from the classic
        // screen.
        assertEquals("France", ((TextView) tabs.findViewById(R.id.country_name)).getText().toString());
    }

    /**
     * Both storage permissions are granted before the tab starts. The scan completes
     * asynchronously, so the method waits until the adapter exists and holds exactly the expected
     * count.
     */
    private ListView openAllFiles(int expected) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        HomeTabsActivity tabs = start(HomeTabsActivity.class);
        tabs.onFragmentSelected(R.id.navigation_all_files);
        idle();
        ListView list = tabs.findViewById(R.id.recent_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == expected);
        return list;
    }

    /**
     * The view is built fresh from the adapter with no convertView rather than taken from the
     * screen, so clicks go through the listeners that getView sets.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((RecentFile) list.getAdapter().getItem(position)).getName();
    }

    /**
     * The captured adapter writes into a temp file, which must match the source file byte for
     * byte. The source is read from the uri path, so this only works for file uris. The empty
     * callback ignores the write result.
     */
    private static void assertPrintsFirstRow(ListView list) throws Exception {
        tapMenu(list, R.id.print);
        assertTrue(ShadowPrint.printed instanceof PdfDocumentAdapter);
        File out = File.createTempFile("printed", ".pdf");
        ShadowPrint.printed.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() { });
        File source = new File(((RecentFile) list.getAdapter().getItem(0)).getUri().getPath());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(out.toPath()));
    }

    /**
     * Clicking the row's menu button is expected to show a BottomSheetMenuDialog as the latest
     * dialog.
     */
    private static BottomSheetMenuDialog menu(ListView list, int position) {
        row(list, position).findViewById(R.id.recent_file_menu).performClick();
        return (BottomSheetMenuDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Only row 0's menu is searched. The test fails if no item with that id is in the menu's
     * adapter.
     */
    private static void tapMenu(ListView list, int itemId) {
        ListView items = menu(list, 0).findViewById(R.id.bottom_sheet_menu_list_view);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    private static File pdf(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // These few bytes are enough for the file to be listed, and no test here opens such a
        // file.
        Files.write(file.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        // The time is in milliseconds since the epoch, and the All files order is based on it.
        file.setLastModified(modified);
        return file;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, draining the main looper each round so posted
        // results arrive. The final assert fails if the condition never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
