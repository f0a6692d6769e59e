// Stand-in for BaseRecyclerViewAdapterHelper 2.x BaseQuickAdapter: a RecyclerView adapter over a list with a header, an empty view and click listeners.
package com.chad.library.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    private static final int HEADER = Integer.MIN_VALUE, EMPTY = Integer.MIN_VALUE + 1;
    protected Context mContext;
    protected List<T> mData;
    private final int mLayoutResId;
    private LinearLayout mHeader;
    private FrameLayout mEmpty;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;
    private RequestLoadMoreListener mLoadMoreListener;
    private boolean mLoadMoreEnable;

    public interface OnItemClickListener { void onItemClick(BaseQuickAdapter adapter, View view, int position); }
    public interface OnItemLongClickListener { boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position); }
    public interface OnItemChildClickListener { void onItemChildClick(BaseQuickAdapter adapter, View view, int position); }
    public interface RequestLoadMoreListener { void onLoadMoreRequested(); }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data == null ? new ArrayList<>() : data;
    }

    public BaseQuickAdapter(List<T> data) { this(0, data); }

    protected abstract void convert(K helper, T item);

    protected int getDefItemViewType(int position) { return 0; }

    int getLayoutId(int viewType) { return mLayoutResId; }

    public int getHeaderLayoutCount() { return mHeader != null && mHeader.getChildCount() > 0 ? 1 : 0; }

    private boolean showEmpty() { return mData.isEmpty() && mEmpty != null; }

    @Override
    public int getItemCount() { return getHeaderLayoutCount() + (showEmpty() ? 1 : mData.size()); }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeaderLayoutCount()) return HEADER;
        return showEmpty() ? EMPTY : getDefItemViewType(position - getHeaderLayoutCount());
    }

    /**
     * Only records the context. The library also gives header and empty rows the full span in a
     * GridLayoutManager, which this stub does not.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) { mContext = recyclerView.getContext(); }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        if (viewType == HEADER || viewType == EMPTY) {
            View v = viewType == HEADER ? mHeader : mEmpty;
            if (v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            return (K) new BaseViewHolder(v);
        }
        K h = (K) new BaseViewHolder(LayoutInflater.from(mContext).inflate(getLayoutId(viewType), parent, false));
        h.adapter = this;
        h.itemView.setOnClickListener(v -> {
            int p = h.getLayoutPosition() - getHeaderLayoutCount();
            if (mOnItemClickListener != null && p >= 0) mOnItemClickListener.onItemClick(this, v, p);
        });
        h.itemView.setOnLongClickListener(v -> {
            int p = h.getLayoutPosition() - getHeaderLayoutCount();
            return mOnItemLongClickListener != null && p >= 0 && mOnItemLongClickListener.onItemLongClick(this, v, p);
        });
        return h;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int type = holder.getItemViewType();
        if (type == HEADER || type == EMPTY) return;
        int p = position - getHeaderLayoutCount();
        convert(holder, mData.get(p));
        // Asks for more on every bind of the last item, with no footer and no loading state. The
        // library shows a load-more footer and asks again only after the load is marked complete.
        if (mLoadMoreEnable && mLoadMoreListener != null && p == mData.size() - 1) mLoadMoreListener.onLoadMoreRequested();
    }

    /**
     * Only sets the adapter. The library also keeps the RecyclerView and throws when the adapter
     * is bound a second time.
     */
    public void bindToRecyclerView(RecyclerView recyclerView) { recyclerView.setAdapter(this); }

    public View getViewByPosition(RecyclerView recyclerView, int position, int viewId) {
        RecyclerView.ViewHolder h = recyclerView.findViewHolderForLayoutPosition(position + getHeaderLayoutCount());
        return h == null ? null : h.itemView.findViewById(viewId);
    }

    public void addHeaderView(View header) {
        if (mHeader == null) {
            mHeader = new LinearLayout(header.getContext());
            mHeader.setOrientation(LinearLayout.VERTICAL);
            mHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        mHeader.addView(header);
        notifyDataSetChanged();
    }

    public void removeAllHeaderView() {
        if (mHeader == null) return;
        mHeader.removeAllViews();
        notifyDataSetChanged();
    }

    /** Shown in place of the items while the list is empty. */
    public void setEmptyView(View emptyView) {
        if (mEmpty == null) {
            mEmpty = new FrameLayout(emptyView.getContext());
            mEmpty.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mEmpty.removeAllViews();
        mEmpty.addView(emptyView);
        notifyDataSetChanged();
    }

    public void setEmptyView(int layoutResId, ViewGroup parent) {
        setEmptyView(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) { mLoadMoreListener = listener; }

    public void setEnableLoadMore(boolean enable) { mLoadMoreEnable = enable; }

    public OnItemClickListener getOnItemClickListener() { return mOnItemClickListener; }

    public void setOnItemClickListener(OnItemClickListener listener) { mOnItemClickListener = listener; }

    public OnItemLongClickListener getOnItemLongClickListener() { return mOnItemLongClickListener; }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) { mOnItemLongClickListener = listener; }

    public OnItemChildClickListener getOnItemChildClickListener() { return mOnItemChildClickListener; }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) { mOnItemChildClickListener = listener; }
}
