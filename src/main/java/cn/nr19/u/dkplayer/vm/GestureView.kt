/*
 * Implements the player's gesture component. The controller attaches a ControlWrapper, then for
 * each swipe calls onStartSlide, a stream of change callbacks and onStopSlide. The view stays GONE
 * between swipes and shows one centred label, whose text the latest change callback replaces.
 * Playback, progress and lock events are ignored.
 */
package cn.nr19.u.dkplayer.vm

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView
import cn.nr19.u.Fun
import xyz.doikki.videoplayer.controller.ControlWrapper
import xyz.doikki.videoplayer.controller.IGestureComponent
import xyz.doikki.videoplayer.util.PlayerUtils

/**
 * Shows, in the middle of the player and only while a swipe lasts, what the swipe changes:
 * the target position, the brightness or the volume.
 */
class GestureView(context: Context) : FrameLayout(context), IGestureComponent {

    /**
     * Set by attach; calling onStartSlide before attach would throw.
     */
    private lateinit var controlWrapper: ControlWrapper

    private val text = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 16f
        setBackgroundColor(0x99000000.toInt())
        val p = Fun.dip2px(context, 12)
        // Horizontal padding is 12dp and vertical padding is half that; at density 2 that is 24px
        // and 12px.
        setPadding(p, p / 2, p, p / 2)
    }

    init {
        addView(text, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = GONE
    }

    override fun attach(controlWrapper: ControlWrapper) {
        this.controlWrapper = controlWrapper
    }

    override fun getView(): View = this

    override fun onStartSlide() {
        // The other controls step aside while the feedback shows.
        controlWrapper.hide()
        // Cleared so that the text from the previous swipe does not show before the first change
        // arrives.
        text.text = ""
        visibility = VISIBLE
    }

    override fun onStopSlide() {
        visibility = GONE
    }

    override fun onPositionChange(slidePosition: Int, currentPosition: Int, duration: Int) {
        // Equal positions count as forward. For example, sliding to 90000 from 60000 shows the
        // forward arrow followed by the two times.
        text.text = (if (slidePosition >= currentPosition) "▶▶ " else "◀◀ ") +
                PlayerUtils.stringForTime(slidePosition) + " / " + PlayerUtils.stringForTime(duration)
    }

    override fun onBrightnessChange(percent: Int) {
        text.text = "亮度 $percent%"
    }

    override fun onVolumeChange(percent: Int) {
        text.text = "音量 $percent%"
    }

    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {}

    override fun onPlayStateChanged(playState: Int) {}

    override fun onPlayerStateChanged(playerState: Int) {}

    override fun setProgress(duration: Int, position: Int) {}

    override fun onLockStateChanged(isLocked: Boolean) {}
}
