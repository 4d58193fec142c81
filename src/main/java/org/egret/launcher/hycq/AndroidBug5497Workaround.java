/*
 * Shrinks the activity's root content view to the window area left visible above the soft keyboard
 * in full screen, and restores its full height once the keyboard goes. A global layout listener
 * runs the check after every layout pass, and the last visible bottom is kept so the height
 * changes only when that value moves.
 */
package org.egret.launcher.hycq;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 全屏时软键盘不会缩小内容：监听内容布局，键盘盖住一部分屏幕时把内容高度设为可见高度，键盘收起后还原
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View mChildOfContent;
    private int usableHeightPrevious;

    /**
     * Must run after the activity's layout is set, because the first child of android.R.id.content
     * is read here.
     */
    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom;
        if (usableHeightNow != usableHeightPrevious) {
            // With a root height of 2000, a visible bottom of 1200 leaves 800, more than 500, so
            // the height becomes 1200. A bottom of 1800 leaves 200, so the height goes back to
            // 2000.
            int fullHeight = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            // 键盘盖住超过四分之一屏幕时才认为键盘弹出
            params.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow : fullHeight;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
