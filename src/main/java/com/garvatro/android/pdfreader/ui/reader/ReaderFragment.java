/*
 * Home screen that lists recently opened PDFs, opens new ones through the system file picker and
 * shows a country selector for a proxy server. onCreateView wires the click handlers, opens the
 * recent-files store (closed again in onDestroyView), copies sample documents once and registers
 * with ServerManager. The server-list callback creates dbHelper, picks a default server and shows
 * its flag, and showSelectCountryDialog reads that dbHelper. Picking a file goes through a
 * permission check, the picker, onActivityResult and PDFViewActivity. onResume prunes and
 * refreshes the recent list, and the per-item bottom menu shares, removes or prints a document.
 */
package com.garvatro.android.pdfreader.ui.reader;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;

import com.crashlytics.android.Crashlytics;
import com.garvatro.android.pdfreader.HomeFragment;
import com.garvatro.android.pdfreader.ProUtil;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.ServerManager;
import com.garvatro.android.pdfreader.activity.PDFViewActivity;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.db.RecentFilesOperations;
import com.garvatro.android.pdfreader.activity.utils.BottomSheetMenuDialog;
import com.garvatro.android.pdfreader.activity.utils.CountrySelectionDialog;
import com.garvatro.android.pdfreader.adapter.PdfDocumentAdapter;
import com.garvatro.android.pdfreader.adapter.RecentFilesAdapter;
import com.garvatro.android.pdfreader.appstat.AppStatisticService;
import com.garvatro.android.pdfreader.appstat.enums.StatEvents;
import com.garvatro.android.pdfreader.billing.BillingManager;
import com.garvatro.android.pdfreader.region.RegionManager;
import com.garvatro.smartvpn.ProxyBrowserActivity;
import com.garvatro.smartvpn.activity.MainActivity;
import com.garvatro.smartvpn.database.DBHelper;
import com.garvatro.smartvpn.model.Server;
import com.garvatro.smartvpn.util.PremiumVPNServerListListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the server-list listener so that ServerManager.init(this) can later call
 * onPremiumVPNServerListUpdated on this fragment.
 */
public class ReaderFragment extends HomeFragment implements PremiumVPNServerListListener {

    private ReaderViewModel readerViewModel;

    private View root;
    private RecentFilesAdapter mRecentFilesAdapter;
    /**
     * Holds the most recently shown item menu; each call to showSelectedItemMenu replaces it.
     */
    private Dialog mActionMenuDialog;

    private ImageView countrySelect;
    private TextView countrySelectName;
    private LinearLayout countrySelectContainer;

    private RecentFilesOperations recentFilesOperations;
    private SharedPreferences sharedPreferences;

    /**
     * Stays null until the first server-list update creates it.
     */
    private DBHelper dbHelper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Sent on every view creation, including when the view is rebuilt from the back stack.
        AppStatisticService.sendUserEvent(getContext(), StatEvents.START_MAIN_ACTIVITY);
        // Scoped to this fragment, so the same instance is returned across configuration changes.
        readerViewModel = ViewModelProviders.of(this).get(ReaderViewModel.class);
        root = inflater.inflate(R.layout.fragment_reader, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        countrySelectContainer = root.findViewById(R.id.country);
        countrySelectName = root.findViewById(R.id.country_name);
        countrySelect = root.findViewById(R.id.country_select);

        countrySelectContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectCountryDialog();
            }
        });

        root.findViewById(R.id.pickFile)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pickFile();
                    }
                });

        // The store must be open before the sample copy and onResume use it; onDestroyView closes
        // it, so each new view opens it again here.
        recentFilesOperations = new RecentFilesOperations(getContext());
        recentFilesOperations.open();
        // A view built again from the back stack has a new list, which gets its adapter on resume.
        mRecentFilesAdapter = null;

        // The copy method sets this flag before copying, so a failed or partial copy is not
        // retried on later starts.
        boolean isGetStartedCopied = sharedPreferences.getBoolean("isGetStartedCopied", false);
        // The catch keeps a failure while copying samples from stopping the view from being
        // created.
        try {
            copyGetStartedFromAssets(sharedPreferences, isGetStartedCopied);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        root.findViewById(R.id.proxy_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no server selected, the tap does nothing.
                if (ServerManager.getInstance(getActivity()).getCurrentServer() == null) {
                    return;
                }
                Intent intent = new Intent(getContext(), ProxyBrowserActivity.class);
                intent.putExtra("server_selection", ServerManager.getInstance(getActivity()).getCurrentServer());
                startActivity(intent);
            }
        });


        ProUtil.setProBtn(getActivity(), root.findViewById(R.id.purchase));

        // Registers this fragment for server-list updates, which fill in the country selector and
        // the default server.
        ServerManager.getInstance(getActivity()).init(this);

        return root;
    }

    private void showSelectCountryDialog() {
        // Read from the same preference key that decides the premium menu item in
        // getBottomSheetMenu.
        boolean user_payed_for_subscription = sharedPreferences.getBoolean("user_payed_for_subscription", false);

        // Depends on dbHelper, which is created only in onPremiumVPNServerListUpdated.
        ArrayList<Server> countries = dbHelper.getUniqueCountries();
        ArrayList<Server> notPremiumVpn = new ArrayList<>();

        if (user_payed_for_subscription) {
            notPremiumVpn.addAll(countries);
        } else {
            // Without a subscription only servers within their session limit are offered
            for (Server s : countries) {
                // Both counts are parsed from strings, so a non-numeric value throws
                // NumberFormatException. For example, a limit of "10" with "7" sessions gives 7 <=
                // 10 and the server is offered, while "12" sessions excludes it.
                Integer maxConn = Integer.valueOf(ServerManager.getInstance(getActivity()).getPremiumVPNServer(s.getIp()).getVpnSessionLimit());
                int conn = Integer.parseInt(s.getNumVpnSessions()) * 1;
                if (conn <= maxConn) {
                    notPremiumVpn.add(s);
                }
            }
        }

        // Receives the filtered list together with the currently selected server.
        CountrySelectionDialog dialog = new CountrySelectionDialog(getContext(), notPremiumVpn, ServerManager.getInstance(getActivity()).getCurrentServer());

        dialog.setOnItemClickListener(new CountrySelectionDialog.OnCountryClickListener() {
            @Override
            public void onItemClick(Server server) {
                // The icon is drawn from the server the manager holds after the change, not from
                // the clicked item directly.
                ServerManager.getInstance(getActivity()).setCurrentServer(server);
                showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
            }
        });

        dialog.getTitleImageView().setImageResource(R.drawable.ic_flag_variant_outline_black_24dp);
        dialog.getTitleTextView().setText(R.string.choose_country);

        dialog.show();

    }

    private void showServerIcon(Server server) {

        // A null server hides the whole selector.
        if (server == null) {
            countrySelectContainer.setVisibility(View.GONE);
            return;
        } else {
            countrySelectContainer.setVisibility(View.VISIBLE);
        }
        // The lowercased short code is used as a drawable name, so "DE" gives "de". "do" is
        // remapped because resource names become Java identifiers, and do is a reserved word.
        String fixedCountryCode = server.getCountryShort().toLowerCase();
        if (fixedCountryCode.equals("do")) {
            fixedCountryCode = "dom";
        }

        try {
            // getIdentifier returns 0 when no drawable matches the code.
            int id = getResources().getIdentifier(fixedCountryCode, "drawable", getContext().getPackageName());
            countrySelect.setImageResource(id);
            // The name is set after the icon, so an exception from the icon skips the name as
            // well.
            countrySelectName.setText(server.getCountryLong());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Copies the bundled sample documents into app storage once and adds them to the recent list
    private void copyGetStartedFromAssets(SharedPreferences preferences, boolean isGetStartedCopied) {

        // Already copied on an earlier start, so nothing is done.
        if (isGetStartedCopied) {
            return;
        }

        preferences.edit().putBoolean("isGetStartedCopied", true).apply();

        AssetManager assetManager = getActivity().getAssets();
        String[] files = null;
        try {
            // The asset folder name is used exactly as written here and in the open call below.
            files = assetManager.list("exmaple");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("exmaple/" + filename);
                // The file is written into internal storage under its asset name, and an existing
                // file of that name is overwritten.
                File outFile = new File(getContext().getFilesDir(), filename);
                out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();

                Uri uri = Uri.fromFile(outFile);
                // Each copied sample is registered with the current time, and the same file Uri is
                // passed for both Uri arguments.
                recentFilesOperations.addRecentFile(filename, outFile.length(), new Date(), uri, false, uri);

            } catch (IOException e) {
                // A failure is logged for that file only, and the loop goes on to the next file.
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, so a 2500-byte stream is written as 1024,
     * 1024 and 452 bytes. The streams are not closed here; the caller closes them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void pickFile() {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions is used so the result is delivered to
            // onRequestPermissionsResult below, where 42042 is matched.
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42042);
        } else {
            launchPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 42042: {
                // Only one permission is requested, so only the first result is checked. A denial,
                // or an empty result from a cancelled request, does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchPicker();
                }
                return;
            }
        }
    }

    void launchPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");

        try {
            // The request code 42 is matched in onActivityResult.
            startActivityForResult(intent, 42);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.toast_pick_file_error, Toast.LENGTH_SHORT)
                    .show();
            Crashlytics.logException(e);
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other request codes, and cancelled picks, are ignored.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            openPDFView(uri);
        }
    }

    /**
     * Opens the viewer by content Uri, while the int overload below opens it by request id; each
     * puts a different extra.
     */
    public void openPDFView(Uri uri) {
        Intent intent = new Intent(getContext(), PDFViewActivity.class);
        intent.putExtra("external_document_request_uri", uri);
        startActivity(intent);
    }

    @Override
    public void openPDFView(int requestID) {
        Intent intent = new Intent(getContext(), PDFViewActivity.class);
        intent.putExtra("document_request_id", requestID);
        startActivity(intent);
    }

    /**
     * When an item is given, its file is turned into a FileProvider Uri for MainActivity. If that
     * conversion fails, the method returns without starting the activity.
     */
    private void startVPN(RecentFile selectedItem) {
        Intent intent = new Intent(getContext(), MainActivity.class);
        if (selectedItem != null) {
            try {
                // getUriForFile throws IllegalArgumentException for a path outside the provider's
                // configured roots.
                Uri uriForFile = FileProvider.getUriForFile(getContext(), getString(R.string.file_provider_authority),
                        new File(selectedItem.getUri().getPath()));

                intent.putExtra("file_share_after_vpn", uriForFile);
            } catch (Exception ex) {
                Crashlytics.logException(ex);
                return;
            }
        }
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read fresh from the store on every resume.
        List<RecentFile> listRecent = recentFilesOperations.getRecentFiles();

        // Pruning of missing files runs only on the first resume of a view, when the adapter is
        // created. Later resumes show the stored list as is.
        if (mRecentFilesAdapter == null) {
            mRecentFilesAdapter = new RecentFilesAdapter(this);
            ListView list = root.findViewById(R.id.recent_list);
            if (list != null) {
                // Drop entries whose files no longer exist
                for (RecentFile recentFile : listRecent) {
                    // An entry is kept only if the file at its stored path still exists; a deleted
                    // file removes its row.
                    File file = new File(recentFile.getUri().getPath());
                    if (!file.exists()) {
                        recentFilesOperations.deleteRecentFile(recentFile);
                    }
                }
                // Re-read so the list shown matches the store after the deletions.
                listRecent = recentFilesOperations.getRecentFiles();
            }
            list.setAdapter(mRecentFilesAdapter);
        }
        // The placeholder and list visibility are decided from the list after any pruning above.
        boolean show = listRecent.size() > 0;
        // An empty list shows the placeholder and hides the list container.
        root.findViewById(R.id.no_recent_files).setVisibility(show ? View.GONE : View.VISIBLE);
        root.findViewById(R.id.recent_files_container).setVisibility(show ? View.VISIBLE : View.GONE);
        // The adapter receives the latest list on every resume, not only when it is first created.
        mRecentFilesAdapter.updateList(listRecent);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the store opened in onCreateView.
        recentFilesOperations.close();
    }

    @Override
    public void showSelectedItemMenu(final RecentFile selectedItem) {
        mActionMenuDialog = getBottomSheetMenu(selectedItem);

        mActionMenuDialog.show();
    }

    private BottomSheetMenuDialog getBottomSheetMenu(final RecentFile selectedItem) {
        BottomSheetMenuDialog dialog = new BottomSheetMenuDialog(getContext(), R.menu.viewer_bottom_menu);

        // The menu title is the document's name.
        dialog.getTitleTextView().setText(selectedItem.getName());

        dialog.setOnItemClickListener(new BottomSheetMenuDialog.OnItemClickListener() {
            @Override
            public void onItemClick(MenuItem item) {
                // Each handled item logs its statistic event before acting, and item ids not
                // listed here are ignored.
                switch (item.getItemId()) {
                    case R.id.share_document:
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_SHARE);
                        sharePDF(selectedItem);
                        break;
                    case R.id.remove:
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_REMOVE_FROM_LIST);
                        removeRecentDocument(selectedItem);
                        break;
                    case R.id.print:
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_PRINT);
                        printDocument(selectedItem);
                        break;
                    case R.id.go_premium:
                        AppStatisticService.sendUserEvent(getContext(), StatEvents.MENU_GO_PREMIUM);
                        BillingManager.getInstance(getActivity()).startPurchaseFlow(false);
                        break;
                }
            }
        });

        // These six items are hidden in every case.
        dialog.getMenu().findItem(R.id.go_premium).setVisible(false);
        dialog.getMenu().findItem(R.id.dark_mode).setVisible(false);
        dialog.getMenu().findItem(R.id.rate_us).setVisible(false);
        dialog.getMenu().findItem(R.id.document_info).setVisible(false);
        dialog.getMenu().findItem(R.id.bookmarks).setVisible(false);
        dialog.getMenu().findItem(R.id.narrator).setVisible(false);

        // Print is hidden for every password state other than NO.
        if (selectedItem.isPasswordProtected() != RecentFile.PASSWORD_PROTECTED.NO) {
            dialog.getMenu().findItem(R.id.print).setVisible(false);
        }

        boolean user_payed_for_subscription = sharedPreferences.getBoolean("user_payed_for_subscription", false);
        if (user_payed_for_subscription) {
            dialog.getMenu().findItem(R.id.go_premium).setVisible(false);
        }

        // Called after all visibility changes so the dialog reflects the final menu.
        dialog.refresh();
        return dialog;
    }

    private void sharePDF(RecentFile recentFile) {

        Uri uriForFile;
        try {
            // A FileProvider content Uri is used because receiving apps cannot read the app's file
            // path. If the conversion fails, nothing is shared.
            uriForFile = FileProvider.getUriForFile(getContext(), getString(R.string.file_provider_authority),
                    new File(recentFile.getUri().getPath()));
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return;
        }

        Intent shareIntent = ShareCompat.IntentBuilder.from(getActivity())
                .setType("application/pdf")
                .setStream(uriForFile)
                .setSubject(recentFile.getName())
                .setChooserTitle(R.string.share_title)
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(shareIntent);
    }

    private void removeRecentDocument(RecentFile selectedItem) {
        // The list is re-read after the delete so the adapter matches the store.
        recentFilesOperations.deleteRecentFile(selectedItem);
        List<RecentFile> recentFiles = recentFilesOperations.getRecentFiles();
        mRecentFilesAdapter.updateList(recentFiles);
    }

    private void printDocument(RecentFile recentFile) {
        PrintManager printManager = (PrintManager) getContext()
                .getSystemService(Context.PRINT_SERVICE);

        String jobName = "Document";

        try {
            // The adapter is given the file path, and any exception is only logged, with no
            // message to the user.
            printManager.print(jobName, new PdfDocumentAdapter(getContext(), recentFile.getUri().getPath()),
                    new PrintAttributes.Builder().build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPremiumVPNServerListUpdated() {
        // Created on the first update, so showSelectCountryDialog can use it afterwards.
        if (dbHelper == null) {
            dbHelper = new DBHelper(getContext());
        }

        // The selector is visible only when at least one premium server is available.
        if (ServerManager.getInstance(getActivity()).getAvailablePremiumVPNServers().size() > 0) {
            countrySelectContainer.setVisibility(View.VISIBLE);
        } else {
            countrySelectContainer.setVisibility(View.GONE);
        }

        // A best server is chosen only when none is set, so a user's earlier choice is kept across
        // updates.
        if (ServerManager.getInstance(getActivity()).getCurrentServer() == null) {
            ServerManager.getInstance(getActivity()).setCurrentServer(RegionManager.getInstance(getActivity())
                    .getTheBestServerConnection(getActivity()).convertToServer());
        }

        // showServerIcon sets visibility again from whether a server is set, so a non-null current
        // server leaves the selector visible even with an empty premium list.
        showServerIcon(ServerManager.getInstance(getActivity()).getCurrentServer());
    }
}
