package com.garvatro.android.pdfreader.pdfium;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain holders for what the viewer hands to InfoActivity and BookmarksActivity. Both nested
 * classes are Serializable because they travel in intent extras.
 */
public class PdfDocument {

    public static class Meta implements Serializable {
        private String author;
        /** The raw PDF date string, for example "D:20151112150228Z00'00'". */
        private String creationDate;

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public void setCreationDate(String creationDate) {
            this.creationDate = creationDate;
        }
    }

    public static class Bookmark implements Serializable {
        private String title;
        private final List<Bookmark> children = new ArrayList<>();
        /** Zero-based index of the page the bookmark points at, -1 when it points nowhere. */
        private long pageIdx = -1;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<Bookmark> getChildren() {
            return children;
        }

        public long getPageIdx() {
            return pageIdx;
        }

        public void setPageIdx(long pageIdx) {
            this.pageIdx = pageIdx;
        }
    }
}
