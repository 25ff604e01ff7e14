/*
 * Tests cloud backup end to end against a LocalDriveServer started for each test, whose root URL
 * is stored under "drive_root_url" so the app's Drive calls reach it. Each test puts two PDFs in
 * external storage and signs in, either through the All files screen or through enableAndSignIn.
 * It then starts BackupService with BACKUP_NOW and turns the main looper through waitFor while the
 * upload thread works. Results are checked in the server's stored files and in the RecentFile rows
 * read back through LocalFilesOperations. Notification buttons are pressed by sending their saved
 * broadcast through BackupBroadcastReceiver and handing the service intent it starts back to the
 * service.
 */
package com.garvatro.android.pdfreader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garvatro.android.pdfreader.HomeTabsActivity;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.TestSupport;
import com.garvatro.android.pdfreader.activity.PDFViewActivity;
import com.garvatro.android.pdfreader.activity.PDFViewActivityTest;
import com.garvatro.android.pdfreader.activity.db.DriveFolderOperations;
import com.garvatro.android.pdfreader.activity.db.LocalFilesOperations;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import drivestub.LocalDriveServer;
import drivestub.LocalDriveServer.StoredFile;

/** Cloud backup from the All files screen to the Drive replacement, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {
    /**
     * Mime type the server gives folders; the tests use it to tell the app folder from uploaded
     * PDFs.
     */
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String EMAIL = "reader@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One server per test instance: started in setUp and stopped in tearDown, so stored files
     * never carry over between tests.
     */
    private final LocalDriveServer drive = new LocalDriveServer();
    /**
     * first.pdf is 20 s old and second.pdf 10 s, so second.pdf is the newest row and the first one
     * a run uploads.
     */
    private File first;
    private File second;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetSingletons();
        drive.start();
        // commit rather than apply, so the URL is on disk before any activity or service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", drive.getRootUrl()).commit();
        // Grants storage access so the app can list and read the PDFs written under external
        // storage.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // second.pdf is the most recently viewed one (rows take the file time as last view)
        first = pdf("first.pdf", 0, 20);
        second = pdf("second.pdf", 0, 10);
    }

    @After
    public void tearDown() {
        drive.stop();
    }

    @Test
    public void backupControlSignsInAndStartsABackupRun() throws Exception {
        HomeTabsActivity activity = Robolectric.buildActivity(HomeTabsActivity.class).setup().get();
        // Shows the All files tab, whose layout holds the cloud_backup control clicked below.
        activity.onFragmentSelected(R.id.navigation_all_files);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.cloud_backup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
        // The sign-in screen is started for a result; the test answers RESULT_OK with an account
        // email, as a user picking an account would.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInStandInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, EMAIL));

        // Polls started services until a BackupService intent shows up, skipping any other
        // service.
        Intent run = waitForBackupStart();
        assertTrue(run.getBooleanExtra(BackupService.BACKUP_NOW, false));
        // -1 is the default for a missing key, so this proves sign-in stored the value 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("enable_cloud_backup", -1));
        // the app folder is made here, once, and its id cached for the uploads
        List<StoredFile> stored = drive.getFiles();
        assertEquals(1, stored.size());
        assertEquals(FOLDER, stored.get(0).getMimeType());
        // The folder id cached under the app name's path must be the id the server gave the
        // folder.
        DriveFolderOperations folders = new DriveFolderOperations(app);
        folders.open();
        assertEquals(stored.get(0).getId(), folders.getFolderIdFromPath(app.getString(R.string.app_name)));
        folders.close();

        // once signed in, the control goes straight on to a run, in the same folder
        activity.findViewById(R.id.cloud_backup).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waitForBackupStart().getBooleanExtra(BackupService.BACKUP_NOW, false));
        // null means no second sign-in screen was started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Still one stored file: the second run made no second folder.
        assertEquals(1, drive.getFiles().size());
    }

    @Test
    public void backupUploadsIntoOneFolderThenUpdatesTheRecentAndTheViewedFile() throws Exception {
        // PDFBox must be set up before makePdf can build a document.
        PDFBoxResourceLoader.init(app);
        // first.pdf gets a real PDF body so PDFViewActivity can open it in the third run.
        Files.write(first.toPath(), PDFViewActivityTest.makePdf(null));
        // Writing the file moved its time to now; moving it back 20 s keeps second.pdf the most
        // recently viewed row.
        first.setLastModified(System.currentTimeMillis() - 20000);
        enableAndSignIn();
        runToEnd(startRun());

        List<StoredFile> stored = drive.getFiles();
        // 3 = the app folder plus one upload for each of the two PDFs.
        assertEquals(3, stored.size());
        // The folder is created before any upload, so it is the first stored file.
        StoredFile folder = stored.get(0);
        assertEquals(FOLDER, folder.getMimeType());
        assertEquals(app.getString(R.string.app_name), folder.getName());
        Map<String, RecentFile> rows = rows();
        for (File file : Arrays.asList(first, second)) {
            RecentFile row = rows.get(file.getName());
            StoredFile upload = drive.getFile(row.getUploadId());
            assertEquals(file.getName(), upload.getName());
            assertEquals(Arrays.asList(folder.getId()), upload.getParents());
            assertArrayEquals(Files.readAllBytes(file.toPath()), upload.getContent());
            assertNotNull(row.getLastUploaded());
        }

        // second run: only the most recently viewed file, as an update of its Drive file
        byte[] changed = "%PDF-1.4 changed".getBytes();
        // New bytes in second.pdf show whether the run sends the current content.
        Files.write(second.toPath(), changed);
        runToEnd(startRun());

        assertEquals(3, drive.getFiles().size());
        Map<String, RecentFile> after = rows();
        // The same upload id means the Drive file was updated, not created anew.
        assertEquals(rows.get("second.pdf").getUploadId(), after.get("second.pdf").getUploadId());
        assertArrayEquals(changed, drive.getFile(after.get("second.pdf").getUploadId()).getContent());
        assertTrue(after.get("second.pdf").getLastUploaded().after(rows.get("second.pdf").getLastUploaded()));
        // first.pdf was neither never uploaded nor viewed since its upload, so it was skipped.
        assertEquals(rows.get("first.pdf").getLastUploaded(), after.get("first.pdf").getLastUploaded());

        // third run: only first.pdf, viewed since its upload; second.pdf was left untouched
        Robolectric.buildActivity(PDFViewActivity.class, new Intent(app, PDFViewActivity.class)
                .putExtra(PDFViewActivity.EXTRA_DOCUMENT_URI, Uri.fromFile(first))).setup().pause().stop().destroy();
        // Opening first.pdf in PDFViewActivity and closing it gives it a last view later than its
        // upload.
        runToEnd(startRun());

        Map<String, RecentFile> third = rows();
        assertEquals(3, drive.getFiles().size());
        assertTrue(third.get("first.pdf").getLastUploaded().after(after.get("first.pdf").getLastUploaded()));
        assertEquals(after.get("second.pdf").getLastUploaded(), third.get("second.pdf").getLastUploaded());
    }

    @Test
    public void pauseKeepsTheIndexAndResumeGoesOnFromIt() throws Exception {
        enableAndSignIn();
        ServiceController<BackupService> run = startRun();
        // Action 0 is Pause/Resume and action 1 is Stop, as tap takes them.
        tap(run, 0); // Pause while the first file (second.pdf, the newest) is uploading
        // Pausing lets the upload already under way finish; wait for its id to be saved.
        waitForUpload("second.pdf");

        // 2 = the folder plus second.pdf; first.pdf has not been started.
        assertEquals(2, drive.getFiles().size());
        // A paused run keeps the service alive.
        assertFalse(shadowOf(run.get()).isStoppedBySelf());
        // After Pause, action 0 offers Resume.
        assertEquals(app.getString(R.string.resume), notification().actions[0].title.toString());

        tap(run, 0); // Resume
        runToEnd(run);
        assertEquals(3, drive.getFiles().size());
        assertNotNull(rows().get("first.pdf").getUploadId());
    }

    @Test
    public void aSecondRequestOrAQuickResumeDuringAnUploadStartsNoSecondChain() throws Exception {
        enableAndSignIn();
        ServiceController<BackupService> run = startRun();
        tap(run, 0); // Pause while the first file is uploading
        tap(run, 0); // and Resume before its upload is done
        // A new BACKUP_NOW request with start id 3 arrives while the run is still active.
        run.withIntent(new Intent(app, BackupService.class).putExtra(BackupService.BACKUP_NOW, true)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        runToEnd(run);

        // 3 files means each PDF was uploaded once; a second chain of uploads would have added
        // more.
        assertEquals(3, drive.getFiles().size());
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        enableAndSignIn();
        ServiceController<BackupService> run = startRun();
        // Stop ends the service at once, before the upload under way is done.
        tap(run, 1); // Stop while the first file is uploading
        assertTrue(shadowOf(run.get()).isStoppedBySelf());
        // The upload already sent still completes and records its id.
        waitForUpload("second.pdf");

        assertEquals(2, drive.getFiles().size());
        // No upload id: first.pdf was never started.
        assertNull(rows().get("first.pdf").getUploadId());
    }

    @Test
    public void filesNeedBackupWhenNeverUploadedOrViewedSinceUnderTheLimitAndTheRecentOneOnce() throws IOException {
        // Size 0 leaves only the header; age 0 gives a last view of now.
        pdf("viewed.pdf", 0, 0);
        // One byte over 1 MB; Arrays.copyOf pads the header with zero bytes up to that size.
        pdf("big.pdf", 1024 * 1024 + 1, 0);
        LocalFilesOperations ops = new LocalFilesOperations(app);
        ops.open();
        ops.getLocalFiles(app, false);
        Map<String, RecentFile> rows = rows();
        long now = System.currentTimeMillis();
        // Trace: first.pdf (viewed -50 s, never uploaded) needs backup; second.pdf (viewed -40 s,
        // uploaded -30 s) does not; viewed.pdf (uploaded -30 s, viewed -20 s) does.
        ops.updateFileInDB(rows.get("first.pdf").getId(), new Date(now - 50000)); // never uploaded
        ops.updateFileInDB(rows.get("second.pdf").getId(), new Date(now - 40000));
        ops.updateLastUploaded(rows.get("second.pdf").getId(), new Date(now - 30000), "a"); // uploaded since
        ops.updateLastUploaded(rows.get("viewed.pdf").getId(), new Date(now - 30000), "b");
        ops.updateFileInDB(rows.get("viewed.pdf").getId(), new Date(now - 20000)); // viewed since
        // big.pdf, viewed -60 s and over 1 MB, is left out while it is not the most recent row.
        ops.updateFileInDB(rows.get("big.pdf").getId(), new Date(now - 60000)); // over 1 MB

        // viewed.pdf is also the most recent one: listed once
        assertEquals(Arrays.asList("viewed.pdf", "first.pdf"), names(ops.getLocalFilesNeedsBackup(app, 1)));
        // the most recent one joins even over the limit
        ops.updateFileInDB(rows.get("big.pdf").getId(), new Date(now));
        // Viewed now, big.pdf is the most recent row and is added despite its size.
        assertEquals(Arrays.asList("viewed.pdf", "first.pdf", "big.pdf"), names(ops.getLocalFilesNeedsBackup(app, 1)));
        ops.close();
    }

    /**
     * Writes "%PDF-1.4 " plus the name, padded with zero bytes to size if size is larger, and
     * dates the file ageSeconds back, e.g. 20 gives 20000 ms; 1000L keeps the product in long
     * arithmetic.
     */
    private File pdf(String name, int size, int ageSeconds) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        byte[] head = ("%PDF-1.4 " + name).getBytes();
        Files.write(file.toPath(), Arrays.copyOf(head, Math.max(size, head.length)));
        file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000L);
        return file;
    }

    @Test
    public void dailyAlarmStartsABackupRun() throws Exception {
        enableAndSignIn();
        // Once the service is created, the next scheduled alarm's saved intent is taken and
        // delivered to it as the alarm would.
        ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent daily = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        service.withIntent(daily).startCommand(0, 1);
        // 100 ms of main looper time lets the run start its first upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        runToEnd(service);
        // 3 = folder plus both PDFs, the same result as a run started by hand.
        assertEquals(3, drive.getFiles().size());
    }

    private void enableAndSignIn() {
        // The same value the backup dialog flow stores.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("enable_cloud_backup", 1).commit();
        // Called only for their effect on GoogleSignIn's signed-in account; the results are
        // ignored.
        GoogleSignIn.getLastSignedInAccount(app);
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, EMAIL));
    }

    /** Starts a run as the app does; its first upload is then under way. */
    private ServiceController<BackupService> startRun() {
        return startRun(new Intent(app, BackupService.class).putExtra(BackupService.BACKUP_NOW, true));
    }

    private ServiceController<BackupService> startRun(Intent intent) {
        // Start id 1; tap later uses 2 and the duplicate request 3.
        ServiceController<BackupService> run = Robolectric.buildService(BackupService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return run;
    }

    private Intent waitForBackupStart() throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedService consumes the intent, so each call sees the next started
                // service.
                Intent next = shadowOf(app).getNextStartedService();
                boolean backup = next != null && next.getComponent().getClassName().equals(BackupService.class.getName());
                return backup ? next : null;
            }
        });
    }

    /**
     * Waits until the service stops itself, then destroys it so the next run starts from a new
     * instance.
     */
    private void runToEnd(final ServiceController<BackupService> run) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(run.get()).isStoppedBySelf();
            }
        });
        run.destroy();
    }

    private void waitForUpload(final String name) throws Exception {
        waitFor(new Callable<String>() {
            @Override
            public String call() {
                // Stays null, so waitFor keeps going, until the upload id of that row is saved.
                return rows().get(name).getUploadId();
            }
        });
    }

    /** Taps a button of the backup notification: its broadcast goes through the receiver to the service. */
    private void tap(ServiceController<BackupService> run, int action) {
        // The saved intent of the action's PendingIntent, as the system would send on a tap.
        Intent broadcast = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        new BackupBroadcastReceiver().onReceive(app, broadcast);
        // The receiver starts the service; that intent is handed to the service with start id 2.
        run.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    private Notification notification() {
        // The backup notification is the one posted with id 2.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private Map<String, RecentFile> rows() {
        LocalFilesOperations ops = new LocalFilesOperations(app);
        ops.open();
        Map<String, RecentFile> rows = new HashMap<>();
        // Rows keyed by file name; a second row with the same name would replace the first.
        for (RecentFile row : ops.getLocalFiles(app, true)) {
            rows.put(row.getName(), row);
        }
        ops.close();
        return rows;
    }

    private static List<String> names(List<RecentFile> files) {
        List<String> names = new ArrayList<>();
        for (RecentFile file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /** Runs the main looper until probe answers (not null, not false), while the upload thread works. */
    private static <T> T waitFor(Callable<T> probe) throws Exception {
        // 15 s deadline, checked after each probe.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.call();
            // A Boolean false keeps waiting just like null; any other value ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Pauses 20 ms between probes so the upload thread can move on.
            Thread.sleep(20);
        }
    }
}
