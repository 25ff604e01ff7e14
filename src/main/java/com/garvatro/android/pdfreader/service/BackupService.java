/*
 * Backs up locally recorded files to the last signed-in Google account's drive, one file at a
 * time, under a foreground progress notification with pause, resume and stop buttons. onCreate
 * schedules a daily alarm that starts the service with BACKUP_NOW. onStartCommand either handles
 * button extras from BackupBroadcastReceiver or, when backup is enabled and no run is active,
 * posts startBackupIfNeeded, which loads the files and calls uploadFile at index 0. uploadFile
 * chains itself through each upload's success or failure callback. isRunningBackup, mIsPaused,
 * mIsUploading and currentUploadIndex let pause and resume halt that chain and restart it at the
 * right file.
 */
package com.garvatro.android.pdfreader.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvatro.android.pdfreader.HomeTabsActivity;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.db.DriveFolderOperations;
import com.garvatro.android.pdfreader.activity.db.LocalFilesOperations;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.pdfviewer.util.DriveServiceHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackupService extends Service {
    /**
     * Intent extra that asks onStartCommand to start a run. The alarm scheduled in onCreate sends
     * it.
     */
    public static String BACKUP_NOW = "_backup_now";
    private LocalFilesOperations localFilesOperations;
    private DriveFolderOperations driveFolderOperations;
    private DriveServiceHelper driveServiceHelper;
    private SharedPreferences sharedPreferences;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * One fixed ID is shared by startForeground and every notify and cancel, so each update
     * replaces the same notification.
     */
    private int notificationId = 2;
    /**
     * True from an accepted BACKUP_NOW until the run ends, is refused for lack of an account or
     * permission, or is stopped. While true, further BACKUP_NOW intents are ignored.
     */
    private boolean isRunningBackup;
    /**
     * While true, uploadFile records the index and returns without uploading, which leaves the
     * chain idle until a resume restarts it.
     */
    private boolean mIsPaused;
    /**
     * True while a file's upload is on its way; its callback then goes on with the next file.
     */
    private boolean mIsUploading;
    private List<RecentFile> localFiles;
    /**
     * Index of the file being uploaded or next to upload. It is -1 before any run.
     */
    private int currentUploadIndex = -1;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Sets the first trigger to today at 22:00:00. If that time has passed, AlarmManager fires
        // the alarm at once.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 22); // every day at 10 pm
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        Intent intent = new Intent(this, BackupService.class);
        intent.putExtra(BACKUP_NOW, true);
        // Each onCreate rebuilds the same PendingIntent (request code 0, same intent), so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The interval is 24 * 3600 * 1000 = 86,400,000 ms, one day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                24 * 3600 * 1000, pendingIntent);

        driveFolderOperations = new DriveFolderOperations(this);
        // Both database helpers stay open for the service's lifetime and are closed in onDestroy.
        driveFolderOperations.open();

        localFilesOperations = new LocalFilesOperations(this);
        localFilesOperations.open();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        isRunningBackup = false;
        mIsPaused = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            driveFolderOperations.close();
            localFilesOperations.close();

            isRunningBackup = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any value below 1, including the absent-key default of -1, means disabled. uploadFile
        // checks this again before each file, so turning it off stops a run part-way.
        Integer enabledBackup = sharedPreferences.getInt("enable_cloud_backup", -1);

        // nothing to do if backup is disabled or the service was restarted without an intent
        if (enabledBackup < 1 || null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Button extras take precedence: an intent carrying one is never treated as BACKUP_NOW.
        if (!isButtonActions(intent)) {
            boolean backupNow = intent.getBooleanExtra(BACKUP_NOW, false);
            if (backupNow) {
                // Set before posting, so BACKUP_NOW intents arriving during the 100 ms delay or
                // while the uploads continue through callbacks are ignored. It is cleared when no
                // run starts or the run ends.
                if (!isRunningBackup) {
                    isRunningBackup = true;
                    mIsPaused = false;
                    // onStartCommand runs on the main thread, so this Handler posts
                    // startBackupIfNeeded onto the main thread too.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startBackupIfNeeded();
                        }
                    }, 100);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Checks stop, pause and resume in that order and applies each extra that is set. Returns true
     * if any of them was found.
     */
    private boolean isButtonActions(Intent intent) {
        boolean retVal = false;

        boolean isStop = intent.getBooleanExtra(BackupBroadcastReceiver.ACTION_STOP, false);

        if (isStop) {
            // Marking the run paused makes an in-flight upload's callback return at uploadFile's
            // pause check instead of starting the next file.
            mIsPaused = true;

            stopForeground(true);
            stopSelf();

            isRunningBackup = false;

            retVal = true;
        }

        boolean isPause = intent.getBooleanExtra(BackupBroadcastReceiver.ACTION_PAUSE, false);
        if (isPause) {
            mIsPaused = true;
            // Swaps the Pause button for Resume and reposts the notification.
            addActionsToNotification(notificationBuilder, true);

            retVal = true;
        }

        boolean isResume = intent.getBooleanExtra(BackupBroadcastReceiver.ACTION_RESUME, false);
        if (isResume) {
            mIsPaused = false;

            addActionsToNotification(notificationBuilder, true);
            // An upload still on its way goes on with the next file from its own callback.
            if (!mIsUploading) {
                // Restarts at currentUploadIndex, the file whose upload the pause check held back,
                // so that file is not skipped.
                uploadFile(notificationBuilder, driveServiceHelper, localFiles, currentUploadIndex);
            }

            retVal = true;
        }

        return retVal;
    }

    private void startBackupIfNeeded() {
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);

        // Without a signed-in account the run ends, and the flag is cleared so a later BACKUP_NOW
        // can try again.
        if (null == googleSignInAccount) {
            isRunningBackup = false;
            return;
        }


        driveServiceHelper = new DriveServiceHelper(DriveServiceHelper.getGoogleDriveService(this, googleSignInAccount));

        if (null == driveServiceHelper) {
            return;
        }


        // Without read permission the run ends before any notification is shown.
        if (android.content.pm.PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            isRunningBackup = false;
            return;
        }

        // The preference (default 50) is passed unchanged to getLocalFilesNeedsBackup.
        int maxPerFile = sharedPreferences.getInt("cloud_backup_max_per_file", 50);

        localFiles = localFilesOperations.getLocalFilesNeedsBackup(this, maxPerFile);
        // Puts the service in the foreground with a progress bar at 0 of the list size before the
        // first upload.
        notificationBuilder = startProgressNotification(localFiles);

        // An empty list goes straight to uploadFile's end branch, which cancels the notification
        // and stops the service.
        uploadFile(notificationBuilder, driveServiceHelper, localFiles, 0);
    }

    // Uploads the file at the given index, then continues with the next one
    private void uploadFile(final NotificationCompat.Builder notificationBuilder, final DriveServiceHelper driveServiceHelper, final List<RecentFile> localFiles, final int index) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // End of the list. With 3 files, the callback for index 2 calls this with 3, which clears
        // the notification, stops the service and frees isRunningBackup.
        if (index >= localFiles.size()) {
            manager.cancel(notificationId);
            stopSelf();
            isRunningBackup = false;

            return;
        }

        // Recorded before the pause check so that resume knows which file to restart from.
        currentUploadIndex = index;

        if (mIsPaused) {
            return;
        }

        Integer enabledBackup = sharedPreferences.getInt("enable_cloud_backup", -1);
        if (enabledBackup < 1) {
            manager.cancel(notificationId);
            stopSelf();
            isRunningBackup = false;

            return;
        }

        // Used as the 1-based position for display: index 0 of 3 files shows position 1 and
        // progress 1 of 3.
        final int nextIndex = index + 1;

        notificationBuilder.setContentText(getString(R.string.backingup_files, nextIndex, localFiles.size(), localFiles.get(index).getName()));
        notificationBuilder.setProgress(localFiles.size(), nextIndex, false);

        manager.notify(notificationId, notificationBuilder.build());

        final RecentFile fileToUpload = localFiles.get(index);

        // Set before the request starts, so a resume that arrives mid-upload leaves the next step
        // to this callback rather than starting a second, parallel chain.
        mIsUploading = true;
        driveServiceHelper.uploadFilePdf(getString(R.string.app_name), fileToUpload.getUri().toString(), fileToUpload.getName(), fileToUpload.getUploadId(), driveFolderOperations)
                .addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String apiId) {
                        mIsUploading = false;

                        // The callback opens its own database helper and closes it after writing
                        // the upload time and the returned ID for this file.
                        LocalFilesOperations operations = new LocalFilesOperations(getApplicationContext());
                        operations.open();
                        operations.updateLastUploaded(fileToUpload.getId(), new Date(), apiId);
                        operations.close();

                        uploadFile(notificationBuilder, driveServiceHelper, localFiles, nextIndex);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed file is skipped without updating its record, and the chain goes
                        // on with the next index.
                        mIsUploading = false;
                        uploadFile(notificationBuilder, driveServiceHelper, localFiles, nextIndex);
                    }
                });
    }

    private NotificationCompat.Builder startProgressNotification(List<RecentFile> localFiles) {
        Intent intent = new Intent(this, HomeTabsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens HomeTabsActivity, clearing activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channelName = getString(R.string.app_name);
        String channelId = "backup_channel";
        createNotificationChannel(channelName, channelId);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        builder.setContentTitle(getString(R.string.cloud_backup))
                .setContentText(getString(R.string.loading_text))
                .setSmallIcon(R.drawable.ic_cloud_upload_outline_black_24dp);

        // False here because startForeground posts the notification just below.
        addActionsToNotification(builder, false);

        builder.setProgress(localFiles.size(), 0, false);

        Notification notification = builder.build();

        startForeground(notificationId, notification);

        return builder;
    }

    private void addActionsToNotification(NotificationCompat.Builder builder, boolean updateNotification) {
        PendingIntent pendingPauseIntent;
        PendingIntent pendingResumeIntent;
        PendingIntent pendingStopIntent;


        Intent pauseIntent = new Intent(this, BackupBroadcastReceiver.class);
        pauseIntent.setAction(BackupBroadcastReceiver.ACTION_PAUSE);
        // The three PendingIntents share request code 0 but carry different actions, so each stays
        // a distinct PendingIntent.
        pendingPauseIntent = PendingIntent.getBroadcast(this, 0, pauseIntent, 0);

        Intent resumeIntent = new Intent(this, BackupBroadcastReceiver.class);
        resumeIntent.setAction(BackupBroadcastReceiver.ACTION_RESUME);
        pendingResumeIntent = PendingIntent.getBroadcast(this, 0, resumeIntent, 0);

        Intent stopIntent = new Intent(this, BackupBroadcastReceiver.class);
        stopIntent.setAction(BackupBroadcastReceiver.ACTION_STOP);
        pendingStopIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);

        // mActions is the builder's public action list. Clearing it replaces the buttons instead
        // of appending a new set on every toggle.
        builder.mActions.clear();

        // Shows Resume while paused and Pause otherwise. Stop is always added.
        if (mIsPaused) {
            builder.addAction(R.drawable.ic_play_white_24dp, getString(R.string.resume), pendingResumeIntent);
        } else {
            builder.addAction(R.drawable.ic_pause_white_24dp, getString(R.string.pause), pendingPauseIntent);
        }

        builder.addAction(R.drawable.ic_stop_white_24dp, getString(R.string.stop), pendingStopIntent);

        if (updateNotification) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This posts the notificationBuilder field. In every call that passes true, the
            // builder argument is that same field.
            manager.notify(notificationId, notificationBuilder.build());
        }
    }

    private void createNotificationChannel(String channelName, String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription("");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
