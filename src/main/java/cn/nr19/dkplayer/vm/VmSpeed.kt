/*
 * A speed picker for a video controller that starts hidden. It inflates a layout with twelve
 * TextViews, one for each fixed rate from 0.5 to 4.0, and reports taps through
 * onClickSpeedListener. A tap does not change playback or the highlighted row: the host receives
 * the rate, applies it, and calls setSpeed to move the selection. Both constructors run the same
 * steps in the same order: inflate, select 1.0, wire the twelve listeners, then hide. As an
 * IControlComponent it keeps the ControlWrapper passed to attach but does nothing on visibility,
 * player, play-state, progress or lock callbacks, so the caller must show it.
 */
package cn.nr19.dkplayer.vm

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.TextView
import cn.wellalix.R
import xyz.doikki.videoplayer.controller.ControlWrapper
import xyz.doikki.videoplayer.controller.IControlComponent

class VmSpeed: FrameLayout, IControlComponent {

    /**
     * Assigned only in attach; reading it before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controlWrapper: ControlWrapper

    /**
     * Used when the view is built in code. View.inflate with this as root adds the layout's views
     * as children of this FrameLayout, which lets the findViewById calls below resolve them.
     */
    constructor(context: Context) : super(context) {
        View.inflate(getContext(),R.layout.vm_speed,this)

        // This must come after inflate because setSpeed looks up all twelve TextViews; 1.0
        // highlights t10 as the starting state.
        setSpeed(1.0f)

        // Each tap only forwards its fixed rate. With no listener set, the safe call makes the tap
        // do nothing, and the highlight stays put until setSpeed is called.
        findViewById<TextView>(R.id.t05).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(0.5f)
            }
        })
        findViewById<TextView>(R.id.t08).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(0.8f)
            }
        })
        findViewById<TextView>(R.id.t10).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.0f)
            }
        })
        findViewById<TextView>(R.id.t12).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.2f)
            }
        })
        findViewById<TextView>(R.id.t13).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.3f)
            }
        })
        findViewById<TextView>(R.id.t15).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.5f)
            }
        })
        findViewById<TextView>(R.id.t17).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.7f)
            }
        })
        findViewById<TextView>(R.id.t20).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.0f)
            }
        })
        findViewById<TextView>(R.id.t23).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.3f)
            }
        })
        findViewById<TextView>(R.id.t25).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.5f)
            }
        })
        findViewById<TextView>(R.id.t30).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(3.0f)
            }
        })
        findViewById<TextView>(R.id.t40).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(4.0f)
            }
        })

        // Starts hidden, and onVisibilityChanged is empty, so the controller's show and hide calls
        // never reveal it; the host has to set visibility itself.
        visibility = GONE
    }
    /**
     * Used when the view is inflated from XML. It repeats the code-path constructor step for step,
     * so any change to the set of rates or ids must be made in both constructors.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        View.inflate(getContext(),R.layout.vm_speed,this)

        setSpeed(1.0f)

        findViewById<TextView>(R.id.t05).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(0.5f)
            }
        })
        findViewById<TextView>(R.id.t08).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(0.8f)
            }
        })
        findViewById<TextView>(R.id.t10).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.0f)
            }
        })
        findViewById<TextView>(R.id.t12).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.2f)
            }
        })
        findViewById<TextView>(R.id.t13).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.3f)
            }
        })
        findViewById<TextView>(R.id.t15).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.5f)
            }
        })
        findViewById<TextView>(R.id.t17).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(1.7f)
            }
        })
        findViewById<TextView>(R.id.t20).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.0f)
            }
        })
        findViewById<TextView>(R.id.t23).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.3f)
            }
        })
        findViewById<TextView>(R.id.t25).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(2.5f)
            }
        })
        findViewById<TextView>(R.id.t30).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(3.0f)
            }
        })
        findViewById<TextView>(R.id.t40).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onClickSpeedListener?.invoke(4.0f)
            }
        })

        visibility = GONE
    }

    /**
     * Null by default, so taps do nothing until the host assigns it. It only ever receives one of
     * the twelve literals, for example 1.5f from t15.
     */
    var onClickSpeedListener:((Float)->Unit)? = null

    /**
     * Clears all twelve rows first so that at most one stays selected, then picks a row by exact
     * Float equality. setSpeed(1.5f) selects t15, while a value off the list, such as 1.25f, or a
     * computed 1.2000001f, matches no branch and leaves every row unselected.
     */
    fun setSpeed(speed:Float){
        findViewById<TextView>(R.id.t05).isSelected = false
        findViewById<TextView>(R.id.t08).isSelected = false
        findViewById<TextView>(R.id.t10).isSelected = false
        findViewById<TextView>(R.id.t12).isSelected = false
        findViewById<TextView>(R.id.t13).isSelected = false
        findViewById<TextView>(R.id.t15).isSelected = false
        findViewById<TextView>(R.id.t17).isSelected = false
        findViewById<TextView>(R.id.t20).isSelected = false
        findViewById<TextView>(R.id.t23).isSelected = false
        findViewById<TextView>(R.id.t25).isSelected = false
        findViewById<TextView>(R.id.t30).isSelected = false
        findViewById<TextView>(R.id.t40).isSelected = false

        // There is no else branch, so an unmatched speed is accepted without error and only clears
        // the highlight.
        when (speed){
            0.5f -> findViewById<TextView>(R.id.t05).isSelected = true
            0.8f -> findViewById<TextView>(R.id.t08).isSelected = true
            1.0f -> findViewById<TextView>(R.id.t10).isSelected = true
            1.2f -> findViewById<TextView>(R.id.t12).isSelected = true
            1.3f -> findViewById<TextView>(R.id.t13).isSelected = true
            1.5f -> findViewById<TextView>(R.id.t15).isSelected = true
            1.7f -> findViewById<TextView>(R.id.t17).isSelected = true
            2.0f -> findViewById<TextView>(R.id.t20).isSelected = true
            2.3f -> findViewById<TextView>(R.id.t23).isSelected = true
            2.5f -> findViewById<TextView>(R.id.t25).isSelected = true
            3.0f -> findViewById<TextView>(R.id.t30).isSelected = true
            4.0f -> findViewById<TextView>(R.id.t40).isSelected = true
        }
    }

    /**
     * Keeps the wrapper handed over when the controller adds this component.
     */
    override fun attach(controlWrapper: ControlWrapper) {
        this.controlWrapper = controlWrapper
    }

    override fun getView(): View {
        return this
    }

    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {

    }

    /**
     * Player state, play state, progress and lock changes are all ignored; the highlighted rate
     * changes only through setSpeed.
     */
    override fun onPlayerStateChanged(playerState: Int) {

    }

    override fun onPlayStateChanged(playState: Int) {

    }

    override fun setProgress(duration: Int, position: Int) {

    }

    override fun onLockStateChanged(isLocked: Boolean) {

    }

}
