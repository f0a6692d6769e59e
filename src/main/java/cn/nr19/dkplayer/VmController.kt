/*
 * Builds the gesture-enabled control layer for VmPlayer and sends every button tap to one
 * listener, which acts on the tapped view's id. The default, tiny and complete views all share
 * btnClickListenern. curPlayState keeps the last state that onPlayStateChanged reported, so the
 * play button can choose between replaying and toggling. A speed picked in the speed panel goes to
 * vmPlayer.setSpeed, and that method calls back into onSpeedChange so both speed displays update.
 * When playback completes or fails, the controls are unlocked and every component fades in.
 */
package cn.nr19.dkplayer

import android.content.Context
import android.view.View
import android.view.animation.AlphaAnimation
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.FloatPlayerUtils
import cn.nr19.dkplayer.vm.VmCompleteVue
import cn.nr19.dkplayer.vm.VmDefaultVue
import cn.nr19.dkplayer.vm.VmSpeed
import cn.nr19.dkplayer.vm.VmTinyVue
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.u.Fun
import cn.nr19.u.dkplayer.vm.GestureView
import xyz.doikki.videoplayer.controller.GestureVideoController
import xyz.doikki.videoplayer.util.PlayerUtils

/**
 * VM视频播放控制器
 */
class VmController(vmPlayer: VmPlayer, context: Context): GestureVideoController(context){
    /**
     * Kept as a field because onSpeedChange writes the speed label into it.
     */
    private lateinit var vmDeftule:VmDefaultVue     //播放默认控制视图
    /**
     * Kept as a field so btnSpeed can show it and hide() can set it back to GONE.
     */
    private lateinit var vmSpeed:VmSpeed            //播放器倍数视图

    /**
     * 按钮事件
     */
    var btnClickListenern: (View) -> Unit = { it:View->
        when(it.id){
            R.id.btnPlay->{
                // After playback completes or an error occurs, the button calls replay(true)
                // instead of toggling play and pause.
                if (curPlayState == VmPlayer.STATE_PLAYBACK_COMPLETED || curPlayState == VmPlayer.STATE_ERROR) {
                    mControlWrapper.replay(true)
                } else {
                    mControlWrapper.togglePlay()
                }
            }
            R.id.btnClose->{
                if (mControlWrapper.isFullScreen) {
                    mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()))
                }
                FloatPlayerUtils.exit()
            }
            com.wwwie.wow.R.id.btnTiny->{
                mControlWrapper.startTinyScreen()
                FloatPlayerUtils.upVmLayoutSize(context)
            }

            R.id.btnRePlay->{
                mControlWrapper.replay(true)
            }
            // Both ids share this branch. In tiny mode the tap returns the player to normal size
            // instead of entering full screen.
            R.id.btnFullScreen, R.id.btnFull->{
                if (mControlWrapper.isTinyScreen) {
                    mControlWrapper.stopTinyScreen()
                    FloatPlayerUtils.upVmLayoutSize(context)
                } else {
                    mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()))
                    // The float player is hidden only if the toggle actually left the player in
                    // full screen.
                    if(mControlWrapper.isFullScreen){
                        FloatPlayerUtils.hide()
                    }
                }
            }
            com.wwwie.wow.R.id.btnSpeed->{
                // Fades out the normal controls before showing the speed panel. The panel stays
                // visible until a speed is picked or hide() runs.
                super.startFadeOut()
                vmSpeed.visibility = View.VISIBLE
            }
            R.id.btnShare->{
                App.uiThread { Fun.share(it, "", vmPlayer.nUrl) }
            }
            R.id.btnDownload->{
                WebUtils.download(vmPlayer.nUrl)
            }
            // In full screen, back leaves full screen and shows the float player again. Outside
            // full screen it exits.
            R.id.btnExit, R.id.btnBack->{
                if (mControlWrapper.isFullScreen) {
                    mControlWrapper.toggleFullScreen(PlayerUtils.scanForActivity(getContext()))
                    FloatPlayerUtils.show()
                }else{
                    FloatPlayerUtils.exit()
                }
            }
        }
    }

    init {
        vmDeftule = VmDefaultVue(context)
        vmDeftule.clickListener = btnClickListenern
        var vmTinyDefaule = VmTinyVue(context)
        vmTinyDefaule.clickListener = btnClickListenern
        var vmCompleteVue  = VmCompleteVue(context)
        vmCompleteVue.clickListener = btnClickListenern
        vmSpeed = VmSpeed(context)
        // The picked speed goes through VmPlayer.setSpeed, whose override calls onSpeedChange, so
        // both speed displays are refreshed.
        vmSpeed.onClickSpeedListener = {
            vmPlayer.setSpeed(it)
            super.startFadeOut()
        }
        addControlComponent(
            vmSpeed,
            vmCompleteVue,
            vmDeftule,
            vmTinyDefaule
        )
        addControlComponent(GestureView(context))
    }

    /**
     * Starts at 0, which equals VmPlayer.STATE_IDLE, until the first state change arrives.
     */
    private var curPlayState =0

    /**
     * 要设置进度时
     */
    override fun setProgress(duration: Int, position: Int) {
        super.setProgress(duration, position)
    }

    fun onSpeedChange(speed: Float) {
        vmSpeed.setSpeed(speed)
        vmDeftule.setSpeed("$speed")
    }

    override fun getLayoutId(): Int {
        return R.layout.vm_layout
    }

    override fun hide() {
        super.hide()
        vmSpeed.visibility = View.GONE
    }

    override fun onPlayStateChanged(playState: Int) {
        // Stored before anything else so that the click listener sees the newest state.
        curPlayState = playState
        super.onPlayStateChanged(playState)
        if(playState == VmPlayer.STATE_PLAYING){
            startProgress()
        }else if(playState == VmPlayer.STATE_PLAYBACK_COMPLETED || playState == VmPlayer.STATE_ERROR){
            // Unlocking and setting mShowing keeps the end or error screen usable. Each component
            // fades in over 300 ms, from alpha 0 to 1.
            isLocked = false
            mShowing = true
            for ((control, _) in mControlComponents) {
                control.onVisibilityChanged(true, AlphaAnimation(0f, 1f).apply { duration = 300 })
            }
        }
    }

    /**
     * 当返回键被按下
     */
    fun onBack():Boolean{
        // Same effect as btnBack in full screen, but returns true so the caller knows the back
        // press was handled. Returns false otherwise.
        if(mControlWrapper.isFullScreen){
            toggleFullScreen()
            FloatPlayerUtils.show()
            return true
        }
        return false
    }
}
