/*
 * A clickable overlay offering open or cancel, with the cancel label counting down. showTips binds
 * both buttons to a listener and starts the timer, whose finish calls close on that listener. Both
 * constructors run the same inflate and timer setup.
 */
package cn.wellalix.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import cn.wellalix.R
import cn.nr19.u.UText
import cn.nr19.u.UTimer

class OpenAppTipsView : FrameLayout {

    /**
     * Stays null until showTips runs, so a timer finish before then calls nothing.
     */
    var nListener : OnShowWebOpenTipsListener?=null
    lateinit var mTimer : UTimer

    constructor(context: Context?) : super(context!!) {
        View.inflate(getContext(), R.layout.widget_tips_openapp,this)
        isClickable = true
        mTimer = UTimer().inin(getContext())
        mTimer.setOnListener(object : UTimer.OnListener {
            override fun finish() {
                nListener?.close()
            }

            // The label shows UText.to(8-c), so at c=3 it is built from 5.
            override fun count(c: Int) {
                findViewById<TextView>(R.id.buttonCancel).text = "取消（${UText.to(8-c)}）"
            }

        })
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        View.inflate(getContext(), R.layout.widget_tips_openapp,this)
        isClickable = true
        mTimer = UTimer().inin(getContext())
        mTimer.setOnListener(object : UTimer.OnListener {
            override fun finish() {
                nListener?.close()
            }

            override fun count(c: Int) {
                findViewById<TextView>(R.id.buttonCancel).text = "取消（${UText.to(8-c)}）"
            }

        })
    }

    fun showTips(l:OnShowWebOpenTipsListener) {
        nListener = l
        // Open reports id 0 with isRecord true and cancel reports id 1 with false; each then calls
        // close on the same listener.
        findViewById<TextView>(R.id.buttonOpen).setOnClickListener {
            l.onClick(0,true)
            l.close()
        }
        findViewById<TextView>(R.id.buttonCancel).setOnClickListener {
            l.onClick(1,false)
            l.close()
        }

        // Runs 8 counts at an interval of 1000, matching the 8 used in the cancel label.
        mTimer.start(8,1000)
    }

    interface OnShowWebOpenTipsListener {
        fun onClick(id:Int,isRecord: Boolean)
        fun close()
    }
}
