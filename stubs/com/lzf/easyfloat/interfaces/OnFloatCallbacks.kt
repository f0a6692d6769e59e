// Stand-in for EasyFloat's OnFloatCallbacks: the float's life and touch events.
package com.lzf.easyfloat.interfaces

import android.view.MotionEvent
import android.view.View

interface OnFloatCallbacks {
    fun createdResult(isCreated: Boolean, msg: String?, view: View?)
    fun show(view: View)
    fun hide(view: View)
    fun dismiss()
    fun touchEvent(view: View, motionEvent: MotionEvent)
    fun drag(view: View, motionEvent: MotionEvent)
    fun dragEnd(view: View)
}
