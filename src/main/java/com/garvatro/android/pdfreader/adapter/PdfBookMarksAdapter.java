/*
 * PdfBookMarksAdapter lists one level of bookmarks inside BookmarksActivity. getView picks one of
 * three row kinds: the back row, a bookmark with children, or a leaf. A click on a bookmark with
 * children goes to showChildBookmarks on the same activity. The other clicks set a result and
 * finish the activity, which hands the page back to the viewer.
 */
package com.garvatro.android.pdfreader.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.BookmarksActivity;
import com.garvatro.android.pdfreader.pdfium.PdfDocument;

import java.util.List;

/**
 * Rows of one bookmark level. A bookmark with children opens the next level; one without returns
 * its page (result 5051, "extra_bookmarks_page"). Below the root, the first row repeats the
 * parent's title and returns -1, which takes the user one level back.
 */
public class PdfBookMarksAdapter extends BaseAdapter {

    /**
     * The viewer compares this result code in onActivityResult.
     */
    public static final int RESULT_BOOKMARK = 5051;
    public static final String EXTRA_BOOKMARKS_PAGE = "extra_bookmarks_page";

    private final BookmarksActivity mActivity;
    private final List<PdfDocument.Bookmark> mBookmarks;
    private final boolean mIsRoot;

    /**
     * isRoot is unboxed on assignment, so a null value throws here.
     */
    public PdfBookMarksAdapter(BookmarksActivity activity, List<PdfDocument.Bookmark> bookmarks, Boolean isRoot) {
        mActivity = activity;
        mBookmarks = bookmarks;
        mIsRoot = isRoot;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return mBookmarks == null ? 0 : mBookmarks.size();
    }

    @Override
    public PdfDocument.Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reused rows have their text, style and listener all set again below, so nothing from an
        // earlier bookmark remains.
        View row = convertView != null ? convertView
                : mActivity.getLayoutInflater().inflate(R.layout.bookmark_item_layout, parent, false);
        TextView titleView = row.findViewById(R.id.bookmark_title);
        TextView pageView = row.findViewById(R.id.bookmark_page);
        final PdfDocument.Bookmark bookmark = getItem(position);
        // Below the root, the caller must put the parent bookmark at index 0 for this row to act
        // as the back row.
        final boolean isTitleRow = !mIsRoot && position == 0;

        titleView.setText(isTitleRow ? "\u2039 " + bookmark.getTitle() : bookmark.getTitle());
        titleView.setTypeface(null, isTitleRow ? Typeface.BOLD : Typeface.NORMAL);
        if (isTitleRow) {
            pageView.setText("");
        } else if (!bookmark.getChildren().isEmpty()) {
            pageView.setText("\u203A");
        } else {
            // Pages are shown counting from one, so index 4 reads 5; a negative index shows
            // nothing.
            pageView.setText(bookmark.getPageIdx() < 0 ? "" : String.valueOf(bookmark.getPageIdx() + 1));
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTitleRow) {
                    returnPage(BookmarksActivity.oneBackOnlyFlag);
                } else if (!bookmark.getChildren().isEmpty()) {
                    mActivity.showChildBookmarks(bookmark);
                } else {
                    // A leaf without a page returns its negative index, which the viewer ignores.
                    returnPage(bookmark.getPageIdx());
                }
            }
        });
        return row;
    }

    private void returnPage(long page) {
        Intent intent = new Intent();
        // The page is stored as a long, and the viewer reads it with getLongExtra.
        intent.putExtra(EXTRA_BOOKMARKS_PAGE, page);
        mActivity.setResult(RESULT_BOOKMARK, intent);
        mActivity.finish();
    }
}
