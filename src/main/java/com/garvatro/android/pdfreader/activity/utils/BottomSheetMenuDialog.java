/*
 * Shows the items of a menu XML resource as a list in a bottom dialog. The resource is inflated
 * into a MenuBuilder at construction, but the list stays empty until refresh() copies the
 * builder's visible items into the adapter. Callers can therefore change items through getMenu()
 * and then call refresh(). Disabled items are drawn at half opacity and ignore taps. Checkable
 * items toggle and notify the check listener while the dialog stays open; other items notify the
 * click listener and dismiss it.
 */
package com.garvatro.android.pdfreader.activity.utils;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.garvatro.android.pdfreader.R;

public class BottomSheetMenuDialog extends GarvatroMenuDialog implements AdapterView.OnItemClickListener {

    protected ImageView mTitleImageView = null;
    protected TextView mTitleTextView = null;
    protected MenuBuilder mMenuBuilder;
    protected ArrayAdapter<MenuItem> mAdapter;
    protected OnItemClickListener mClickListener = null;
    protected OnItemCheckListener mCheckListener = null;

    public BottomSheetMenuDialog(Context context, int res) {
        super(context, R.layout.bottom_sheet_menu_layout);
        initialize(context, res);
    }

    public BottomSheetMenuDialog(Context context, int res, int title) {
        super(context, R.layout.bottom_sheet_menu_layout, title);
        initialize(context, res);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        mCheckListener = listener;
    }

    protected void initialize(Context context, int res) {
        mTitleImageView = findViewById(R.id.bottom_sheet_menu_title_image);
        mTitleTextView = findViewById(R.id.bottom_sheet_menu_title_text);
        ListView lv = findViewById(R.id.bottom_sheet_menu_list_view);

        // Each row is inflated anew on every call, with no reuse of convertView, showing the
        // item's icon and title.
        mAdapter = new ArrayAdapter<MenuItem>(context, R.layout.bottom_sheet_menu_item_layout) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                MenuItem item = getItem(position);
                View v = getLayoutInflater().inflate(R.layout.bottom_sheet_menu_item_layout, null);
                ((ImageView)v.findViewById(R.id.image_view)).setImageDrawable(item.getIcon());
                ((TextView)v.findViewById(R.id.text_view)).setText(item.getTitle());
                v.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
                return v;
            }
        };
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        // Load the menu from the xml file
        mMenuBuilder = new MenuBuilder(context);
        MenuInflater menuInflater = new MenuInflater(context);
        menuInflater.inflate(res, mMenuBuilder);
    }

    public ImageView getTitleImageView() {
        return mTitleImageView;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }


    /**
     * Returns the live builder, so visibility or enabled changes made here only show after the
     * next refresh().
     */
    public Menu getMenu() {
        return mMenuBuilder;
    }

    /**
     * Clearing first keeps repeated calls from duplicating rows; items hidden since the last call
     * drop out.
     */
    public void refresh() {
        // Initialize the menu items list based on the ones in the xml

        mAdapter.clear();
        mAdapter.addAll(mMenuBuilder.getVisibleItems());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MenuItem menuItem = mAdapter.getItem(position);
        if(menuItem.isEnabled()) {
            if (menuItem.isCheckable()) {
                // The check state is flipped before the listener runs, so the listener sees the
                // new value.
                menuItem.setChecked(!menuItem.isChecked());
                onItemCheck(menuItem);
            } else {
                if (mClickListener != null) {
                    mClickListener.onItemClick(menuItem);
                }
                // Dismisses even when no click listener is set.
                dismiss();
            }
        }
    }

    /**
     * Rechecks the enabled state because this method is public and can be called directly, not
     * only from onItemClick.
     */
    public void onItemCheck(MenuItem menuItem) {
        if (menuItem.isEnabled()) {
            if (mCheckListener != null) {
                mCheckListener.onItemCheck(menuItem);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MenuItem menuItem);
    }
    public interface OnItemCheckListener {
        void onItemCheck(MenuItem menuItem);
    }
}
