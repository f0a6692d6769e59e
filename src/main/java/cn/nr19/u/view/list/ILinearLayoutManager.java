/*
 * Lets a LinearLayoutManager's scrolling be turned off and on again. The flag starts true, so by
 * default the class behaves like its base class.
 */
package cn.nr19.u.view.list;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/** A LinearLayoutManager whose scrolling can be switched off. */
public class ILinearLayoutManager extends LinearLayoutManager {
    private boolean isScrollEnabled = true;

    public ILinearLayoutManager(Context context) {
        super(context);
    }

    public boolean isScrollEnabled() {
        return isScrollEnabled;
    }

    public void setScrollEnabled(boolean b) {
        isScrollEnabled = b;
    }

    @Override
    public boolean canScrollVertically() {
        // Off overrides the orientation; on simply defers to the base manager.
        return isScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return isScrollEnabled && super.canScrollHorizontally();
    }
}
