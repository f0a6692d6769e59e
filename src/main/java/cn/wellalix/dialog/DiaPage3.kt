/*
 * A bottom-sheet dialog fragment that inflates a chosen layout and lets subclasses fill its title
 * text and content frame. type() must be called before the sheet is shown, because onCreateView
 * reads diaStyle only once. setView and setName work only after onCreateView has set mFrame and
 * mName. onStart fetches the sheet behavior from the content's parent, and closes the dialog with
 * a message if that fails. Callers can hook a one-shot callback on the first resume and a listener
 * on every dismiss.
 */
package cn.wellalix.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.view.list.list_ed.EdListView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class DiaPage3: BottomSheetDialogFragment(){

    lateinit var mView: View
    lateinit var mName: TextView
    lateinit var mFrame: FrameLayout
    /**
     * 窗口销毁回调
     */
    var nDismissListener: (()->Unit?)? = null
    protected var nExitPatentDialogEventListener: (()-> Unit?)? = null
    lateinit var ctx: Context
    /**
     * 底部弹窗的布局
     */
    protected open var diaStyle = R.layout.diapage_a
    private var nState = 0
    /**
     * onResume 时执行一次
     */
    var onCreateCompleteEvent: (()-> Unit)? = null

    private var mBehavior: BottomSheetBehavior<*>? = null

    /**
     * Returns this so the layout can be set in a call chain before showing.
     */
    fun type(style: Int):DiaPage3{
        diaStyle = style
        return this
    }

    override fun onAttach(context: Context) {
        ctx = context
        super.onAttach(context)
    }

    /**
     * 取消 fitsSystemWindows，
     * 并设置透明背景
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try{
            (this.view!!.parent.parent.parent as View).fitsSystemWindows = false
            (this.view!!.parent as ViewGroup).setBackgroundResource(android.R.color.transparent);
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null parent, the layout params declared on the layout's root are not applied.
        mView = inflater.inflate(diaStyle, null)

        mName = mView.findViewById(R.id.textName)
        mFrame = mView.findViewById(R.id.frame)

        return mView
    }

    override fun onResume() {
        super.onResume()
        onCreateCompleteEvent?.invoke()
        // Cleared after running, so a later resume, such as returning from the background, does
        // not fire it again.
        onCreateCompleteEvent = null
    }

    /**
     * Looked up on every access, so it fails if read before onCreateView has set mView.
     */
    val addButton: ImageView get() {
        return mView.findViewById<ImageView>(com.wwwie.wow.R.id.buttonAdd)
    }

    override fun onStart() {
        super.onStart()
        try {
            // The sheet behavior sits on the container holding the inflated view; if that parent
            // has none, from() throws and the dialog closes.
            mBehavior = BottomSheetBehavior.from(mView.parent as View)
        }catch (e: Exception){
            App.echo(ctx.getString(R.string.name_bug))
            dismiss()
        }
    }

    fun banDiss(){
        // Has no effect before onStart, while mBehavior is still null.
        mBehavior?.isHideable = false
    }

    protected fun setView(v: View){
        mFrame.removeAllViews()
        // -1, -1 is MATCH_PARENT for both width and height.
        mFrame.addView(v,-1,-1)
        //设置 滑动事件拦截
        setScrollingEnabled(v,true)
    }

    protected fun setName(n: String){
        mName.setText(n)
    }

    override fun onDestroy() {
        super.onDestroy()
        mFrame.removeAllViews()
    }

    fun setExitPatentDialogEventListener(listener:()-> Unit?): BottomSheetDialogFragment{
        nExitPatentDialogEventListener = listener
        return this
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        nDismissListener?.invoke()
    }

    fun setScrollingEnabled(view: View?, enabled: Boolean) {
        if (view == null) {
            return;
        }
        // Only the first matching type is changed, in this order; any other view type is left as
        // it is.
        if (view is IListView) {
            view.setScrollEnabled(enabled)
        }else if (view is EdListView) {
            view.setScrollEnabled(enabled)
        }else if (view is RecyclerView) {
            view.isNestedScrollingEnabled = enabled;
        } else if (view is NestedScrollView) {
            view.isNestedScrollingEnabled = enabled;
        } else if (view is ScrollView) {
            view.isNestedScrollingEnabled = enabled;
        }
    }
}
