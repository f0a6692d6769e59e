/*
 * Provides the main playback control bar: a seek bar, current and total time labels, a play button
 * and two alternative headers for normal and full screen. The player calls setProgress repeatedly,
 * and this maps the position into the seek bar's range and the buffered percentage into its
 * secondary progress. A user drag sets isTuodong, which stops those updates and the fade-out timer
 * until release, and then seeks to the chosen point. Button clicks go to clickListener. attach
 * must run before any player callback or drag, because each of those reads the lateinit
 * controlWrapper.
 */
package cn.nr19.dkplayer.vm

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R

import xyz.doikki.videoplayer.controller.ControlWrapper
import xyz.doikki.videoplayer.controller.IControlComponent
import xyz.doikki.videoplayer.player.VideoView
import xyz.doikki.videoplayer.util.PlayerUtils

class VmDefaultVue : FrameLayout, IControlComponent {
    @BindView(R.id.frameHeadDefaultDisplay) lateinit var frameHeadDefaultDisplay: View;
    @BindView(R.id.frameHeadFullDisplay) lateinit var frameHeadFullDisplay: View;
    @BindView(R.id.ttCurTime) lateinit var ttCurTime: TextView;
    @BindView(R.id.ttTotalTime) lateinit var ttTotalTime: TextView;
    /**
     * Its max is the scale for every position conversion in this class.
     */
    @BindView(R.id.seekBar) lateinit var seekProgress: SeekBar;
    @BindView(R.id.btnPlay) lateinit var btnPlay: ImageView;

    private lateinit var controlWrapper: ControlWrapper;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; setProgress returns early
     * while it is set, so player updates cannot move the thumb under the user's finger.
     */
    var isTuodong: Boolean = false;

    var clickListener: ((View) -> Unit)? = null;

    /**
     * Binding must come before the listener is set, because seekProgress is a lateinit filled by
     * ButterKnife and would throw if it were read first.
     */
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.vm_default,this);
        ButterKnife.bind(this,this);

        seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // setProgress also changes the progress, which fires this callback, so only user
                // drags update the time label here.
                if (!fromUser) {
                    return;
                }

                val duration = controlWrapper.duration;
                // duration is a Long, so the product cannot overflow Int; multiplying before
                // dividing keeps precision, e.g. duration 60000, progress 500, max 1000 gives
                // 30000.
                val newPosition: Long = duration * progress / seekProgress.max;
                ttCurTime.text = PlayerUtils.stringForTime(newPosition.toInt());

            }

            // Pausing progress updates and the fade-out keeps the controls on screen and stops the
            // bar from being overwritten during the drag.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTuodong = true;
                controlWrapper.stopProgress();
                controlWrapper.stopFadeOut();
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTuodong = false;

                val duration = controlWrapper.duration;
                val newPosition: Long = duration * findViewById<SeekBar>(R.id.seekBar).progress / seekProgress.max;
                // The steps here reverse onStartTrackingTouch: seek first, then resume progress
                // updates and the fade-out timer.
                controlWrapper.seekTo(newPosition);
                controlWrapper.startProgress();

                controlWrapper.startFadeOut();
            }
        });

        visibility = View.GONE;
    }

    /**
     * Used for XML inflation; it repeats the same setup as the other constructor, so a change to
     * one must be copied to the other.
     */
    constructor(context: Context, attributeSet: AttributeSet) : super(context,attributeSet) {
        inflate(getContext(), R.layout.vm_default,this);
        ButterKnife.bind(this,this);

        seekProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) {
                    return;
                }

                val duration = controlWrapper.duration;
                val newPosition: Long = duration * progress / seekProgress.max;
                ttCurTime.text = PlayerUtils.stringForTime(newPosition.toInt());

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTuodong = true;
                controlWrapper.stopProgress();
                controlWrapper.stopFadeOut();
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTuodong = false;

                val duration = controlWrapper.duration;
                val newPosition: Long = duration * findViewById<SeekBar>(R.id.seekBar).progress / seekProgress.max;
                controlWrapper.seekTo(newPosition);
                controlWrapper.startProgress();

                controlWrapper.startFadeOut();
            }
        });
        visibility = View.GONE;
    }

    @OnClick(
        R.id.btnBack,
        R.id.btnSpeed,
        R.id.btnNext,
        R.id.btnPlay,
        R.id.btnFull,
        R.id.btnTiny)
    /**
     * All six buttons share one listener that tells them apart by view id; this class does not
     * play, seek or change screen mode itself.
     */
    fun click(view: View) {
        clickListener?.let {
            it(view);
        }
    }

    override fun attach(controlWrapper: ControlWrapper) {
        this.controlWrapper = controlWrapper;
    }

    override fun getView(): View {
        return this;
    }

    /**
     * In tiny-screen mode the bar stays hidden even when the controller asks to show it.
     */
    override fun onVisibilityChanged(isVisible: Boolean, anim: Animation?) {
        visibility = if (isVisible) {
            if (controlWrapper.isTinyScreen()) View.GONE else View.VISIBLE
        } else {
            View.GONE
        };
    }

    override fun onPlayerStateChanged(playerState: Int) {
        when (playerState) {
            // Normal and full screen switch between the two headers. Other player states leave
            // them unchanged.
            VideoView.PLAYER_NORMAL -> {
                frameHeadFullDisplay.visibility = View.GONE;
                frameHeadDefaultDisplay.visibility = View.VISIBLE;
                // The tiny-window button is offered only in normal mode and is hidden in full
                // screen.
                findViewById<ImageView>(R.id.btnTiny).visibility = View.VISIBLE;
            }
            VideoView.PLAYER_FULL_SCREEN -> {
                frameHeadFullDisplay.visibility = View.VISIBLE;
                frameHeadDefaultDisplay.visibility = View.GONE;
                findViewById<ImageView>(R.id.btnTiny).visibility = View.GONE;
            }
        }
    }

    /**
     * Only changes the speed button's label; the actual speed is set elsewhere.
     */
    fun setSpeed(string: String) {
        findViewById<TextView>(R.id.btnSpeed).text = string;
    }

    override fun onPlayStateChanged(playState: Int) {
        when (playState) {
            // Idle and completed reset both bars. The play button's selected state follows
            // isPlaying for every state.
            VideoView.STATE_IDLE -> {
                this.seekProgress.progress = 0;
                this.seekProgress.secondaryProgress = 0;
            }
            VideoView.STATE_PLAYBACK_COMPLETED -> {
                seekProgress.progress = 0;
                seekProgress.secondaryProgress = 0;
            }
        }

        btnPlay.setSelected(controlWrapper.isPlaying);
    }

    override fun setProgress(duration: Int, position: Int) {
        if (isTuodong)
            return;
        if (duration > 0) {
            this.seekProgress.isEnabled = true;
            // For example, position 15000 with duration 60000 gives 0.25, and with max 1000 that
            // gives progress 250; a duration of zero or less disables the bar instead.
            val pos: Double = position * 1.0 / duration;
            val progress: Double = this.seekProgress.max * pos;
            this.seekProgress.progress = progress.toInt();
        }else{
            this.seekProgress.isEnabled = false;
        }

        val percent = this.controlWrapper.bufferedPercentage;
        // The percentage is scaled by 10, so 40 gives 400; at 95 or more the buffer bar is filled
        // to max.
        if (percent >= 95) {
            this.seekProgress.secondaryProgress = seekProgress.max;
        }else{
            this.seekProgress.secondaryProgress = percent * 10;
        }

        // The time labels update even when the duration is zero or negative and the bar is
        // disabled.
        ttTotalTime.text = PlayerUtils.stringForTime(duration);
        ttCurTime.text = PlayerUtils.stringForTime(position);
    }

    override fun onLockStateChanged(isLocked: Boolean) {

    }
}
