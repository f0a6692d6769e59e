// Stand-in for EasyFloat: a float view added over the activity's decor view, shown and hidden by its tag.
package com.lzf.easyfloat

import android.app.Activity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.interfaces.OnFloatCallbacks
import com.lzf.easyfloat.interfaces.OnInvokeView

class EasyFloat {

    class Builder(private val activity: Activity) {
        private var layoutId = 0
        private var invokeView: OnInvokeView? = null
        private var dragEnable = false
        private var widthMatch = false
        private var heightMatch = false
        private var callbacks: OnFloatCallbacks? = null
        private var tag: String? = null

        fun setLayout(layoutId: Int, invokeView: OnInvokeView? = null) = apply { this.layoutId = layoutId; this.invokeView = invokeView }

        /** Only the current activity's window is used, whatever the pattern. */
        fun setShowPattern(showPattern: ShowPattern) = this

        fun setDragEnable(dragEnable: Boolean) = apply { this.dragEnable = dragEnable }

        fun setMatchParent(widthMatch: Boolean = false, heightMatch: Boolean = false) =
            apply { this.widthMatch = widthMatch; this.heightMatch = heightMatch }

        fun registerCallbacks(callbacks: OnFloatCallbacks) = apply { this.callbacks = callbacks }

        fun setTag(floatTag: String?) = apply { tag = floatTag }

        fun show() {
            val decor = activity.window.decorView as FrameLayout
            val view = LayoutInflater.from(activity).inflate(layoutId, decor, false)
            view.layoutParams = FrameLayout.LayoutParams(
                if (widthMatch) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT,
                if (heightMatch) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT)
            invokeView?.invoke(view)
            val cb = callbacks
            view.setOnTouchListener(object : View.OnTouchListener {
                var lastX = 0f
                var lastY = 0f
                override fun onTouch(v: View, e: MotionEvent): Boolean {
                    cb?.touchEvent(v, e)
                    if (!dragEnable) return false
                    when (e.actionMasked) {
                        MotionEvent.ACTION_MOVE -> {
                            v.x += e.rawX - lastX
                            v.y += e.rawY - lastY
                            cb?.drag(v, e)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> cb?.dragEnd(v)
                    }
                    lastX = e.rawX
                    lastY = e.rawY
                    return true
                }
            })
            decor.addView(view)
            // A repeated tag replaces the entry in this stub, leaving the earlier view on screen
            // where it can no longer be shown or hidden, while EasyFloat refuses a repeated tag
            // and reports createdResult false.
            floats[tag] = Pair(view, cb)
            cb?.createdResult(true, null, view)
            cb?.show(view)
        }
    }

    companion object {
        private val floats = HashMap<String?, Pair<View, OnFloatCallbacks?>>()

        @JvmStatic
        fun with(activity: Activity) = Builder(activity)

        @JvmStatic
        fun show(activity: Activity, tag: String? = null) = showAppFloat(tag)

        @JvmStatic
        fun showAppFloat(tag: String? = null) {
            floats[tag]?.let { (view, cb) -> view.visibility = View.VISIBLE; cb?.show(view) }
        }

        @JvmStatic
        fun hideAppFloat(tag: String? = null) {
            floats[tag]?.let { (view, cb) -> view.visibility = View.GONE; cb?.hide(view) }
        }
    }
}
