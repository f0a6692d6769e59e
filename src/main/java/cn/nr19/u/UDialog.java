/*
 * Builds one Dialog for an Activity on the first show call and reuses it afterwards, sizing and
 * placing its window from the call's arguments and from fields set beforehand. Dim amount, dismiss
 * listener and window layout are applied only while dialog is null, so set them before the first
 * show or after cancle drops the dialog. Later show calls only reapply the cancelable setting and
 * show the same dialog. Outside touches reach XDialog.onClickOutside, which dismisses only when
 * isOutsideDismiss and canCelable both hold.
 */
package cn.nr19.u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.wellalix.R;

public class UDialog {
    private Activity aty;
    private float dimAmount = 0.3f;
    public boolean isOutsideDismiss = true;
    public boolean canCelable = true;
    public XDialog dialog;
    private DialogInterface.OnDismissListener onDismissListener;
    private View parent;
    private FrameLayout mFrame;
    private int height;

    public UDialog(Activity activity){
        aty = activity;
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        parent = contentView.getChildAt(0);
    }

    /**
     * Rebinds an existing instance to another activity; an already built dialog keeps its old
     * context.
     */
    public UDialog inin(Activity activity){
        aty = activity;
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        parent = contentView.getChildAt(0);
        return this;
    }

    public void setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
    }

    public void setOutsideDismiss(boolean outsideDismiss) {
        isOutsideDismiss = outsideDismiss;
    }
    /**
     * Cancels and drops the dialog, so the next show rebuilds it with current settings; dialog
     * must be non-null here.
     */
    public void cancle(){
        dialog.cancel();
        dialog = null;
    }
    /**
     * Hides but keeps the dialog, so the next show reuses its window and content view.
     */
    public void dismiss(){
        if(dialog!=null)
            dialog.dismiss();
    }
    /**
     * Builds nothing when view is null.
     */
    public Dialog show(View view, int mGrap){
        if(view==null) return null;
        // Defaults: dialogStyle animation, full width, wrap-content height, current
        // isOutsideDismiss, zero offset.
        return show(view,mGrap,R.style.dialogStyle,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,isOutsideDismiss,0,0);
    }
    /**
     * Dialog that hands a finger lift outside its decor view to onClickOutside.
     */
    public abstract static class XDialog extends Dialog{
        XDialog(Context context, int themeResId) {
            super(context, themeResId);
        }

        protected XDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        public XDialog(Context ctx){
            super(ctx);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if(isOutOfBounds(getContext(),event)){
                Fun.log("event",event.getAction());
                // Only ACTION_UP triggers onClickOutside; super still runs so the built-in
                // cancel-on-outside-touch can act as well.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    onClickOutside();
                }
            }
            return super.onTouchEvent(event);
        }
        private boolean isOutOfBounds(Context context, MotionEvent event) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
            final View decorView = getWindow().getDecorView();
            // Event coordinates are window-relative; e.g. with slop 16 and a 1080-wide decor, x
            // above 1096 or below -16 counts as outside.
            return (x < -slop) || (y < -slop)
                    || (x > (decorView.getWidth() + slop))
                    || (y > (decorView.getHeight() + slop));
        }

        protected abstract void onClickOutside();
    }

    public Dialog show(View view, int mGrap,int resid,int width,int height,boolean outHide,int x,int y){
        // On reuse, the view, gravity, animation, size and offset arguments are ignored.
        if(dialog==null){
            dialog = new XDialog(aty,R.style.Theme_Light_Dialog) {
                @Override
                protected void onClickOutside() {
                    if(isOutsideDismiss && canCelable) dialog.dismiss();
                }
            };
            Window window = dialog.getWindow();
            window.setGravity(mGrap);
            window.setWindowAnimations(resid);
            // Clears the decor padding so the content fills the requested width and height.
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = width;
            // -3 and -4 size from Fun's window data: -3 is half of size[1], e.g. 2000 gives 1000;
            // -4 is size[1] minus size[4]. Other values, including MATCH_PARENT and WRAP_CONTENT,
            // pass through.
            if(height==-3 || height==-4) {
                float[] size = Fun.系统_取窗口数据(aty);
                if(height==-4)
                    attributes.height = (int) size[1]-(int)size[4];
                else if(height==-3)
                    attributes.height = (int) size[1] / 2;
            }else
                attributes.height = height;
            attributes.dimAmount = dimAmount;
            attributes.x = x;
            attributes.y = y;
            window.setAttributes(attributes);
            // Attached only at build time, so setOnDismissListener must come first.
            if(onDismissListener!=null)
                dialog.setOnDismissListener(onDismissListener);
            dialog.setContentView(view);
        }
        // Both flags are reapplied on every call, even when the dialog is reused.
        dialog.setCanceledOnTouchOutside(outHide);
        dialog.setCancelable(canCelable);
        // An exception from show is swallowed and the dialog is still returned.
        try{
            dialog.show();
        }catch (Exception e){

        }
        return dialog;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    //x=-1 时靠右上显示
    public Dialog show(View view, int width,int height,final float x,float y){
        if(dialog==null){
            dialog = new XDialog(aty,R.style.Theme_Light_Dialog) {
                @Override
                protected void onClickOutside() {
                    if(isOutsideDismiss && canCelable) dialog.dismiss();
                }
            };
            Window window = dialog.getWindow();
            if(x==-1)
                window.setGravity(Gravity.END | Gravity.TOP);
            else
                window.setGravity(Gravity.START | Gravity.TOP);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = width;
            attributes.height = height;
            attributes.dimAmount = dimAmount;
            attributes.x = (int) x;
            attributes.y = (int) y;
            window.setAttributes(attributes);
            if(onDismissListener!=null)
                dialog.setOnDismissListener(onDismissListener);
            dialog.setContentView(view);
            // Unlike the eight-argument show, outside-touch cancel is set only when the dialog is
            // built.
            dialog.setCanceledOnTouchOutside(isOutsideDismiss);
        }

        dialog.setCancelable(canCelable);
        // Not wrapped in try, so a failure here reaches the caller.
        dialog.show();
        return dialog;
    }

}
