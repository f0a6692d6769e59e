/*
 * A callback that delivers a selection as an int code and a string mark.
 */
package cn.wellalix.page.web.c;

public interface OnElementSelectCallbackListener {
    public abstract void select(int what, String mark);
}
