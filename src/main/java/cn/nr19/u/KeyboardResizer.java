/*
 * Resizes a content view so its height matches the bottom of the window's visible frame, shrinking
 * it while the soft keyboard covers the window. The constructor hooks a global layout listener,
 * and each layout pass compares the visible bottom with the last one applied.
 */
package cn.nr19.u;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

public class KeyboardResizer {
    private View mChildOfContent;
    private int usableHeightPrevious;
    private ViewGroup.LayoutParams frameLayoutParams;
    public KeyboardResizer(View content) {
        mChildOfContent = content;
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> possiblyResizeChildOfContent());
        frameLayoutParams = mChildOfContent.getLayoutParams();
    }
    private void possiblyResizeChildOfContent() {
        // Layout params can be null until the view has a parent, so they are re-read on each pass
        // until found.
        if(frameLayoutParams == null){
            frameLayoutParams = mChildOfContent.getLayoutParams();
        }
        if(frameLayoutParams == null){
            return;
        }
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // usableHeightPrevious starts at 0, so the first pass resizes; the arithmetic reduces
            // to usableHeightNow, e.g. root 2000 and visible bottom 1200 give difference 800 and
            // height 1200.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // fit the content to the visible area above the keyboard
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        return  r.bottom;
    }
}
