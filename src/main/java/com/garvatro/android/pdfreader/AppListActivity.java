/*
 * Lists installed non-system apps for split tunneling, placing those recorded as trusted in
 * preferences ahead of the rest. onCreate reads the trusted set once, sorts the package list into
 * two groups in a single pass, joins them and hands the result to InstalledPackageAdapter. The
 * list is built only in onCreate, so apps installed while the screen is open do not appear until
 * it is recreated.
 */
package com.garvatro.android.pdfreader;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatro.android.pdfreader.adapter.InstalledPackageAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListActivity extends AppCompatActivity {
    private RecyclerView appListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.split_tunneling);
        appListView = findViewById(R.id.app_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        appListView.setLayoutManager(layoutManager);
        appListView.setHasFixedSize(true);

		// Flag 0 requests only basic PackageInfo; the loop relies on applicationInfo, which is
		// still filled for installed packages.
		List<PackageInfo> apps = this.getPackageManager().getInstalledPackages(0);
        List<PackageInfo> packageInfoList = new ArrayList<PackageInfo>();
        List<PackageInfo> packageTrustedList = new ArrayList<PackageInfo>();
        String trustedApps = PreferenceManager.getDefaultSharedPreferences(this).getString(AppConfig.TRUSTED_APPS, null);
        // Starts empty so containsKey works when no trusted apps are stored.
        Map<String, String> trusted = new HashMap<>();
        if (!TextUtils.isEmpty(trustedApps)) {
            Gson gson = new Gson();
            // Gson parses into a raw Map and only keys are used, so values may be any JSON type;
            // for example, a stored object with the single key com.a makes com.a listed first.
            trusted = gson.fromJson(trustedApps, Map.class);
        }

		for(PackageInfo app : apps) {
            // system apps are not listed
            if((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            // Within each group, apps keep the order the package manager returned.
            if (trusted.containsKey(app.applicationInfo.packageName)) {
                packageTrustedList.add(app);
            }else{
                packageInfoList.add(app);
            }
		}


        // trusted apps first, then the rest
        List<PackageInfo> finalPackageInfoList = new ArrayList<>();

        for (PackageInfo packageInfo : packageTrustedList){
            finalPackageInfoList.add(packageInfo);
        }

        for (PackageInfo packageInfo : packageInfoList){
            finalPackageInfoList.add(packageInfo);
        }

        // With n trusted apps, adapter positions 0 to n-1 are the trusted ones.
        InstalledPackageAdapter adapter = new InstalledPackageAdapter(this, finalPackageInfoList);
        appListView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true is returned for every item; only home closes the screen.
        if (item.getItemId() == android.R.id.home)
            finish();

        return true;
    }
}
