// Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseItemDraggableAdapter: no caller turns dragging on, so only switching it off remains.
package com.chad.library.adapter.base;

import android.view.View;
import java.util.List;

public abstract class BaseItemDraggableAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    protected View.OnLongClickListener mOnToggleViewLongClickListener;

    public BaseItemDraggableAdapter(int layoutResId, List<T> data) { super(layoutResId, data); }

    public BaseItemDraggableAdapter(List<T> data) { super(data); }

    public void disableDragItem() { mOnToggleViewLongClickListener = null; }
}
