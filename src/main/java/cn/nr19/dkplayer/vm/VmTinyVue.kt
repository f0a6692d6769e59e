/*
 * A small overlay for a tiny-window player. It inflates a layout with full-screen, play and close
 * buttons, binds them with ButterKnife, and forwards taps on all three to one clickListener, which
 * tells them apart by the View it receives. It shows itself only when the controller reports it
 * visible while the wrapper is in tiny-screen mode, and it mirrors play state through the play
 * button's selected flag. attach must run first, since the visible path and the buffering states
 * read controlWrapper.
 */
package cn.nr19.dkplayer.vm

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import cn.wellalix.R
import xyz.doikki.videoplayer.controller.ControlWrapper
import xyz.doikki.videoplayer.controller.IControlComponent
import xyz.doikki.videoplayer.player.VideoView

class VmTinyVue : FrameLayout, IControlComponent {

    private lateinit var controlWrapper: ControlWrapper

    /**
     * Filled by ButterKnife.bind in the constructors; it cannot be used before that.
     */
    @BindView(R.id.btnPlay)
    lateinit var btnPlay: ImageView

    constructor(context: Context) : super(context) {
        View.inflate(getContext(),R.layout.vm_tiny,this)
        // Binding must follow inflate so the ids exist under this view; it sets btnPlay and wires
        // the @OnClick handler.
        ButterKnife.bind(this,this)

        visibility = GONE
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        View.inflate(getContext(),R.layout.vm_tiny,this)
        ButterKnife.bind(this,this)

        visibility = GONE
    }
    var clickListener :((View) -> Unit)? = null

    /**
     * One handler serves all three buttons, so the host checks v or its id to decide between full
     * screen, play and close. With no listener set, taps are ignored.
     */
    @OnClick(R.id.btnFullScreen,R.id.btnPlay,R.id.btnClose)
    fun click(v:View){
         clickListener?.invoke(v)
    }

    override fun attach(controlWrapper: ControlWrapper) {
        this.controlWrapper = controlWrapper
    }

    override fun getView(): View {
        return this
    }

    /**
     * For example, isVisible true with isTinyScreen false gives GONE, so the overlay stays hidden
     * over a normal-size player.
     */
    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {
        if (isVisible){
           if (controlWrapper.isTinyScreen){
               visibility = VISIBLE
           }else{
               visibility = GONE
            }
        }else{
            visibility = GONE
        }
    }

    override fun onPlayerStateChanged(playerState: Int) {

    }

    override fun onPlayStateChanged(playState: Int) {
        // other states leave the button unchanged
        when (playState) {
            VideoView.STATE_ERROR, VideoView.STATE_PREPARING, VideoView.STATE_PREPARED -> {
                btnPlay.isSelected = false
            }
            VideoView.STATE_PLAYING ->{
                btnPlay.isSelected = true
            }
            VideoView.STATE_PAUSED -> {
                btnPlay.isSelected =  false
            }
            VideoView.STATE_BUFFERING, VideoView.STATE_BUFFERED ->{
                // These states follow the player's live isPlaying instead of setting a fixed
                // selection.
                btnPlay.isSelected = controlWrapper.isPlaying
            }
            // Marks the button selected, the same as STATE_PLAYING.
            VideoView.STATE_START_ABORT -> {
                btnPlay.isSelected = true
            }
        }
    }

    override fun setProgress(duration: Int, position: Int) {


    }

    override fun onLockStateChanged(isLocked: Boolean) {


    }


}
