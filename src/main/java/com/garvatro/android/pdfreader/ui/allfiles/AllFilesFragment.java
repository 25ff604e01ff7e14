/*
 * Lists the PDF files known to the local file store, lets the user filter, open, share, print or
 * delete them, and backs files up to Google Drive; it also shows a VPN country picker and opens a
 * proxy browser. Each resume checks storage permissions and then runs loadFiles, which fills the
 * adapter in a main-thread pass and refreshes it from a background pass through the shared
 * localFilesList field. A long-press menu built by getBottomSheetMenu sends share, print and
 * delete actions to their helpers. Backup runs from a confirmation dialog through getDriveCreds,
 * an optional sign-in round trip via onActivityResult, and startBackupService, which finds or
 * creates the Drive folder before starting BackupService. ServerManager calls back into
 * onPremiumVPNServerListUpdated, and both that callback and the country dialog update the country
 * views through showServerIcon.
 */
package com.garvatro.android.pdfreader.ui.allfiles;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;
import com.garvatro.android.pdfreader.HomeFragment;
import com.garvatro.android.pdfreader.HomeTabsActivity;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.ServerManager;
import com.garvatro.android.pdfreader.activity.PDFViewActivity;
import com.garvatro.android.pdfreader.activity.db.DriveFolderOperations;
import com.garvatro.android.pdfreader.activity.db.LocalFilesOperations;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.activity.utils.CountrySelectionDialog;
import com.garvatro.android.pdfreader.adapter.PdfDocumentAdapter;
import com.garvatro.android.pdfreader.adapter.RecentFilesAdapter;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.android.pdfreader.pdfviewer.util.DriveServiceHelper;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.android.pdfreader.service.BackupService;
import com.garvatro.android.pdfreader.ui.reader.ReaderViewModel;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.model.Server;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Registered with ServerManager in onCreateView as the listener for premium server list updates,
 * and implements the HomeFragment hooks for opening a file by id and showing an item menu.
 */
public class AllFilesFragment extends HomeFragment implements PremiumVPNServerListListener {
    /**
     * Opened in onCreateView before any list load or id lookup; loadFiles and openPDFView(int)
     * both read through it.
     */
    private LocalFilesOperations localFilesOperations;

    /**
     * Created lazily by the first main-thread loadFiles pass and kept for the fragment's life; the
     * search watcher does nothing while it is still null.
     */
    private RecentFilesAdapter mAllFilesAdapter;

    private View root;
    private ReaderViewModel readerViewModel;
    private LinearLayout countrySelectContainer;
    private TextView countrySelectName;
    private ImageView countrySelect;
    private Dialog mActionMenuDialog;
    private SharedPreferences sharedPreferences;
    /**
     * Created in onCreateView and closed in onDestroyView; it supplies the country list for the
     * selection dialog.
     */
    private DBHelper dbHelper;

    /**
     * Built only when a sign-in is actually requested, so it stays null for users who are already
     * signed in.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private DriveServiceHelper mDriveServiceHelper;
    /**
     * Written by both loadFiles passes inside the synchronized block and read on the main thread
     * by the background task's onPostExecute.
     */
    private List<RecentFile> localFilesList;
    private TextView tvDocuments;
    /**
     * Request codes that let onActivityResult tell the sign-in result apart from the Drive
     * authorisation result that startBackupService can trigger.
     */
    private static final int REQUEST_CODE_SIGN_IN  = 100;
    private static final int MY_ACTIVITYS_AUTH_REQUEST_CODE  = 200;

    /**
     * Views, preferences and database helpers are all set up before ServerManager.init(this),
     * because the listener callback uses countrySelectContainer and the other country views once
     * it fires.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        AppStatisticService.sendUserEvent(getContext(), StatEvents.START_MAIN_ACTIVITY);
        readerViewModel =
                ViewModelProviders.of(this).get(ReaderViewModel.class);
        root = inflater.inflate(R.layout.fragment_all_files, container, false);

        sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        dbHelper = new DBHelper(getContext());

        countrySelectContainer = root.findViewById(R.id.country);
        countrySelectName = root.findViewById(R.id.country_name);
        countrySelect = root.findViewById(R.id.country_select);

        countrySelectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectCountryDialog();
            }
        });

        localFilesOperations = new LocalFilesOperations(getContext());
        // open() must come before loadFiles or openPDFView(int) read from this store; onResume
        // triggers the first load only after this view exists.
        localFilesOperations.open();
        tvDocuments = root.findViewById(R.id.recent_files_title);
        initSearch(root);

        root.findViewById(R.id.proxy_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The proxy browser needs a selected server, so a tap does nothing until one has
                // been chosen in the country dialog or by the server-list callback.
                if(ServerManager.getInstance(getActivity()).getCurrentServer() == null){
                    return;
                }
                Intent i = new Intent(getContext(), ProxyBrowserActivity.class);
                i.putExtra("server_selection", ServerManager.getInstance(getActivity()).getCurrentServer());
                startActivity(i);
            }
        });

        root.findViewById(R.id.cloud_backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserBackupDialog();
            }
        });

        ServerManager.getInstance(getActivity()).init(this);
        return root;
    }


    /**
     * The positive button starts the Drive credential check, and the negative button only closes
     * the dialog.
     */
    private void showUserBackupDialog() {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.cloud_backup))
                .setMessage(getContext().getString(R.string.cloud_backup_confirm))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getDriveCreds();
                    }})
                .setNegativeButton(android.R.string.no, null).create();
        dialog.show();

        // AlertDialog creates its buttons only once it is shown, so the buttons are coloured after
        // show(); before that, getButton would return null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Each text change trims the query, filters the adapter and rewrites the title count; for
     * example, typing "pdf " filters on "pdf". The trailing icon switches to a close glyph while
     * the query is non-empty.
     */
    private void initSearch(View view) {
        final EditText etFind = view.findViewById(R.id.find_et);
        final ImageView etFindIcon = view.findViewById(R.id.find_et_icon);
        etFind.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                etFindIcon.setImageDrawable(getContext().getResources().getDrawable(text.length()>0?R.drawable.ic_close_white_24dp:R.drawable.ic_magnify_white_24dp));
                if(mAllFilesAdapter != null) {
                    mAllFilesAdapter.filterItems(text);
                    tvDocuments.setText(getContext().getString(R.string.documents, mAllFilesAdapter.getCount()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etFindIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty query, which restores the
                // magnifier icon and resets the filter.
                etFind.setText("");
            }
        });
    }

    /**
     * Loading goes ahead only when both read and write storage are granted. Otherwise a request
     * with code 42042 is made, and onRequestPermissionsResult continues from there. This runs on
     * every resume and again after a delete.
     */
    private void checkPermissionAndLoadFiles(){
        int hasReadPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int hasWritePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasReadPermission == PackageManager.PERMISSION_GRANTED &&
                hasWritePermission == PackageManager.PERMISSION_GRANTED ) {
            loadFiles(true);
            return;
        }
        requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 42042);
    }

    /**
     * Only code 42042 is handled. Every entry in grantResults must be granted before files are
     * loaded; for example, {GRANTED, DENIED} fails. An empty array, as from an interrupted
     * request, or any denial sends the host activity to the reader tab.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case 42042: {
                boolean permmisionGranted = true;
                if(grantResults.length > 0) {
                    for (int ii : grantResults) {
                        if (ii != (PackageManager.PERMISSION_GRANTED)) {
                            permmisionGranted = false;
                        }
                    }
                    if(permmisionGranted) {
                        loadFiles(true);
                        return;
                    }
                }

                // The cast assumes the host activity is a HomeTabsActivity; this line is reached
                // only when loading did not start.
                if(!permmisionGranted || grantResults.length == 0) {
                    ((HomeTabsActivity) getActivity()).onFragmentSelected(R.id.navigation_reader);
                }
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The DB helper is released with the view because the next onCreateView creates a new one.
        dbHelper.close();
    }

    /**
     * PDFViewActivity receives the document under the key "external_document_request_uri".
     */
    public void openPDFView(Uri uri){
        Intent i = new Intent(getContext(), PDFViewActivity.class);
        i.putExtra("external_document_request_uri", uri);
        startActivity(i);
    }

    /**
     * Resolves a stored record by its database id. Any failure, including a missing record or one
     * without a URI, shows the pick-file error toast instead of opening.
     */
    @Override
    public void openPDFView(int id){
        try{
            RecentFile recentFile = localFilesOperations.getFileFromDB(id);
            openPDFView(recentFile.getUri());
        }catch (Exception e){Toast.makeText(getContext(), getContext().getString(R.string.toast_pick_file_error), Toast.LENGTH_LONG).show();}
    }

    /**
     * The file's path is turned into a content URI from this app's FileProvider so the VPN screen
     * can share it after connecting. If that conversion fails, the error is logged and the
     * activity is not started. A null file starts the screen with no extra.
     */
    private void startVPN(RecentFile recentFile) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        if (recentFile  != null) {
            try {
                intent.putExtra("file_share_after_vpn", FileProvider.getUriForFile(
                        getContext(),
                        getString(R.string.file_provider_authority),
                        new File(recentFile.getUri().getPath())));
            }catch (Exception e){ Crashlytics.logException(e); return;}
        }

        startActivity(intent);
    }

    /**
     * Reloading on every resume picks up files added or removed while the fragment was in the
     * background.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkPermissionAndLoadFiles();
    }

    /**
     * Loads the file list in two passes. With showUi true it runs on the main thread, updates the
     * views and then starts a background task that calls this method again with showUi false. The
     * second pass only refreshes localFilesList, which onPostExecute then pushes into the adapter,
     * showing the list or the empty-state text for what the scan found. Each pass reads and sorts
     * its own list and only then stores it in the shared field.
     */
    private void loadFiles(boolean showUi){
        List<RecentFile> files = localFilesOperations.getLocalFiles(getContext(), showUi);
        // Taken from this pass's first read and used for the container visibility and for deciding
        // whether the blocking progress dialog appears.
        final boolean hasFiles = files.size() > 0;

        if(showUi){
            root.findViewById(R.id.no_recent_files).setVisibility(hasFiles? View.GONE : View.VISIBLE);
            root.findViewById(R.id.recent_files_container).setVisibility(hasFiles? View.VISIBLE : View.GONE);
        }

        // The adapter is created only once, and only on the main-thread pass, so the background
        // pass never touches views.
        if (mAllFilesAdapter == null && showUi) {
            mAllFilesAdapter = new RecentFilesAdapter(this);

            ListView lvRecentList = root.findViewById(R.id.recent_list);
            if (lvRecentList != null) {
                // Records whose file is gone from disk are deleted from the store, and the list is
                // then read again so that the sort and the adapter see only existing files.
                for(RecentFile rf: files){
                    if(!new File(rf.getUri().getPath()).exists()){
                        localFilesOperations.removeLocalFileFromDB(rf);
                    }
                }
                files = localFilesOperations.getLocalFiles(getContext(), showUi);
            }

            lvRecentList.setAdapter(mAllFilesAdapter);
        }

        // The main-thread pass and the background pass both reach this block; each stores its list
        // once sorted, so the adapter never gets a list that the other pass is still sorting. An
        // exception during the sort is caught and printed, and the list keeps its previous order.
        synchronized (this) {
            try {
                Collections.sort(files, new Comparator<RecentFile>() {
                    @Override
                    public int compare(RecentFile left, RecentFile right) {
                        // Sorts in descending order of last viewed. For example, if left was
                        // viewed at 5 and right at 9, comparing 9 with 5 is positive, so right
                        // comes first and the newest file leads the list.
                        return right.getLastViewed().compareTo(left.getLastViewed());
                    }
                });
            }catch (Exception e){e.printStackTrace();}
            localFilesList = files;
        }

        if(showUi) {
            mAllFilesAdapter.updateList(files);
            tvDocuments.setText(getContext().getString(R.string.documents, mAllFilesAdapter.getCount()));
            // The dialog is created on every UI pass but shown only when the first read found no
            // files. onPostExecute dismisses it, so the spinner blocks the screen only while an
            // empty list is being rescanned.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.MyAlertDialogStyle);
            if(!hasFiles) {
                progressDialog.setMessage(getContext().getString(R.string.loading_text));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // Runs the scan again with showUi false, which skips all view updates and
                    // starts no further task, so the recursion stops after one level.
                    loadFiles(false);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Any exception while updating the views after the scan is printed and
                    // ignored, leaving the first pass's results on screen.
                    try {
                        super.onPostExecute(result);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        // Reads the shared field rather than a local list, because the background
                        // pass left its sorted result only there.
                        mAllFilesAdapter.updateList(localFilesList);
                        tvDocuments.setText(getContext().getString(R.string.documents, mAllFilesAdapter.getCount()));
                        boolean found = localFilesList.size() > 0;
                        root.findViewById(R.id.no_recent_files).setVisibility(found ? View.GONE : View.VISIBLE);
                        root.findViewById(R.id.recent_files_container).setVisibility(found ? View.VISIBLE : View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void showSelectedItemMenu(final RecentFile recentFile) {
        mActionMenuDialog = getBottomSheetMenu(recentFile);
        mActionMenuDialog.show();
    }

    /**
     * Starts from the viewer's menu resource and hides the viewer-only entries, leaving share,
     * print and a remove entry retitled as delete. Print is also hidden for any file whose
     * protection state is anything other than NO. refresh() runs last so the dialog picks up all
     * visibility and title changes.
     */
    private BottomSheetMenuDialog getBottomSheetMenu(final RecentFile recentFile){
        BottomSheetMenuDialog bottomSheetDialog = new BottomSheetMenuDialog(getContext(), R.menu.viewer_bottom_menu);
        bottomSheetDialog.getTitleTextView().setText(recentFile.getName());
        bottomSheetDialog.setOnItemClickListener(new BottomSheetMenuDialog.OnItemClickListener(){
            @Override
            public void onItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.go_premium:{
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_GO_PREMIUM);
                        BillingManager.getInstance(getActivity()).startPurchaseFlow(false);
                        break;
                    }
                    case R.id.share_document:{
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_SHARE);
                        sharePDF(recentFile);
                        break;
                    }case R.id.print:{
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_PRINT);
                        printDocument(recentFile);
                        break;
                    }
                    case R.id.remove:{
                        showDeleteDialog(recentFile);
                        break;
                    }
                }
            }
        });
        bottomSheetDialog.getMenu().findItem(R.id.go_premium).setVisible(false);

        bottomSheetDialog.getMenu().findItem(R.id.dark_mode).setVisible(false);
        bottomSheetDialog.getMenu().findItem(R.id.rate_us).setVisible(false);
        bottomSheetDialog.getMenu().findItem(R.id.document_info).setVisible(false);
        bottomSheetDialog.getMenu().findItem(R.id.bookmarks).setVisible(false);
        bottomSheetDialog.getMenu().findItem(R.id.narrator).setVisible(false);

        bottomSheetDialog.getMenu().findItem(R.id.remove).setVisible(true);
        bottomSheetDialog.getMenu().findItem(R.id.remove).setTitle(R.string.delete);

        // Compares against NO rather than a yes value, so any state other than NO, including an
        // undetermined one, hides printing.
        if(recentFile.isPasswordProtected() != RecentFile.PASSWORD_PROTECTED.NO){
            bottomSheetDialog.getMenu().findItem(R.id.print).setVisible(false);
        }

        if(sharedPreferences
                .getBoolean(
                        "user_payed_for_subscription", false)){
            bottomSheetDialog.getMenu().findItem(R.id.go_premium).setVisible(false);
        }
        bottomSheetDialog.refresh();
        return bottomSheetDialog;
    }

    /**
     * On confirmation, the file is deleted from disk first, then its recent-files entry is
     * removed, and finally the list is reloaded, so the refreshed list reflects both removals.
     */
    private void showDeleteDialog(final RecentFile recentFile) {
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getContext().getString(R.string.delete))
                    .setMessage(getContext().getString(R.string.delete_are_you_sure, recentFile.getName()))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            removeFileFromDisk(recentFile);
                            removeFileFromRecent(recentFile);
                            checkPermissionAndLoadFiles();
                        }})
                    .setNegativeButton(android.R.string.no, null).create();

        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Uses its own short-lived RecentFilesOperations, opened and closed here. The recent entry is
     * matched by the URI string, and a file never opened as recent is skipped.
     */
    private void removeFileFromRecent(RecentFile recentFile){
        RecentFilesOperations recentFilesOperations = new RecentFilesOperations(getContext());

        recentFilesOperations.open();
        RecentFile recentFileDest = recentFilesOperations.getFileFromDB(recentFile.getUri().toString());
        if (recentFileDest != null) {
            recentFilesOperations.deleteRecentFile(recentFileDest);
        }

        recentFilesOperations.close();
    }

    /**
     * Tries three deletions in turn: the plain path, then the canonical path with links resolved,
     * then Context.deleteFile by bare name, which only reaches files in the app's private storage.
     * Exceptions from the canonical lookup are swallowed, and the caller is not told whether the
     * file is gone.
     */
    private void removeFileFromDisk(RecentFile recentFile){
        File fileDest = new File(recentFile.getUri().getPath());
        fileDest.delete();
        if (fileDest.exists()) {
            try {
                fileDest.getCanonicalFile().delete();
            } catch (Exception e2){}
            if (fileDest.exists()) {
                getActivity().getApplicationContext().deleteFile(fileDest.getName());
            }
        }
    }

    /**
     * Shares a FileProvider content URI instead of the raw path, and the read-permission flag lets
     * the receiving app open it. If the URI cannot be built, the error is logged and nothing is
     * shown to the user.
     */
    private void sharePDF(RecentFile recentFile) {
        Intent shareIntent = null;
        Uri urlToPdf = null;
        try {
            urlToPdf = FileProvider.getUriForFile(
                        getContext(),
                        getString(R.string.file_provider_authority),
                        new File(recentFile.getUri().getPath()));
        }    catch (Exception e) {
            Crashlytics.logException(e); return;
        }
        shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("application/pdf")
                .setStream(urlToPdf)
                .setSubject(recentFile.getName())
                .setChooserTitle(R.string.share_title)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(shareIntent);
    }

    /**
     * PdfDocumentAdapter reads the file from its path and the job runs with default print
     * attributes. Any failure while setting up the job is printed and no job is started.
     */
    private void printDocument(RecentFile recentFile) {
        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);

        try {
            PrintDocumentAdapter printAdapter =
                    new PdfDocumentAdapter(getContext(), recentFile.getUri().getPath());

            printManager.print("Document", printAdapter, new PrintAttributes.Builder().build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The sign-in flow starts only when no account has signed in before; its success goes on in
     * handleSignInResult. An existing sign-in starts the backup right away.
     */
    private void getDriveCreds(){
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
        if (signInAccount == null) {
            requestUserSignIn();
        } else {
            startBackupService();
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CODE_SIGN_IN.
     */
    private void requestUserSignIn() {
        mGoogleSignInClient = buildGoogleSignInClient();
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Uses the default sign-in options with the email added; the Drive service is built later from
     * whatever account this produces.
     */
    private GoogleSignInClient buildGoogleSignInClient() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(getContext(), signInOptions);
    }

    /**
     * A cancelled sign-in, or one without result data, shows the backup failure toast. For the
     * Drive authorisation code, only a result other than OK is reported. Unmatched codes pass
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == Activity.RESULT_OK  && resultData != null) {
                    handleSignInResult(resultData);
                }else{
                    Toast.makeText(getContext(), R.string.cloud_backup_fail, Toast.LENGTH_SHORT).show();
                }
                break;
            case MY_ACTIVITYS_AUTH_REQUEST_CODE:
                if (resultCode != Activity.RESULT_OK) {
                    Toast.makeText(getContext(), R.string.cloud_backup_fail, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * A successful sign-in starts the backup. A failed sign-in is printed and reported with the
     * backup failure toast.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        startBackupService();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.cloud_backup_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * The folder check and creation run on the thread pool because the Drive calls do network I/O,
     * and onPostExecute then enables backup on the main thread. Every path through doInBackground
     * returns TRUE, so the preference flag is set and BackupService starts even when folder
     * creation failed.
     */
    private void startBackupService() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(getContext());
                Drive googleDriveService = DriveServiceHelper.getGoogleDriveService(getContext(), signInAccount);

                // Reuse the app folder on Google Drive, creating it if it is missing.
                final String destinationPath = getString(R.string.app_name);
                DriveFolderOperations driveFolderOperations = new DriveFolderOperations(getContext());
                driveFolderOperations.open();
                // The folder id is cached in a local table keyed by the app name; a null id means
                // the folder has to be created.
                String id = driveFolderOperations.getFolderIdFromPath(destinationPath);

                boolean isPathAvailable = false;
                if (id != null) {
                    try {
                        com.google.api.services.drive.model.File driveFile = googleDriveService.files().
                                get(id).
                                execute();
                        // A found folder ends the task early. A null result clears the cached
                        // folder table so the creation step below can record a new id. An
                        // IOException is printed and also leads to creation.
                        if (driveFile != null) {
                            isPathAvailable = true;
                            return Boolean.TRUE;
                        }else {
                            driveFolderOperations.clear();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!isPathAvailable) {
                    id = null;
                    com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                    file.setName(destinationPath);
                    // The Drive folder MIME type makes this create a folder rather than a file,
                    // and only its id field is requested back.
                    file.setMimeType("application/vnd.google-apps.folder");
                    try {
                        id = googleDriveService.files()
                                .create(file)
                                .setFields("id")
                                .execute()
                                .getId();

                        driveFolderOperations.addDriveFolder(getString(R.string.app_name), id);
                        driveFolderOperations.close();
                    } catch (UserRecoverableAuthIOException e) {
                        // When the account has not yet authorised Drive access, the consent screen
                        // is started on the host activity with MY_ACTIVITYS_AUTH_REQUEST_CODE, and
                        // no folder id is stored.
                        getActivity().startActivityForResult(e.getIntent(), MY_ACTIVITYS_AUTH_REQUEST_CODE);
                    } catch (Exception e2){ e2.printStackTrace();}
                }

                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if (aBoolean) {
                    // Stores 1 under "enable_cloud_backup" and asks BackupService to back up
                    // immediately through the BACKUP_NOW extra.
                    sharedPreferences.edit().putInt("enable_cloud_backup", 1).apply();
                    Intent serviceIntent = new Intent(getContext(), BackupService.class);
                    serviceIntent.putExtra(BackupService.BACKUP_NOW, true);
                    getContext().startService(serviceIntent);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Premium users see every country. Free users see a server only when its VPN session count
     * times freeLimitValue does not exceed the session limit of the premium server with the same
     * IP. For example, 3 sessions against a limit of 5 is kept, while 7 is dropped. A session
     * count that isn't a number makes parseInt throw.
     */
    private void showSelectCountryDialog() {
        boolean isPremiumUser = sharedPreferences.getBoolean("user_payed_for_subscription", false);
        List<Server> allServers = dbHelper.getUniqueCountries();
        ArrayList<Server> serversAvailable = new ArrayList<>();

        if (isPremiumUser) {
            serversAvailable.addAll(allServers);
        }else {
            for (Server server : allServers) {
                int freeLimitValue = 1;
                Integer serverLimit = Integer.valueOf(ServerManager.getInstance(getActivity()).getPremiumVPNServer(server.getIp()).getVpnSessionLimit());
                int sessionsVpn = (Integer.parseInt(server.getNumVpnSessions()) * freeLimitValue);
                if (sessionsVpn <= serverLimit) {
                    serversAvailable.add(server);
                }
            }
        }

        CountrySelectionDialog countrySelectionDialog = new CountrySelectionDialog(getContext(), serversAvailable, ServerManager.getInstance(getActivity()).getCurrentServer());
        countrySelectionDialog.setOnItemClickListener(new CountrySelectionDialog.OnCountryClickListener() {
            @Override
            public void onItemClick(Server server) {
                // The chosen server becomes the shared current server, which the proxy-search
                // button also reads.
                ServerManager.getInstance(getActivity()).setCurrentServer(server);
                showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
            }
        });
        countrySelectionDialog.getTitleImageView().setImageResource(R.drawable.ic_flag_variant_outline_black_24dp);
        countrySelectionDialog.getTitleTextView().setText(R.string.choose_country);
        countrySelectionDialog.show();
    }

    /**
     * A null server hides the picker. Otherwise the lower-cased short country code names a
     * drawable, and getIdentifier gives 0 for a code with no matching drawable.
     */
    private void showServerIcon(Server selectedServer) {
        if (selectedServer ==  null) {
            countrySelectContainer.setVisibility(View.GONE);
            return;
        }
        countrySelectContainer.setVisibility(View.VISIBLE);
        String countryShort = selectedServer.getCountryShort().toLowerCase();
        // Resource names must be valid Java identifiers and "do" is a reserved word, so that
        // country's flag drawable is named "dom".
        if (countryShort.equals("do")) {
            countryShort = "dom";
        }
        try {
            int resId = getResources().getIdentifier(countryShort, "drawable", getContext().getPackageName());
            countrySelect.setImageResource(resId);
            countrySelectName.setText(selectedServer.getCountryLong());
        }catch (Exception e) {e.printStackTrace();}
    }

    @Override
    public void onPremiumVPNServerListUpdated() {
        if (ServerManager.getInstance(getActivity()).getAvailablePremiumVPNServers().size() > 0) {
            countrySelectContainer.setVisibility(View.VISIBLE);
        }else {
            countrySelectContainer.setVisibility(View.GONE);
        }
        Server currentServer = ServerManager.getInstance(getActivity()).getCurrentServer();
        if (currentServer == null) {
            currentServer = RegionManager.getInstance(getActivity()).getTheBestServerConnection(getActivity()).convertToServer();
            ServerManager.getInstance(getActivity()).setCurrentServer(currentServer);
        }
        showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
    }
}
