/*
 * Shows one level of a PDF's bookmark tree in a list and lets the user drill down or pick a target
 * page. Each level runs as its own instance of this activity: the list, the file name and the root
 * flag arrive as intent extras. showChildBookmarks starts a child instance that lists the chosen
 * entry's title ahead of its children. When a child finishes with a page, onActivityResult
 * forwards the page and closes, so a pick made deep in the tree reaches whoever opened the first
 * screen.
 */
package com.garvatro.android.pdfreader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.adapter.PdfBookMarksAdapter;
import com.garvatro.android.pdfreader.pdfium.PdfDocument;

import java.util.ArrayList;

public class BookmarksActivity extends AppCompatActivity {

    public static String PDF_BOOKMARKS = "pdf_bookmarks";

    public static String PDF_BOOKMARKS_ROOT = "pdf_bookmarks_root";

    /**
     * Public, static and not final, so any code can change it; onActivityResult compares against
     * whatever value it holds when the result arrives.
     */
    public static int oneBackOnlyFlag = -1;

    private ArrayList<PdfDocument.Bookmark> mBookmarks;
    private String fileName;
    private PdfBookMarksAdapter mBookMarksAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras there is nothing to show, and the return keeps the later getString and
        // get calls from running on a null bundle.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        fileName = getIntent().getExtras().getString(InfoActivity.PDF_FILE_NAME);
        setTitle(fileName);

        setContentView(R.layout.activity_bookmarks);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getBoolean gives false when the extra is absent, which is the same value every child
        // screen receives.
        Boolean isRoot = getIntent().getExtras().getBoolean(PDF_BOOKMARKS_ROOT);
        mBookmarks = (ArrayList<PdfDocument.Bookmark>) getIntent().getExtras().get(PDF_BOOKMARKS);
        ListView bookMarksListView = findViewById(R.id.bookmarks_list);

        bookMarksListView.setAdapter(mBookMarksAdapter = new PdfBookMarksAdapter(this, mBookmarks, isRoot));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so each menu event counts as handled here, even when it is
        // not home.
        return true;
    }

    public void showChildBookmarks(PdfDocument.Bookmark bookmark) {
        ArrayList<PdfDocument.Bookmark> bookmarkArrayList = new ArrayList<>();
        //add title to the list
        PdfDocument.Bookmark titleBookmark = new PdfDocument.Bookmark();
        // Entry 0 of the child list is a bookmark holding only the parent's title, so the child
        // screen leads with its parent's name and then the children.
        titleBookmark.setTitle(bookmark.getTitle());
        bookmarkArrayList.add(titleBookmark);
        bookmarkArrayList.addAll(bookmark.getChildren());

        Intent intent = new Intent(this, BookmarksActivity.class);
        intent.putExtra(BookmarksActivity.PDF_BOOKMARKS, bookmarkArrayList);
        intent.putExtra(InfoActivity.PDF_FILE_NAME, fileName);
        intent.putExtra(BookmarksActivity.PDF_BOOKMARKS_ROOT, false);
        // onActivityResult does not check this request code, so results from any activity started
        // here are handled the same way.
        startActivityForResult(intent, 5051);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_BOOKMARK carrying a page of 0 or more is passed straight up, and this screen
        // closes too, so the whole stack unwinds to the opener. A page equal to oneBackOnlyFlag
        // (-1) keeps this screen open. Any other negative page closes it with no result. If the
        // page extra is missing, the screen stays open. Any other result code closes it.
        if (resultCode == PdfBookMarksAdapter.RESULT_BOOKMARK) {
            if (data != null && data.hasExtra(PdfBookMarksAdapter.EXTRA_BOOKMARKS_PAGE)) {
                // The -1 default applies only when the extra exists but is not a long; it then
                // equals the flag's starting value, so the screen stays open.
                long page = data.getLongExtra(PdfBookMarksAdapter.EXTRA_BOOKMARKS_PAGE, -1);
                if (page > oneBackOnlyFlag) {
                    Intent i = new Intent();
                    i.putExtra(PdfBookMarksAdapter.EXTRA_BOOKMARKS_PAGE, page);
                    setResult(PdfBookMarksAdapter.RESULT_BOOKMARK, i);
                    finish();
                } else if (page != oneBackOnlyFlag) {
                    finish();
                }
            }

        } else {
            finish();
        }
    }
}
