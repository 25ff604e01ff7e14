/*
 * PDFViewActivity is a single-page PDF viewer built on PDFBox. onCreate opens both file databases,
 * then recordDocument resolves the recent-files row and the local File, then openDocument loads it
 * and shows the saved page through showPage. The password dialog re-enters openDocument until the
 * password is right or the user cancels. The bottom menu starts InfoActivity with the document
 * metadata, or BookmarksActivity with an outline tree built here. A page picked in
 * BookmarksActivity comes back through onActivityResult and goes to showPage. onDestroy closes the
 * document and both databases.
 */
package com.garvatro.android.pdfreader.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.db.LocalFilesOperations;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.adapter.PdfBookMarksAdapter;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.pdfium.PdfDocument;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows a PDF one page at a time. Opened with "external_document_request_uri" (a Uri) or
 * "document_request_id" (a row id of the Files table). Every document opened is recorded in the
 * recent files: a content Uri is first copied into the app's files dir and the row keeps the
 * original Uri, so opening the same Uri again finds the same row. The page shown is saved in the
 * row, and the document reopens there. The view and the password state also go to the All files
 * row with the same Uri, if there is one.
 */
public class PDFViewActivity extends AppCompatActivity {

    public static final String EXTRA_DOCUMENT_URI = "external_document_request_uri";
    public static final String EXTRA_DOCUMENT_ID = "document_request_id";
    /**
     * Request code for BookmarksActivity, checked again in onActivityResult.
     */
    private static final int REQUEST_BOOKMARKS = 5051;

    private RecentFilesOperations mRecentFilesOperations;
    private RecentFile mRecentFile;
    private LocalFilesOperations mLocalFilesOperations;
    /**
     * The matching All files row, or null when the document is not listed there; every update to
     * it is guarded by a null check.
     */
    private RecentFile mLocalFile;
    private File mFile;
    private PDDocument mDocument;
    private PDFRenderer mRenderer;
    /**
     * Zero-based index of the page on screen; the previous and next buttons pass this value minus
     * or plus one, and showPage clamps it.
     */
    private int mCurrentPage;

    private ImageView mPageImage;
    private TextView mPageLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStatisticService.sendUserEvent(this, StatEvents.START_PDF_VIEW_ACTIVITY);
        // PDFBox resources are initialised before any PDDocument.load call in openDocument.
        PDFBoxResourceLoader.init(getApplicationContext());
        setContentView(R.layout.activity_pdf_view);

        mPageImage = findViewById(R.id.pdf_page_image);
        mPageLabel = findViewById(R.id.pdf_page_label);
        findViewById(R.id.pdf_previous_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the first page this passes -1, which showPage clamps back to 0.
                showPage(mCurrentPage - 1);
            }
        });
        findViewById(R.id.pdf_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(mCurrentPage + 1);
            }
        });
        findViewById(R.id.pdf_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBottomSheetMenu().show();
            }
        });

        // Both database helpers are opened before recordDocument uses them and are closed in
        // onDestroy.
        mRecentFilesOperations = new RecentFilesOperations(this);
        mRecentFilesOperations.open();
        mLocalFilesOperations = new LocalFilesOperations(this);
        mLocalFilesOperations.open();
        // A missing extra, missing file or read error all end in failOpening. Asking for a
        // password is not a failure, because openDocument returns normally after showing the
        // dialog.
        try {
            recordDocument();
            setTitle(mRecentFile.getName());
            // The first attempt is made with no password.
            openDocument(null);
        } catch (Exception e) {
            failOpening(e);
        }
    }

    /**
     * Finds or adds the Files row of the requested document and sets mFile to the local copy.
     */
    private void recordDocument() throws IOException {
        Intent intent = getIntent();
        // When both extras are present, the row id wins over the Uri.
        if (intent.hasExtra(EXTRA_DOCUMENT_ID)) {
            mRecentFile = mRecentFilesOperations.getFileFromDB(intent.getIntExtra(EXTRA_DOCUMENT_ID, -1));
            if (mRecentFile == null) {
                throw new IOException("No recent file with this id");
            }
        } else {
            Uri originalUri = intent.getParcelableExtra(EXTRA_DOCUMENT_URI);
            if (originalUri == null) {
                throw new IOException("No document given");
            }
            // The lookup uses the original Uri string, so a Uri opened before reuses its row and
            // earlier copy instead of being copied again.
            mRecentFile = mRecentFilesOperations.getFileFromDB(originalUri.toString());
            if (mRecentFile == null) {
                mRecentFile = addDocument(originalUri);
            }
        }
        // The row's Uri points to the local copy, so its path is a real file path.
        mFile = new File(mRecentFile.getUri().getPath());
        if (!mFile.exists()) {
            throw new IOException("Missing file " + mFile);
        }
        // The open time is stored before the recent-files cleanup runs.
        mRecentFilesOperations.updateFileInDB(mRecentFile.getId(), new Date());
        mRecentFilesOperations.removeOldDocumentsIfNeeded();
        // The All files row is looked up by the local copy's Uri string.
        mLocalFile = mLocalFilesOperations.getFileFromDB(mRecentFile.getUri().toString());
        if (mLocalFile != null) {
            mLocalFilesOperations.updateFileInDB(mLocalFile.getId(), new Date());
        }
    }

    private RecentFile addDocument(Uri originalUri) throws IOException {
        File file;
        String name;
        // A content Uri has no file path to open, so its bytes are copied into getFilesDir first.
        if (ContentResolver.SCHEME_CONTENT.equals(originalUri.getScheme())) {
            name = getDisplayName(originalUri);
            file = new File(getFilesDir(), name);
            // Name clashes are avoided by prefixing a counter: if report.pdf exists, 1_report.pdf
            // is tried, then 2_report.pdf, and so on until a name is free.
            for (int i = 1; file.exists(); i++) {
                file = new File(getFilesDir(), i + "_" + name);
            }
            copyUri(originalUri, file);
        } else {
            // Any other scheme is used in place, without a copy, and must name an existing file.
            file = new File(originalUri.getPath());
            if (!file.exists()) {
                throw new IOException("Missing file " + file);
            }
            name = file.getName();
        }
        return mRecentFilesOperations.addRecentFile(name, file.length(), new Date(),
                Uri.fromFile(file), false, originalUri);
    }

    private String getDisplayName(Uri uri) {
        String name = null;
        // The provider's display name is preferred for the copy's name.
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            // Fallback when the provider gives no display name.
            name = uri.getLastPathSegment();
        }
        // Only the text after the last slash is kept, so docs/report.pdf becomes report.pdf. With
        // no slash, lastIndexOf returns -1 and substring(0) keeps the whole name.
        name = name == null ? "" : name.substring(name.lastIndexOf('/') + 1);
        // An empty name would make the copy's path the files directory itself, so a fixed name is
        // used instead.
        return name.isEmpty() ? "document.pdf" : name;
    }

    private void copyUri(Uri uri, File destination) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        // A null stream from the resolver is turned into an IOException, which reaches
        // failOpening.
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        // The nested finally blocks close both streams even when reading or writing throws.
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Loads the document with the given password (null for none). A document that needs a
     * password is recorded as protected and the password is asked for; a wrong one is said so and
     * asked again. Once loaded, the row's last page is shown.
     */
    private void openDocument(String password) throws IOException {
        try {
            // PDFBox takes an empty string to mean no password.
            mDocument = PDDocument.load(mFile, password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            // The protected flag is stored as soon as a password is demanded, before any correct
            // password is given.
            recordPasswordProtected(true);
            // The wrong-password message is shown only for a password the user typed, not for the
            // first attempt made without one.
            if (password != null) {
                Toast.makeText(this, R.string.viewer_wrong_password, Toast.LENGTH_SHORT).show();
            }
            askPassword();
            return;
        }
        // Only a document that opened without a password is stored as unprotected; a later
        // successful password keeps the true flag.
        if (password == null) {
            recordPasswordProtected(false);
        }
        // The renderer exists only once the document has loaded, and showPage returns early until
        // then.
        mRenderer = new PDFRenderer(mDocument);
        // The saved page may be out of range for this file; showPage clamps it.
        showPage(mRecentFile.getLastPageView());
    }

    private void recordPasswordProtected(boolean isProtected) {
        mRecentFilesOperations.updateIsPasswordProtected(mRecentFile.getId(), isProtected);
        if (mLocalFile != null) {
            mLocalFilesOperations.updateIsPasswordProtected(mLocalFile.getId(), isProtected);
        }
    }

    private void askPassword() {
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setHint(R.string.viewer_password_hint);
        // The dialog cannot be dismissed by tapping outside it, so it ends only through OK, which
        // retries, or Cancel, which closes the viewer.
        new AlertDialog.Builder(this)
                .setTitle(R.string.viewer_password_title)
                .setView(passwordInput)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A wrong password lands again in openDocument's catch block, which
                            // shows the message and opens a new dialog.
                            openDocument(passwordInput.getText().toString());
                        } catch (Exception e) {
                            failOpening(e);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * The failure is reported and a message shown before the activity closes.
     */
    private void failOpening(Exception e) {
        AppStatisticService.sendUserEvent(this, StatEvents.ERROR_OPENING_DOCUMENT, e);
        Toast.makeText(this, R.string.viewer_open_error, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Renders the page (zero-based, kept within the document) to the screen's width and saves it
     * as the row's last page.
     */
    private void showPage(int page) {
        if (mDocument == null) {
            return;
        }
        int pageCount = mDocument.getNumberOfPages();
        // With 10 pages, a request for 12 becomes 9 and a request for -1 becomes 0.
        page = Math.max(0, Math.min(page, pageCount - 1));
        try {
            // The scale is the screen width in pixels over the page width in points; for example,
            // 1080 px over 612 pt gives about 1.76.
            float scale = getResources().getDisplayMetrics().widthPixels
                    / mDocument.getPage(page).getMediaBox().getWidth();
            // The scale is capped at 3: a 300 pt wide page on a 1080 px screen would give 3.6, so
            // 3 is used.
            Bitmap bitmap = mRenderer.renderImage(page, Math.min(scale, 3f));
            mPageImage.setImageBitmap(bitmap);
        } catch (IOException e) {
            AppStatisticService.sendUserEvent(this, StatEvents.ERROR_OPENING_DOCUMENT, e);
            Toast.makeText(this, R.string.viewer_open_error, Toast.LENGTH_SHORT).show();
        }
        mCurrentPage = page;
        // The label counts from one, so index 0 of 10 reads as page 1 of 10.
        mPageLabel.setText(getString(R.string.viewer_page_label, page + 1, pageCount));
        findViewById(R.id.pdf_previous_page).setEnabled(page > 0);
        findViewById(R.id.pdf_next_page).setEnabled(page < pageCount - 1);
        // The page is saved on every change, so the document reopens on it.
        mRecentFilesOperations.updateFileLastPageView(mRecentFile.getId(), page);
    }

    /**
     * The viewer offers document information and bookmarks; the other items of the shared menu
     * belong to the file lists and stay hidden here.
     */
    private BottomSheetMenuDialog getBottomSheetMenu() {
        BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(this, R.menu.viewer_bottom_menu);
        // The name falls back to empty when no row was found.
        dialog.getTitleTextView().setText(mRecentFile == null ? "" : mRecentFile.getName());
        dialog.setOnItemClickListener(new BottomSheetMenuDialog.OnItemClickListener() {
            @Override
            public void onItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.document_info:
                        AppStatisticService.sendUserEvent(PDFViewActivity.this, StatEvents.MENU_DOCUMENT_INFORMATION);
                        showDocumentInfo();
                        break;
                    case R.id.bookmarks:
                        AppStatisticService.sendUserEvent(PDFViewActivity.this, StatEvents.MENU_BOOKMARKS);
                        showBookmarks();
                        break;
                }
            }
        });
        // Menu ids that the viewer hides.
        int[] hidden = {R.id.go_premium, R.id.share_document, R.id.print, R.id.remove, R.id.dark_mode,
                R.id.rate_us, R.id.narrator};
        for (int id : hidden) {
            dialog.getMenu().findItem(id).setVisible(false);
        }
        // Until the document is open there is nothing to describe.
        dialog.getMenu().findItem(R.id.document_info).setEnabled(mDocument != null);
        dialog.getMenu().findItem(R.id.bookmarks).setEnabled(mDocument != null);
        dialog.refresh();
        return dialog;
    }

    private void showDocumentInfo() {
        // Only the author and creation date are passed on as metadata.
        PDDocumentInformation info = mDocument.getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.setAuthor(info.getAuthor());
        // The raw "D:YYYYMMDD..." string, which InfoActivity reads itself.
        meta.setCreationDate(info.getCOSObject().getString(COSName.CREATION_DATE));

        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra(InfoActivity.PDF_META_INFO, meta);
        intent.putExtra(InfoActivity.PDF_FILE_NAME, mRecentFile.getName());
        // The size is that of the local copy, not of the original Uri.
        intent.putExtra(InfoActivity.PDF_FILE_SIZE, mFile.length());
        startActivity(intent);
    }

    private void showBookmarks() {
        ArrayList<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        // A document without an outline yields null here, and an empty list is sent.
        PDDocumentOutline outline = mDocument.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addBookmarks(outline, bookmarks);
        }
        Intent intent = new Intent(this, BookmarksActivity.class);
        intent.putExtra(BookmarksActivity.PDF_BOOKMARKS, bookmarks);
        // The root flag keeps the adapter from treating the first row as a back row.
        intent.putExtra(BookmarksActivity.PDF_BOOKMARKS_ROOT, true);
        intent.putExtra(InfoActivity.PDF_FILE_NAME, mRecentFile.getName());
        startActivityForResult(intent, REQUEST_BOOKMARKS);
    }

    /**
     * The outline is walked depth-first; each item's children are collected into its own bookmark
     * before it is added, so the tree and its order are kept.
     */
    private void addBookmarks(PDOutlineNode node, List<PdfDocument.Bookmark> into) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.setTitle(item.getTitle());
            try {
                PDPage page = item.findDestinationPage(mDocument);
                if (page != null) {
                    // indexOf gives the zero-based page index; without a destination, pageIdx
                    // keeps its default value.
                    bookmark.setPageIdx(mDocument.getPages().indexOf(page));
                }
            } catch (IOException e) {
                // The bookmark is listed without a page.
            }
            addBookmarks(item, bookmark.getChildren());
            into.add(bookmark);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other results are ignored.
        if (requestCode == REQUEST_BOOKMARKS && resultCode == PdfBookMarksAdapter.RESULT_BOOKMARK && data != null) {
            long page = data.getLongExtra(PdfBookMarksAdapter.EXTRA_BOOKMARKS_PAGE, -1);
            // Negative values, such as the back signal or a bookmark without a page, do not move
            // the viewer.
            if (page >= 0) {
                // The long is narrowed to int, and showPage clamps it.
                showPage((int) page);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDocument != null) {
            try {
                mDocument.close();
            } catch (IOException e) {
                // Nothing left to do with it.
            }
        }
        // Both helpers are created together in onCreate, so checking one covers both.
        if (mRecentFilesOperations != null) {
            mRecentFilesOperations.close();
            mLocalFilesOperations.close();
        }
    }
}
