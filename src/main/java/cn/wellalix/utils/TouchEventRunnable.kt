/*
 * Replays a touch at one point: a down event, an optional pause, then an up event. Both events
 * carry the same down time, so the system reads them as one gesture.
 */
package cn.wellalix.utils

import android.app.Instrumentation
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Injects a tap (or a long press) at screen coordinates; must run off the main thread.
 */
class TouchEventRunnable(private val x: Int, private val y: Int, private val longPress: Boolean) : Runnable {
    override fun run() {
        try {
            val inst = Instrumentation()
            val down = SystemClock.uptimeMillis()
            inst.sendPointerSync(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
            // The pause runs 100 ms past the long-press timeout, so the press is held long enough
            // to count; with a 500 ms timeout the up comes about 600 ms after the down.
            if (longPress) Thread.sleep(ViewConfiguration.getLongPressTimeout() + 100L)
            inst.sendPointerSync(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
