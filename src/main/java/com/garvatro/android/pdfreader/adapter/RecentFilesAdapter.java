package com.garvatro.android.pdfreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvatro.android.pdfreader.HomeFragment;
import com.garvatro.android.pdfreader.MainActivity;
import com.garvatro.android.pdfreader.R;
import com.garvatro.android.pdfreader.activity.db.RecentFile;
import com.garvatro.android.pdfreader.activity.utils.Util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of PDF files for the home tabs (built with the tab fragment) and for MainActivity. A tap on
 * a row opens the file by its id, the row's menu button asks the host for the file's menu.
 */
public class RecentFilesAdapter extends BaseAdapter {

    private final HomeFragment fragment;
    private final MainActivity activity;

    private List<RecentFile> allFiles = new ArrayList<>();
    private List<RecentFile> shownFiles = new ArrayList<>();
    private String filterText = "";

    public RecentFilesAdapter(HomeFragment fragment) {
        this.fragment = fragment;
        this.activity = null;
    }

    public RecentFilesAdapter(MainActivity activity) {
        this.fragment = null;
        this.activity = activity;
    }

    /**
     * Replaces the rows. A search text given to filterItems before stays applied, so a reload
     * while the user searches keeps the narrowed list.
     */
    public void updateList(List<RecentFile> files) {
        allFiles = new ArrayList<>(files);
        filterItems(filterText);
    }

    /**
     * Shows only the files whose name contains the text, ignoring case. An empty text shows all.
     */
    public void filterItems(String text) {
        filterText = text == null ? "" : text.toLowerCase();
        shownFiles = new ArrayList<>();
        for (RecentFile file : allFiles) {
            if (filterText.isEmpty() || (file.getName() != null && file.getName().toLowerCase().contains(filterText))) {
                shownFiles.add(file);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownFiles.size();
    }

    @Override
    public RecentFile getItem(int position) {
        return shownFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return shownFiles.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.recent_file_item_layout, parent, false);
        }
        final RecentFile recentFile = getItem(position);
        ((TextView) row.findViewById(R.id.recent_file_name)).setText(recentFile.getName());
        long size = recentFile.getSize() == null ? 0 : recentFile.getSize();
        ((TextView) row.findViewById(R.id.recent_file_size)).setText(Util.getFileSize(size));
        ((TextView) row.findViewById(R.id.recent_file_date)).setText(recentFile.getLastViewed() == null ? ""
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(recentFile.getLastViewed()));

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment != null) {
                    fragment.openPDFView(recentFile.getId());
                } else {
                    activity.openPDFView(recentFile.getId());
                }
            }
        });
        row.findViewById(R.id.recent_file_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fragment != null) {
                    fragment.showSelectedItemMenu(recentFile);
                } else {
                    activity.showSelectedItemMenu(recentFile);
                }
            }
        });
        return row;
    }

    private Context getContext() {
        return fragment != null ? fragment.getContext() : activity;
    }
}
