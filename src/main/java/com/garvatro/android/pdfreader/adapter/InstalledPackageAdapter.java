/*
 * InstalledPackageAdapter binds each PackageInfo to a row showing the app's label, its package
 * name and a trusted checkbox. The trusted set lives only as a JSON object string in the default
 * preferences. Every bind and every toggle parses that string again, and each toggle writes the
 * whole object back, so no row keeps a copy that could go stale.
 */
package com.garvatro.android.pdfreader.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatro.android.pdfreader.AppConfig;
import com.garvatro.android.pdfreader.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * One row per app for split tunneling. The trusted box is checked when the app's package name is a
 * key of the TRUSTED_APPS JSON object; toggling it adds or removes that key.
 */
public class InstalledPackageAdapter extends RecyclerView.Adapter<InstalledPackageAdapter.ViewHolder> {

    private final Context context;
    private final List<PackageInfo> packages;
    /**
     * The default preferences, which hold the TRUSTED_APPS string.
     */
    private final SharedPreferences sharedPreferences;

    public InstalledPackageAdapter(Context context, List<PackageInfo> packages) {
        this.context = context;
        this.packages = packages;
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.installed_package_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final String packageName = packages.get(position).packageName;
        holder.label.setText(context.getPackageManager().getApplicationLabel(packages.get(position).applicationInfo));
        holder.packageName.setText(packageName);
        // The listener is dropped first so that setting the state of a reused row writes nothing.
        holder.trusted.setOnCheckedChangeListener(null);
        holder.trusted.setChecked(readTrustedApps().has(packageName));
        holder.trusted.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The JSON is read again on each toggle, so keys added by other rows are kept when
                // this one writes.
                JsonObject trustedApps = readTrustedApps();
                if (isChecked) {
                    // The value is only a placeholder; has() checks for the key alone.
                    trustedApps.addProperty(packageName, true);
                } else {
                    // Removing a key that is not present leaves the object unchanged.
                    trustedApps.remove(packageName);
                }
                sharedPreferences.edit().putString(AppConfig.TRUSTED_APPS, trustedApps.toString()).apply();
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    private JsonObject readTrustedApps() {
        String stored = sharedPreferences.getString(AppConfig.TRUSTED_APPS, null);
        // A missing or empty stored string means no trusted apps.
        if (TextUtils.isEmpty(stored)) {
            return new JsonObject();
        }
        // The stored text must be a JSON object; Gson throws on anything else.
        return JsonParser.parseString(stored).getAsJsonObject();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView packageName;
        final CheckBox trusted;

        ViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.app_label);
            packageName = itemView.findViewById(R.id.app_package);
            trusted = itemView.findViewById(R.id.app_trusted);
        }
    }
}
