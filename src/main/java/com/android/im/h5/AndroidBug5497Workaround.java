/*
 * Keeps a full-screen page's content above the soft keyboard by resizing the first child of the
 * activity's content frame. assistActivity attaches one global-layout listener to that child. On
 * each layout pass the listener measures the visible window frame. When its height has changed, it
 * sets the child's height to what the keyboard leaves, minus the navigation bar when the system
 * config says one shows. unassistActivity removes the listener, restores MATCH_PARENT and clears
 * the kept state, so a later assistActivity starts fresh.
 */
package com.android.im.h5;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * While a page shows full screen, the soft keyboard does not resize it; this sets the height of
 * the content's child to what the keyboard leaves visible, and restores it when the page hides.
 */
public class AndroidBug5497Workaround {

    /**
     * One shared instance, so every caller attaches and detaches the same listener.
     */
    private static AndroidBug5497Workaround mInstance;

    private Activity mActivity;
    private View mChildOfContent;
    private int usableHeightPrevious;
    /**
     * Held in a final field so that unassistActivity can remove the very object that
     * assistActivity added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            possiblyResizeChildOfContent(checkDeviceHasNavigationBar(mActivity));
        }
    };

    public static AndroidBug5497Workaround getInstance() {
        if (mInstance == null) {
            mInstance = new AndroidBug5497Workaround();
        }
        return mInstance;
    }

    public void assistActivity(Activity activity) {
        // Detaches from any earlier activity first, so only one view carries the listener at a
        // time.
        unassistActivity();
        mActivity = activity;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(mListener);
    }

    public void unassistActivity() {
        if (mChildOfContent == null) {
            return;
        }
        mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
        mChildOfContent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mChildOfContent.requestLayout();
        mChildOfContent = null;
        // Reset so the first layout of the next assisted view always counts as a change.
        usableHeightPrevious = 0;
    }

    public void possiblyResizeChildOfContent(boolean hasNavigationBar) {
        if (mChildOfContent == null) {
            return;
        }
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // requestLayout below causes another layout pass; comparing with the last height stops
        // each pass from requesting yet another.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            if (hasNavigationBar) {
                usableHeightSansKeyboard -= navigationBarHeight(mActivity);
            }
            // Example: root 2000 px, no navigation bar, visible 1200 px gives keyboard 800 > 500,
            // so the height becomes 1200; visible 1950 gives 50, so it stays 2000.
            int keyboardHeight = usableHeightSansKeyboard - usableHeightNow;
            // A keyboard takes more than a quarter of the screen; less is a status bar or the like.
            mChildOfContent.getLayoutParams().height = keyboardHeight > usableHeightSansKeyboard / 4
                    ? usableHeightSansKeyboard - keyboardHeight : usableHeightSansKeyboard;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    public static boolean checkDeviceHasNavigationBar(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // An id of 0 means the framework has no such resource, which is read as no navigation bar.
        return id > 0 && resources.getBoolean(id);
    }

    private static int navigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Falls back to 0 px when the dimension is not defined.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
