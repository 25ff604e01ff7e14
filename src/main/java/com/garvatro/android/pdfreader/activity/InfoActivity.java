/*
 * Shows a PDF's file details taken from intent extras: the name, a size formatted by
 * Util.getFileSize, the author and the creation date. The activity closes at once when the extras
 * or the metadata object are missing. The author row and the date row are hidden when there is
 * nothing to show.
 */
package com.garvatro.android.pdfreader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.utils.Util;
import com.garvatro.android.pdfreader.pdfium.PdfDocument;

public class InfoActivity extends AppCompatActivity {
    /**
     * Key for the PdfDocument.Meta extra, which must be present or the screen closes.
     */
    public static String PDF_META_INFO = "pdf_meta_info";

    /**
     * BookmarksActivity also reads this key, to set its title.
     */
    public static String PDF_FILE_NAME = "pdf_file_name";

    /**
     * Read with getLong, so a missing size reaches Util.getFileSize as 0.
     */
    public static String PDF_FILE_SIZE = "pdf_file_size";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        PdfDocument.Meta pdfMeta = (PdfDocument.Meta) getIntent().getExtras().get(PDF_META_INFO);
        if (pdfMeta == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pdf_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.file_information);

        TextView fileName = findViewById(R.id.file_name);
        fileName.setText(getIntent().getExtras().getString(InfoActivity.PDF_FILE_NAME));

        TextView fileSize = findViewById(R.id.file_size);
        fileSize.setText(Util.getFileSize(getIntent().getExtras().getLong(PDF_FILE_SIZE)));

        final TextView authorTV = findViewById(R.id.author_name);

        // Both a null and an empty author hide the whole row, not just the text.
        if (pdfMeta.getAuthor() == null || pdfMeta.getAuthor().length() == 0) {
            findViewById(R.id.author_container).setVisibility(View.GONE);
        } else {
            authorTV.setText(pdfMeta.getAuthor());
        }

        final TextView createDateTV = findViewById(R.id.create_date);
        //D:20151112150228Z00'00'
        if (pdfMeta.getCreationDate() == null || pdfMeta.getCreationDate().length() == 0) {
            findViewById(R.id.create_date_container).setVisibility(View.GONE);
        } else {
            String creationDate = pdfMeta.getCreationDate();
            if (creationDate.startsWith("D:") && creationDate.length() >= 10) {
                // Reorders a PDF date of the form "D:YYYYMMDD" into "DD/MM/YYYY": characters 2 to
                // 5 are the year, 6 to 7 the month and 8 to 9 the day. The length check of at
                // least 10 keeps substring(8, 10) in range, and any time part after the day is
                // dropped.
                String date = creationDate.substring(8, 10) + "/" + creationDate.substring(6, 8) + "/" + creationDate.substring(2, 6);

                createDateTV.setText(date);
            } else {
                // Dates without the "D:" prefix or shorter than a full day are not parsed, and
                // their row is hidden.
                findViewById(R.id.create_date_container).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        // Returning true for all items marks every menu event as handled.
        return true;
    }


}
