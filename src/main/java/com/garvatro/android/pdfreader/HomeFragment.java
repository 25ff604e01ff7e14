/*
 * Abstract contract for home tab fragments: subclasses open a PDF by list position and show an
 * item menu for a recent file.
 */
package com.garvatro.android.pdfreader;

import androidx.fragment.app.Fragment;

import com.garvatro.android.pdfreader.activity.db.RecentFile;

public abstract class HomeFragment extends Fragment {
    public abstract void openPDFView(int position);
    public abstract void showSelectedItemMenu(final RecentFile recentFile);
}
