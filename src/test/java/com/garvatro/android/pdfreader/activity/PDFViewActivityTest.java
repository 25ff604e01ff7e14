/*
 * Tests the PDF viewer: opening a document by content Uri or by recent-file id, the recent-files
 * row and private copy it records, the info and bookmark screens, password-protected files and the
 * Reader tab's recent list. setUp builds two small three-page PDFs with PDFBox, one of them
 * encrypted, and registers them on Robolectric's content resolver under two Uris. Robolectric
 * never starts the screens an activity asks for, so each test reads the intent that was started,
 * builds that activity itself, and hands results back with receiveResult, idling the main looper
 * where the code posts work.
 */
package com.garvatro.android.pdfreader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import com.garvatro.android.pdfreader.HomeTabsActivity;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.activity.utils.Util;
import com.garvatro.android.pdfreader.pdfium.PdfDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PDFViewActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both Uris are served only by the suppliers registered in setUp.
     */
    private final Uri guideUri = Uri.parse("content://test.docs/document/guide.pdf");
    private final Uri lockedUri = Uri.parse("content://test.docs/document/locked.pdf");
    /**
     * Kept so tests can compare the copied file and the shown size with the source length.
     */
    private byte[] guide;

    @Before
    public void setUp() throws Exception {
        // PDFBox on Android needs its resource loader set up with a context before documents are
        // built or saved.
        PDFBoxResourceLoader.init(context);
        guide = makePdf(null);
        // Encrypted with a user password, so the viewer must ask before it can render.
        final byte[] locked = makePdf("secret");
        // Each call gets a new stream over the same bytes, so the document can be read more than
        // once.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(guideUri, () -> new ByteArrayInputStream(guide));
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(lockedUri, () -> new ByteArrayInputStream(locked));
    }

    /** Three pages, an author, a creation date and the outline Part one (Section 1.1 -> page 3), Part two. */
    public static byte[] makePdf(String userPassword) throws Exception {
        // Tiny pages of 100 by 140 points keep rendering cheap.
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 3; i++) {
            doc.addPage(new PDPage(new PDRectangle(100, 140)));
        }
        doc.getDocumentInformation().setAuthor("Jane Writer");
        // A fixed UTC time keeps the info screen's date the same on any machine.
        Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        created.set(2015, Calendar.NOVEMBER, 12, 15, 2, 28);
        doc.getDocumentInformation().setCreationDate(created);
        PDDocumentOutline outline = new PDDocumentOutline();
        // Page indices are zero-based: Part one goes to index 0, its child Section 1.1 to index 2
        // (shown as page 3), Part two to index 1.
        PDOutlineItem partOne = item("Part one", doc.getPage(0));
        partOne.addLast(item("Section 1.1", doc.getPage(2)));
        outline.addLast(partOne);
        outline.addLast(item("Part two", doc.getPage(1)));
        doc.getDocumentCatalog().setDocumentOutline(outline);
        // Null leaves the document unencrypted; the default AccessPermission is passed as the
        // permission set.
        if (userPassword != null) {
            doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saved to memory before closing, and the bytes are taken from the buffer.
        doc.save(out);
        doc.close();
        return out.toByteArray();
    }

    private static PDOutlineItem item(String title, PDPage page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(page);
        return item;
    }

    private ActivityController<PDFViewActivity> open(String key, Uri uri, int id) {
        Intent intent = new Intent(context, PDFViewActivity.class);
        // The viewer gets either a Uri extra or, when uri is null, an int recent-file id under the
        // given key.
        if (uri != null) intent.putExtra(key, uri); else intent.putExtra(key, id);
        ActivityController<PDFViewActivity> controller = Robolectric.buildActivity(PDFViewActivity.class, intent).setup();
        // Loading posts work to the main looper, so it is drained before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<RecentFile> rows() {
        // Opens, reads and closes a fresh handle on each call so it sees the current database
        // rows.
        RecentFilesOperations operations = new RecentFilesOperations(context);
        operations.open();
        List<RecentFile> files = operations.getRecentFiles();
        operations.close();
        return files;
    }

    /** Opens the viewer's bottom menu, checks that it offers only information and bookmarks, picks one. */
    private Intent pickMenuItem(PDFViewActivity viewer, int itemId) {
        viewer.findViewById(R.id.pdf_menu_button).performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_menu_list_view);
        ListAdapter adapter = list.getAdapter();
        // The menu must offer exactly two entries, information and bookmarks.
        assertEquals(2, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // The matching position is passed as both position and id.
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) list.performItemClick(null, i, i);
        }
        // Returns whatever the chosen item started, for the caller to build.
        return shadowOf(viewer).getNextStartedActivity();
    }

    private static void clickRow(Activity bookmarks, int position) {
        ListView list = (ListView) bookmarks.findViewById(R.id.bookmarks_list);
        // Clicks the row view itself, so the row's own click listener runs rather than the list's
        // item click.
        list.getAdapter().getView(position, null, list).performClick();
    }

    @Test
    public void openByUriRecordsDocumentAndShowsFirstPage() {
        PDFViewActivity viewer = open("external_document_request_uri", guideUri, 0).get();

        assertEquals("Page 1 of 3", text(viewer, R.id.pdf_page_label));
        assertNotNull(((ImageView) viewer.findViewById(R.id.pdf_page_image)).getDrawable());
        List<RecentFile> rows = rows();
        assertEquals(1, rows.size());
        assertEquals("guide.pdf", rows.get(0).getName());
        assertEquals(RecentFile.PASSWORD_PROTECTED.NO, rows.get(0).isPasswordProtected());
        // The recorded Uri points at a copy in the app's files directory with the same length as
        // the source.
        File copy = new File(rows.get(0).getUri().getPath());
        assertEquals(context.getFilesDir(), copy.getParentFile());
        assertEquals(guide.length, copy.length());
    }

    @Test
    public void sameUriOpenedTwiceKeepsOneRow() {
        // The first viewer is fully destroyed so whatever it records on close is done before the
        // second opening.
        open("external_document_request_uri", guideUri, 0).pause().stop().destroy();
        open("external_document_request_uri", guideUri, 0);

        assertEquals(1, rows().size());
        // Still one PDF in the files directory: opening again does not make a second copy.
        assertEquals(1, context.getFilesDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void documentInformationShowsNameSizeAuthorAndDate() {
        PDFViewActivity viewer = open("external_document_request_uri", guideUri, 0).get();

        Intent info = pickMenuItem(viewer, R.id.document_info);
        InfoActivity infoActivity = Robolectric.buildActivity(InfoActivity.class, info).setup().get();

        assertEquals("guide.pdf", text(infoActivity, R.id.file_name));
        assertEquals(Util.getFileSize(guide.length), text(infoActivity, R.id.file_size));
        assertEquals("Jane Writer", text(infoActivity, R.id.author_name));
        // The creation date shows as day, month and year separated by slashes.
        assertEquals("12/11/2015", text(infoActivity, R.id.create_date));

        // a year-only date names no day: its row is hidden
        PdfDocument.Meta yearOnly = (PdfDocument.Meta) info.getSerializableExtra(InfoActivity.PDF_META_INFO);
        yearOnly.setCreationDate("D:2015");
        // The meta extra on the same intent is replaced, and a new info screen is built from it.
        infoActivity = Robolectric.buildActivity(InfoActivity.class, info.putExtra(InfoActivity.PDF_META_INFO, yearOnly)).setup().get();
        assertEquals(View.GONE, infoActivity.findViewById(R.id.create_date_container).getVisibility());
    }

    @Test
    public void bookmarkParentThenChildShowsChildPageAndTitleRowGoesBack() {
        PDFViewActivity viewer = open("external_document_request_uri", guideUri, 0).get();
        Intent rootIntent = pickMenuItem(viewer, R.id.bookmarks);
        BookmarksActivity root = Robolectric.buildActivity(BookmarksActivity.class, rootIntent).setup().get();

        // Row 0 is Part one, which has a child, so clicking it starts another bookmark screen
        // rather than returning.
        clickRow(root, 0);
        Intent childIntent = shadowOf(root).getNextStartedActivity();
        BookmarksActivity titleRow = Robolectric.buildActivity(BookmarksActivity.class, childIntent).setup().get();
        // Row 0 of the child screen is the title row; it finishes with page -1, meaning go back.
        clickRow(titleRow, 0);
        assertTrue(titleRow.isFinishing());
        assertEquals(-1, shadowOf(titleRow).getResultIntent().getLongExtra("extra_bookmarks_page", 0));
        // A result of page -1 leaves the root screen open.
        shadowOf(root).receiveResult(childIntent, 5051, shadowOf(titleRow).getResultIntent());
        assertFalse(root.isFinishing());

        // The title-row screen has finished, so a new child screen is built from the same intent.
        BookmarksActivity child = Robolectric.buildActivity(BookmarksActivity.class, childIntent).setup().get();
        clickRow(child, 1);

        assertTrue(child.isFinishing());
        assertEquals(5051, shadowOf(child).getResultCode());
        // Section 1.1 returns index 2 with result code 5051.
        assertEquals(2, shadowOf(child).getResultIntent().getLongExtra("extra_bookmarks_page", -1));
        shadowOf(root).receiveResult(childIntent, 5051, shadowOf(child).getResultIntent());
        // The root passes that result on and finishes, and the viewer shows page 3 of 3.
        assertTrue(root.isFinishing());
        shadowOf(viewer).receiveResult(rootIntent, 5051, shadowOf(root).getResultIntent());
        assertEquals("Page 3 of 3", text(viewer, R.id.pdf_page_label));
    }

    @Test
    public void reopenFromRecentListShowsLastPage() {
        ActivityController<PDFViewActivity> first = open("external_document_request_uri", guideUri, 0);
        // Moves to the second page before the viewer is destroyed.
        first.get().findViewById(R.id.pdf_next_page).performClick();
        first.pause().stop().destroy();

        // Reopening by the row's id shows the page the document was left on.
        PDFViewActivity again = open("document_request_id", null, rows().get(0).getId()).get();

        assertEquals("Page 2 of 3", text(again, R.id.pdf_page_label));
    }

    @Test
    public void protectedDocumentAsksAgainAfterWrongPasswordAndIsRecordedYes() {
        PDFViewActivity viewer = open("external_document_request_uri", lockedUri, 0).get();
        // The row is already marked protected before any password is entered.
        assertEquals(RecentFile.PASSWORD_PROTECTED.YES, rows().get(0).isPasswordProtected());

        enterPassword("wrong");
        assertEquals(context.getString(R.string.viewer_wrong_password), ShadowToast.getTextOfLatestToast());
        // A wrong password shows a toast, leaves the page label empty and asks again, which the
        // next enterPassword checks.
        assertEquals("", text(viewer, R.id.pdf_page_label));

        enterPassword("secret");
        assertEquals("Page 1 of 3", text(viewer, R.id.pdf_page_label));
        assertEquals(RecentFile.PASSWORD_PROTECTED.YES, rows().get(0).isPasswordProtected());
    }

    @Test
    public void protectedPdfPickedOnTheReaderTabJoinsItsListWithoutPrint() {
        // With storage read granted, the pick button goes straight to the system picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<HomeTabsActivity> tabs = Robolectric.buildActivity(HomeTabsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        tabs.get().findViewById(R.id.pickFile).performClick();
        Intent picker = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(tabs.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(lockedUri));

        // Stops the tabs as when the viewer covers them; restarting them later lets the recent
        // list reload.
        tabs.pause().stop();
        Robolectric.buildActivity(PDFViewActivity.class, shadowOf(tabs.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        enterPassword("secret");
        tabs.restart().start().resume();

        ListView list = (ListView) tabs.get().findViewById(R.id.recent_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("locked.pdf", ((RecentFile) list.getAdapter().getItem(0)).getName());
        list.getAdapter().getView(0, null, list).findViewById(R.id.recent_file_menu).performClick();
        BottomSheetMenuDialog menu = (BottomSheetMenuDialog) ShadowDialog.getLatestDialog();
        // A protected file cannot be printed from its menu but can still be shared.
        assertFalse(menu.getMenu().findItem(R.id.print).isVisible());
        assertTrue(menu.getMenu().findItem(R.id.share_document).isVisible());
    }

    private static void enterPassword(String password) {
        // The password prompt must be the latest alert dialog and still showing; its view is the
        // text field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
