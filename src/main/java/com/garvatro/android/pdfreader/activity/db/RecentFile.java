/*
 * Holds one LocalFiles row as a mutable object with getters and setters, filled by
 * LocalFilesOperations from a cursor. It does not override equals, so two instances built from the
 * same row compare unequal.
 */
package com.garvatro.android.pdfreader.activity.db;

import android.net.Uri;

import java.util.Date;

public class RecentFile {
    private int id;
    private String name;
    /**
     * Boxed, so it can be null, unlike the int fields.
     */
    private Long size;
    private Date lastViewed;
    private Uri uri;
    private int lastPageView;
    private PASSWORD_PROTECTED passwordProtected;
    private String uploadId;
    /**
     * null means no upload recorded; a stored 0 is read back as null.
     */
    private Date lastUploaded;

    public RecentFile() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getLastViewed() {
        return lastViewed;
    }

    public void setLastViewed(Date lastViewed) {
        this.lastViewed = lastViewed;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getLastPageView() {
        return lastPageView;
    }

    public void setLastPageView(int lastPageView) {
        this.lastPageView = lastPageView;
    }

    /**
     * Returns the enum, so callers must handle UNKNOWN as well as YES and NO.
     */
    public PASSWORD_PROTECTED isPasswordProtected() {
        return passwordProtected;
    }

    public void setPasswordProtected(PASSWORD_PROTECTED passwordProtected) {
        this.passwordProtected = passwordProtected;
    }

    public Date getLastUploaded() {
        return lastUploaded;
    }

    public void setLastUploaded(Date lastUploaded) {
        this.lastUploaded = lastUploaded;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    /**
     * Stored in the database by ordinal: NO is 0, YES 1 and UNKNOWN 2. Reordering the constants
     * would change the meaning of existing rows and of the column defaults built from
     * UNKNOWN.ordinal().
     */
    public enum PASSWORD_PROTECTED {
        NO, YES, UNKNOWN
    }
}
