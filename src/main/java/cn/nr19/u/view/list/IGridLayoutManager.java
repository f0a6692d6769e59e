/*
 * Adds a switch to GridLayoutManager that blocks scrolling on both axes. While the switch is on,
 * each axis follows the base manager's orientation.
 */
package cn.nr19.u.view.list;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/** A GridLayoutManager whose scrolling can be switched off. */
public class IGridLayoutManager extends GridLayoutManager {
    private boolean isScrollEnabled = true;

    public IGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public boolean isScrollEnabled() {
        return isScrollEnabled;
    }

    public void setScrollEnabled(boolean b) {
        isScrollEnabled = b;
    }

    @Override
    public boolean canScrollVertically() {
        // Both conditions must hold, so turning the switch on cannot make a non-scrolling axis
        // scroll.
        return isScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return isScrollEnabled && super.canScrollHorizontally();
    }
}
