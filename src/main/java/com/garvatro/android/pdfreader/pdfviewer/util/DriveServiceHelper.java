package com.garvatro.android.pdfreader.pdfviewer.util;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.db.DriveFolderOperations;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs Drive v3 calls off the main thread, one at a time, and answers through play-services
 * Tasks, whose listeners run on the main thread.
 */
public class DriveServiceHelper {
    /** Points the Drive client elsewhere (a local replacement); unset means the real service. */
    public static final String DRIVE_ROOT_URL_KEY = "drive_root_url";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String PDF_MIME_TYPE = "application/pdf";

    // Shared by every helper, so uploads never overlap and each run adds no thread.
    private static final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    /**
     * The Drive service acting for the signed-in account, limited to the files this app makes.
     */
    public static Drive getGoogleDriveService(Context context, GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        String rootUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DRIVE_ROOT_URL_KEY, Drive.DEFAULT_ROOT_URL);
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .setRootUrl(rootUrl)
                .build();
    }

    /**
     * Uploads the PDF at fileUri into the Drive folder named folderName and answers with its Drive
     * file id. The folder is created only when DriveFolderOperations has no id cached for it, and
     * its id is cached then. With an uploadId the Drive file of that id gets the new content
     * instead of a new file being made.
     */
    public Task<String> uploadFilePdf(final String folderName, final String fileUri, final String fileName,
                                      final String uploadId, final DriveFolderOperations driveFolderOperations) {
        return Tasks.call(mExecutor, new Callable<String>() {
            @Override
            public String call() throws Exception {
                FileContent content = new FileContent(PDF_MIME_TYPE, new java.io.File(Uri.parse(fileUri).getPath()));
                File metadata = new File().setName(fileName);

                if (uploadId != null) {
                    return mDriveService.files().update(uploadId, metadata, content)
                            .setFields("id")
                            .execute()
                            .getId();
                }

                String folderId = driveFolderOperations.getFolderIdFromPath(folderName);
                if (folderId == null) {
                    File folder = new File().setName(folderName).setMimeType(FOLDER_MIME_TYPE);
                    folderId = mDriveService.files().create(folder)
                            .setFields("id")
                            .execute()
                            .getId();
                    driveFolderOperations.addDriveFolder(folderName, folderId);
                }

                metadata.setMimeType(PDF_MIME_TYPE).setParents(Collections.singletonList(folderId));
                return mDriveService.files().create(metadata, content)
                        .setFields("id")
                        .execute()
                        .getId();
            }
        });
    }
}
