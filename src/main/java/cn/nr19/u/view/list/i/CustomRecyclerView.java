/*
 * The check runs only on ACTION_DOWN, before the event reaches RecyclerView, so the decision holds
 * for the whole gesture. The parent clears the request itself when the next gesture starts.
 */
package cn.nr19.u.view.list.i;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView that keeps its own swipe from the parent while it can still scroll sideways. */
public class CustomRecyclerView extends RecyclerView {

    public CustomRecyclerView(Context context) {
        super(context);
    }

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(canScrollHorizontally(1) || canScrollHorizontally(-1));
        return super.dispatchTouchEvent(ev);
    }
}
