/*
 * Base dialog for bottom-sheet menus, drawn full width and anchored to the bottom of the screen.
 * When the dialog is shown, it caps its height at 80% of the screen height, cutting at a list item
 * so that the item crossing the limit shows about half its height. It also listens for layout
 * changes and repeats that sizing whenever the window width changes, such as after rotation.
 * Subclasses supply a layout that holds the list (and optionally a title) under the ids this class
 * looks up.
 */
package com.garvatro.android.pdfreader.activity.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvatro.android.pdfreader.R;

public class GarvatroMenuDialog extends Dialog {

    /**
     * Last known width of the decor view; 0 means it has not been recorded yet.
     */
    private int mCurrentWidth = 0;
    private Context mContext;

    public GarvatroMenuDialog(Context context, int contentView) {
        super(context, R.style.ConextMenuDialog);
        // Window features must be requested before content is set, so this comes before init; the
        // titled constructor sets a title instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        init(context, contentView);
    }

    public GarvatroMenuDialog(Context context, int contentView, int title) {
        super(context, R.style.ConextMenuDialog);
        setTitle(title);
        init(context, contentView);
    }

    private void init(Context context, int contentView) {
        mContext = context;
        setContentView(contentView);

        // Window specific
        Window w = getWindow();
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        w.setGravity(Gravity.BOTTOM);

        this.setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The first pass only shrinks the dialog if it is already taller than the cap.
                setDialogHeight(false);

                // And we need to hook in onLayoutChange to detect if the width of the
                // window changes, because when this happens we need to recalculate the Height
                final View dialogWindowContent = GarvatroMenuDialog.this.getWindow().getDecorView();
                if (mCurrentWidth == 0) {
                    mCurrentWidth = dialogWindowContent.getWidth();
                }
                // A change in width means items may wrap differently, so the height is recomputed
                // with the cap applied unconditionally.
                dialogWindowContent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (mCurrentWidth != view.getWidth()) {
                            mCurrentWidth = view.getWidth();
                            setDialogHeight(true);
                        }
                    }
                });
            }

        });
    }

    /**
     * Finds how tall the dialog should be by adding up item heights from the list's top, plus the
     * title's height, until one item crosses the cap. The result is applied only when the dialog
     * exceeds the cap or after a width change.
     */
    private void setDialogHeight(boolean afterRotation) {
        if (mContext == null) {
            return;  // Nothing to do here
        }
        int maxHeightSet;
        Window dialogWindow = getWindow();
        View dialogWindowContent = dialogWindow.getDecorView();
        Display deviceDisplay = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int deviceScreenHeight = deviceDisplay.getHeight();
        int currentDialogHeight = dialogWindowContent.getHeight();
        // Example: a 2000 px screen gives a cap of 1600 px.
        int deviceDialogMaxHeight = (deviceScreenHeight * 8) / 10; // Use max 80%
        // Only change the height if it is bigger then the maxHeight or we are re-calcing after rotation
        if ((currentDialogHeight > deviceDialogMaxHeight) || afterRotation ) {
            maxHeightSet = deviceDialogMaxHeight;
            View dialogMenuList = dialogWindowContent.findViewById(R.id.bottom_sheet_menu_list_view);
            boolean isListView = (dialogMenuList != null);
            if (dialogMenuList != null && dialogMenuList instanceof ViewGroup) {
                ViewGroup dialogMenuViewHolder = (ViewGroup) dialogMenuList;
                int itemsYTopPos = dialogMenuViewHolder.getTop();
                int prevItemYBottomPos = itemsYTopPos;
                int itemHeight;
                int totalItems;
                if (isListView) {
                    // The ListView Approach
                    ListView dialogMenuListView = (ListView) dialogMenuViewHolder;
                    ListAdapter adapter = dialogMenuListView.getAdapter();
                    totalItems = adapter.getCount();
                    // get the height of the title bar region
                    LinearLayout dialogTitleView = dialogWindowContent.findViewById(R.id.bottom_sheet_menu_title);
                    // Items start below the title bar, so its height is added to the starting
                    // position; it counts as 0 if the title view is absent.
                    int titleHeight = (dialogTitleView != null) ? dialogTitleView.getHeight() : 0;
                    // Set where the first item starts Y position
                    prevItemYBottomPos = prevItemYBottomPos + titleHeight;
                } else {
                    // The Dialog/Alert Approach
                    totalItems = dialogMenuViewHolder.getChildCount();
                }
                boolean itemCrossesMaxHeight = false;
                for (int i = 0; i < totalItems; i++) {
                    if (isListView) {
                        ListView v = (ListView) dialogMenuViewHolder;
                        ListAdapter a = v.getAdapter();
                        // Each adapter row is created and measured at the list's exact width with
                        // unconstrained height, which gives its natural height even when it is not
                        // on screen.
                        View item = a.getView(i, null, dialogMenuViewHolder);
                        item.measure(View.MeasureSpec.makeMeasureSpec(dialogMenuViewHolder.getWidth(), View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                        itemHeight = item.getMeasuredHeight();
                    } else {
                        View item = dialogMenuViewHolder.getChildAt(i);
                        itemHeight = item.getHeight();
                    }
                    // Example: with a cap of 1600, a running bottom of 1450 and an item of 200,
                    // 1650 crosses the cap, so the height becomes 1450 + 100 = 1550 and half the
                    // item shows as a cue to scroll.
                    if ((prevItemYBottomPos < deviceDialogMaxHeight) && (prevItemYBottomPos + itemHeight > deviceDialogMaxHeight)) {
                        // if the ny position of the menu item is < maxHeight
                        // and the new Y + the current item height > maxHeight
                        maxHeightSet = prevItemYBottomPos + (itemHeight / 2); // decide if what to show half or 1 item or 2 after
                        itemCrossesMaxHeight = true;
                        break;
                    }
                    prevItemYBottomPos = prevItemYBottomPos + itemHeight;
                }
                // When every item fits, the dialog ends at the last item's bottom, but still no
                // taller than the cap.
                if (!itemCrossesMaxHeight) {
                    // No item crosses the limit: fit the items, but never above the max height
                    maxHeightSet = prevItemYBottomPos;
                    if (maxHeightSet >= deviceDialogMaxHeight) {
                        maxHeightSet = deviceDialogMaxHeight;
                    }
                }
            }
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, maxHeightSet);
        }
    }
}
