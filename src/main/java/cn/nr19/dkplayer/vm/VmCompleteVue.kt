/*
 * Shows a replay overlay when playback finishes and hides it for every other play state. It plugs
 * into the player's controller as a component: attach hands over the ControlWrapper, and the
 * player pushes state changes through the IControlComponent callbacks. Clicks on the replay and
 * back buttons are handed to clickListener, which decides what each button does.
 */
package cn.nr19.dkplayer.vm

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout

import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.nr19.dkplayer.VmPlayer

import xyz.doikki.videoplayer.controller.ControlWrapper
import xyz.doikki.videoplayer.controller.IControlComponent

/**
 * 完成
 */
class VmCompleteVue: FrameLayout, IControlComponent {

    private lateinit var controlWrapper: ControlWrapper
    var isTuodong: Boolean = false

    /**
     * Receives the clicked view for both buttons, so the listener must tell them apart by id;
     * while null, clicks do nothing.
     */
    var clickListener: ((View) -> Unit)? = null

    /**
     * Both constructors inflate the same layout into this frame and bind the click handler before
     * hiding the view, so the overlay stays invisible until a completed state arrives.
     */
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.vm_complete,this);
        ButterKnife.bind(this, this);
        visibility = View.GONE;
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        inflate(getContext(), R.layout.vm_complete,this);
        ButterKnife.bind(this, this);
        visibility = View.GONE;
    }

    @OnClick(R.id.btnRePlay, R.id.btnBack)
    fun click(view: View) {
        clickListener?.let {
            it(view);
        };
    }

    override fun attach(controlWrapper: ControlWrapper) {
        this.controlWrapper = controlWrapper;
    }

    override fun getView(): View {
        return this;
    }

    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {

    }

    override fun onPlayerStateChanged(playerState: Int) {

    }

    override fun onPlayStateChanged(playState: Int) {
        // Any other state hides the overlay, so restarting playback removes it without an explicit
        // call.
        if (playState == VmPlayer.STATE_PLAYBACK_COMPLETED) {
            visibility = View.VISIBLE;
        }else{
            visibility = View.GONE;
        }
    }

    override fun setProgress(duration: Int, position: Int) {

    }

    override fun onLockStateChanged(isLocked: Boolean) {

    }
}
