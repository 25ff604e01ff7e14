/*
 * Shows the PDF reader's home screen: a list of recently opened files, a button that picks a PDF
 * through the system content picker, a button that opens the VPN splash screen, an options menu
 * and a banner ad. The recent-file store is opened in onCreate and closed in onDestroy. onResume
 * re-reads the store on every resume, and on the first resume it also prunes entries whose files
 * no longer exist. Picking runs from pickFile, through the storage permission request if needed,
 * to launchPicker, onActivityResult and openPDFView. Per-file actions come through
 * showSelectedItemMenu, and paid flags in default shared preferences hide ads and premium entries.
 */
package com.garvatro.android.pdfreader;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.garvatro.android.pdfreader.activity.PDFViewActivity;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.adapter.PdfDocumentAdapter;
import com.garvatro.android.pdfreader.adapter.RecentFilesAdapter;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.smartvpn.activity.SplashActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Created lazily on the first onResume; its null check there also gates the one-time pruning
     * of missing files.
     */
    private RecentFilesAdapter mRecentFilesAdapter;
    /**
     * Holds the options menu once it is inflated; the hide helpers check it for null because they
     * can run before any menu exists.
     */
    private Menu mMenu;
    /**
     * Replaced by a newly built bottom sheet on every showSelectedItemMenu call.
     */
    private Dialog mActionMenuDialog;

    /**
     * Opened in onCreate and closed in onDestroy, so every read and delete below must happen
     * between those two calls.
     */
    private RecentFilesOperations recentFilesOperations;
    private SharedPreferences sharedPreferences;

    /**
     * Looked up in onCreate and again in initAds; closeAd hides both the banner and its close
     * button.
     */
    private AdView mAdView;
    private ImageView closeAdButton;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppStatisticService.sendUserEvent(this, StatEvents.START_MAIN_ACTIVITY);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setUserId(Utils.getUserId(this));
        mAdView = findViewById(R.id.ad_view);
        closeAdButton = findViewById(R.id.close_ad);
        // These default preferences are shared with OOBEActivity and ProUtil, which read and write
        // the same flag keys.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        findViewById(R.id.pickFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickFile();
            }
        });
        findViewById(R.id.start_vpn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppStatisticService.sendUserEvent(MainActivity.this, StatEvents.START_VPN_BUTTON);
                startVPN(null);
            }
        });

        recentFilesOperations = new RecentFilesOperations(this);
        recentFilesOperations.open();

        // The flag defaults to true, so a missing key counts as a first launch; it is written
        // false at once, and OOBEActivity writes the same key.
        if (sharedPreferences.getBoolean("user_open_app_first_time", true)) {
            firebaseAnalytics.setUserProperty("sdk_shown_first_time", "SDK_SHOWN_FIRST_TIME");
            sharedPreferences.edit().putBoolean("user_open_app_first_time", false).apply();
        }
        // Runs last, after the ad views have been looked up.
        initAds();
    }


    /**
     * With null it just opens SplashActivity; with a file it turns the file's path into a
     * FileProvider content URI and passes it as "file_share_after_vpn".
     */
    private void startVPN(final RecentFile selectedOpenedFile) {
        Intent i = new Intent(MainActivity.this, SplashActivity.class);
        try {
            if (selectedOpenedFile != null) {
                // Only the path part of the stored URI is used, so this resolves to a real file
                // only when that path is a filesystem path.
                final Uri fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), new File(selectedOpenedFile.getUri().getPath()));
                i.putExtra("file_share_after_vpn",fileUri);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            // If the URI cannot be built, the failure is logged and the splash screen is not
            // started at all.
            return;
        }
        MainActivity.this.startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume so files opened from other screens show up.
        List<RecentFile> shownFiles = recentFilesOperations.getRecentFiles();

        // Pruning runs only when the adapter is still null, that is, on the first resume of this
        // instance; later resumes show whatever the store returns.
        if(mRecentFilesAdapter == null) {
            mRecentFilesAdapter = new RecentFilesAdapter(this);
            ListView recent_list = findViewById(R.id.recent_list);
            if (recent_list != null) {
                // Each entry whose file is gone is deleted from the store, and the list is
                // reloaded afterwards so those entries are not shown.
                for(RecentFile rf : shownFiles) {
                    File recentFile = new File(rf.getUri().getPath());
                    if(!recentFile.exists()) {
                        recentFilesOperations.deleteRecentFile(rf);
                    }
                }
                shownFiles = recentFilesOperations.getRecentFiles();
            }
            recent_list.setAdapter(mRecentFilesAdapter);
        }
        // The empty-state view and the list container are toggled against each other, after any
        // pruning above.
        boolean hasFiles = shownFiles.size() > 0;
        findViewById(R.id.no_recent_files).setVisibility(hasFiles ? View.GONE : View.VISIBLE);
        findViewById(R.id.recent_files_container).setVisibility(hasFiles ? View.VISIBLE : View.GONE);
        // The adapter gets the same list that decided which of the two views is visible.
        mRecentFilesAdapter.updateList(shownFiles);
        try {
            // Checked on every resume, so a purchase recorded while another screen was open hides
            // the ad on return.
            if (sharedPreferences.getBoolean("user_payed_for_remove_ads", false)) {
                closeAd();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        recentFilesOperations.close();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated only on the first call; later calls reuse mMenu and only re-apply
        // the hiding rules.
        if(mMenu == null) {
            mMenu = menu;
            MenuInflater inflater = getMenuInflater();
            menu.clear();
            inflater.inflate(R.menu.main_options, menu);
        }
        // These helpers only ever turn items off, never back on.
        hideRateUsIfNeeded();
        hideGoPremiumIfNeeded();
        hideGoPremium();
        return true;
    }


    private void hideRateUsIfNeeded() {
        if (mMenu != null && Utils.shouldHideRateUs(this)) {
            mMenu.findItem(R.id.rate_us).setVisible(false);
        }
    }

    private void hideGoPremiumIfNeeded() {
        try {
            // A missing subscription key reads as false, which leaves the premium item visible.
            if (mMenu != null && sharedPreferences.getBoolean("user_payed_for_subscription", false)) {
                mMenu.findItem(R.id.go_premium).setVisible(false);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    private void hideGoPremium() {
        try {
            if (mMenu != null && sharedPreferences.getBoolean("user_payed_for_subscription", false)) {
                mMenu.findItem(R.id.go_premium).setVisible(false);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not listed here, so
        // super.onOptionsItemSelected is never called.
        switch (item.getItemId()) {
            case R.id.settings:
                AppStatisticService.sendUserEvent(this, StatEvents.TOOLBAR_SETTINGS);
                Intent i = new Intent(MainActivity.this, ActivitySetting.class);
                startActivity(i);
                break;
            case R.id.rate_us:
                AppStatisticService.sendUserEvent(this, StatEvents.TOOLBAR_RATE_US);
                Utils.rateAction(this);
                // Re-checked right after rating so the item disappears at once if Utils now says
                // it should.
                hideRateUsIfNeeded();
                break;
            case R.id.go_premium:
                BillingManager.getInstance(this).startPurchaseFlow(false);
                AppStatisticService.sendUserEvent(this, StatEvents.MENU_GO_PREMIUM);
                // Takes effect only if the subscription flag is already true when this line runs.
                hideGoPremium();
                break;
        }
        return true;
    }


    /**
     * File picker pickFile method.
     */
    private void pickFile() {
        // requestPermissions answers asynchronously in onRequestPermissionsResult with the same
        // 42042 code, where the picker is launched if the permission was granted.
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // Permission was not granted
            ActivityCompat.requestPermissions(this, new String[]{READ_EXTERNAL_STORAGE}, 42042); // request code of the storage permission request
        } else { // Permission already granted
            launchPicker();
        }
    }

    /**
     * Called with the result of the storage permission request.
     *
     * @param requestCode  42042 for the storage permission request
     * @param permissions  The permissions to be granted (READ_EXTERNAL_STORAGE)
     * @param grantResults The permission results list. 0 is granted, -1 otherwise.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied or cancelled request does nothing and shows no message.
        switch (requestCode) {
            case 42042: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission is granted. Continue the action or workflow
                    // in question.
                    launchPicker();
                }
            }
            default:
                break;
        }
    }


    /**
     * Launches a picker with the ACTION_GET_CONTENT intent.
     */
    void launchPicker() {
        // ACTION_GET_CONTENT with the PDF MIME type lets any app that can supply PDF content
        // answer; its result comes back to onActivityResult.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        try {
            // The request code 42 must match the check in onActivityResult, or the picked file is
            // ignored.
            startActivityForResult(intent, 42);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this,R.string.toast_pick_file_error, Toast.LENGTH_SHORT).show();
          Crashlytics.logException(e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, whose result code is not RESULT_OK, is ignored; otherwise the returned
        // URI goes straight to the viewer.
        if (requestCode == 42 && resultCode == RESULT_OK) openPDFView(data.getData());
    }

    /**
     * Passes the picked URI under "external_document_request_uri" and sets "from_main_activity" to
     * 1.
     */
    public void openPDFView(Uri uri) {
        Intent intentViewIntent = new Intent(MainActivity.this, PDFViewActivity.class);
        intentViewIntent.putExtra("external_document_request_uri", uri);
        intentViewIntent.putExtra("from_main_activity", 1);
        MainActivity.this.startActivity(intentViewIntent);
    }

    /**
     * Same launch as the URI overload, but it passes a numeric id under "document_request_id"
     * instead of a URI.
     */
    public void openPDFView(int documentRequestId) {

        Intent intentViewIntent = new Intent(MainActivity.this, PDFViewActivity.class);
        intentViewIntent.putExtra("document_request_id", documentRequestId);
        intentViewIntent.putExtra("from_main_activity", 1);
        MainActivity.this.startActivity(intentViewIntent);

    } // openPDFView(int)

    /**
     * Tapping the close button starts the purchase flow rather than only hiding the ad.
     */
    private void initAds() {
        try {
            mAdView = findViewById(R.id.ad_view);
            closeAdButton = findViewById(R.id.close_ad);
            if(closeAdButton != null) {
                closeAdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BillingManager.getInstance(MainActivity.this).startPurchaseFlow(false);
                    }
                });
            }
            // When Utils.hideAd(this, true) returns true the banner is loaded; otherwise the
            // banner and its close button are both hidden.
            if (Utils.hideAd(this, true)) {
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // If the ad fails to load, only the close button is hidden; the banner
                        // view keeps its visibility.
                        closeAdButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdLeftApplication() {
                    }

                    @Override
                    public void onAdClosed() {
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().addTestDevice("9DA118999EA94AD37D5215FED660002F").build();
                mAdView.loadAd(adRequest);
            } else {
                if (closeAdButton != null) closeAdButton.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
            }
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }
    }

    /**
     * Hides and empties the banner; its null checks let it run before initAds has found the views.
     */
    public void closeAd() {
        try {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
                mAdView.removeAllViews();
            }
            if (closeAdButton != null) closeAdButton.setVisibility(View.GONE);
        }catch (Exception ex){
            Crashlytics.logException(ex);
        }
    }

    /**
     * Hides the ads after a purchase is reported; the options menu is not updated here.
     */
    public void userMadePurchase() {
        closeAd();
    }

    /**
     * A new sheet is built on every call, so its visible items always reflect the current file and
     * preferences.
     */
    public void showSelectedItemMenu(final RecentFile recentFile) {
        mActionMenuDialog = getBottomSheetMenu(recentFile);
        mActionMenuDialog.show();
    }

    private BottomSheetMenuDialog getBottomSheetMenu(final RecentFile recentFile) {
        BottomSheetMenuDialog bottomSheetMenuDialog = new BottomSheetMenuDialog(this, R.menu.viewer_bottom_menu);
        bottomSheetMenuDialog.getTitleTextView().setText(recentFile.getName());
        bottomSheetMenuDialog.setOnItemClickListener(new BottomSheetMenuDialog.OnItemClickListener() {
            @Override
            public void onItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.go_premium:
                        AppStatisticService.sendUserEvent(MainActivity.this, StatEvents.MENU_GO_PREMIUM);
                        BillingManager.getInstance(MainActivity.this).startPurchaseFlow(false);
                        break;
                    case R.id.share_document:
                        AppStatisticService.sendUserEvent(MainActivity.this, StatEvents.MENU_SHARE);
                        sharePDF(recentFile);
                        break;
                    case R.id.print:
                        AppStatisticService.sendUserEvent(MainActivity.this, StatEvents.MENU_PRINT);
                        printDocument(recentFile);
                        break;
                    case R.id.remove:
                        AppStatisticService.sendUserEvent(MainActivity.this, StatEvents.MENU_REMOVE_FROM_LIST);
                        removeRecentDocument(recentFile);
                        break;
                }
            }
        });
        // The menu resource is shared with other screens, so entries that do not apply to this
        // list are hidden.
        bottomSheetMenuDialog.getMenu().findItem(R.id.go_premium).setVisible(false);
        bottomSheetMenuDialog.getMenu().findItem(R.id.dark_mode).setVisible(false);
        bottomSheetMenuDialog.getMenu().findItem(R.id.rate_us).setVisible(false);
        bottomSheetMenuDialog.getMenu().findItem(R.id.document_info).setVisible(false);
        bottomSheetMenuDialog.getMenu().findItem(R.id.bookmarks).setVisible(false);
        bottomSheetMenuDialog.getMenu().findItem(R.id.narrator).setVisible(false);
        // Printing is hidden for any password state other than NO.
        if(recentFile.isPasswordProtected() != RecentFile.PASSWORD_PROTECTED.NO){
            bottomSheetMenuDialog.getMenu().findItem(R.id.print).setVisible(false);
        }
        if (sharedPreferences.getBoolean("user_payed_for_subscription", false)) {
            bottomSheetMenuDialog.getMenu().findItem(R.id.go_premium).setVisible(false);
        }
        // Called after all visibility changes so the sheet shows them.
        bottomSheetMenuDialog.refresh();
        return bottomSheetMenuDialog;
    }

    /**
     * Shares the file as a content URI through a chooser; if the URI cannot be built, the failure
     * is logged and nothing is shown to the user.
     */
    private void sharePDF(final RecentFile recentFile) {
        final Uri fileUri;
        try {
            fileUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), new File(recentFile.getUri().getPath()));
        } catch (Exception e) {
            Crashlytics.logException(e);
            return;
        }
        Intent shareIntent = ShareCompat.IntentBuilder.from(this)
                .setType("application/pdf")
                .setStream(fileUri)
                .setSubject(recentFile.getName())
                .setChooserTitle(R.string.share_title)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    /**
     * Deletes the store entry and then reloads the full list from the store into the adapter.
     */
    private void removeRecentDocument(final RecentFile recentFile) {
        recentFilesOperations.deleteRecentFile(recentFile);
        List<RecentFile> recentFiles = recentFilesOperations.getRecentFiles();
        mRecentFilesAdapter.updateList(recentFiles);
    }

    private void printDocument(RecentFile recentFile) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        try {
            // The adapter is given the file's path; the job is named "Document" and uses default
            // print attributes, and any failure is only printed.
            PdfDocumentAdapter adapter = new PdfDocumentAdapter(this, recentFile.getUri().getPath());
            printManager.print("Document", adapter, new PrintAttributes.Builder().build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
