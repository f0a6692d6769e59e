/*
 * Bottom sheet fragment that inflates a frame layout and lets subclasses place one content view
 * inside it. ctx is captured in onAttach, and onCreateView sets mView and mFrame.
 * onActivityCreated then adjusts the sheet's parent views. onResume runs onCreateCompleteEvent
 * once and clears it. onDismiss calls nDismissListener on every dismissal.
 */
package cn.wellalix.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.wellalix.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class NullBottomDialogFragment : BottomSheetDialogFragment() {
    /**
     * 根布局
     */
    lateinit var mView: View
    /**
     * 容器
     */
    var mFrame: FrameLayout? = null

    /**
     * 上下文
     */
    lateinit var ctx: Context

    override fun onAttach(activity: Context) {
        // Set before the super call, so ctx is ready once attachment completes.
        ctx = activity

        super.onAttach(activity)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The three-level parent walk and the casts can fail; any exception is only printed, so
        // the sheet still shows without these changes.
        super.onActivityCreated(savedInstanceState)
        //全屏
        try {
            (view!!.parent.parent.parent!! as View).setFitsSystemWindows(false)
            (view!!.parent!! as ViewGroup).setBackgroundResource(android.R.color.transparent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with a null root, so the XML root's layout params are not applied here.
        mView = inflater.inflate(R.layout.dialog_nullframe, null)
        mFrame = mView.findViewById(R.id.frameContent)
        return mView
    }

    /**
     * 设置视图
     * @param v
     */
    protected fun setView(v: View) {
        // Replaces any earlier content; before onCreateView sets mFrame, both calls do nothing.
        mFrame?.removeAllViews()
        mFrame?.addView(v)

    }

    /**
     * 设置颜色
     */
    protected fun setBackColor(color:Int){
        // Needs onCreateView to have run, since mView is lateinit.
        mView.setBackgroundColor(color)
    }



    /**
     * 创建完毕
     */
    var onCreateCompleteEvent:(()->Unit)?=null
    /**
     * 取消
     */
    var nDismissListener:(()->Unit)?=null

    override fun onResume() {
        super.onResume()
        // Runs after the view exists, so the handler can use mView and the frame.
        onCreateCompleteEvent?.invoke()
        // Cleared so later resumes do not run the setup again.
        onCreateCompleteEvent = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Not cleared, so it fires on each dismissal.
        nDismissListener?.invoke()
    }
}
