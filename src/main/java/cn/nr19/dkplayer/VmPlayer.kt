/*
 * Extends VideoView so that each instance uses a VmController and an Exo-based player factory, and
 * remembers the URL it is playing in nUrl. Both constructors do the same setup. Speed changes are
 * passed on to the controller, starting a new URL resets the player before it starts, and back
 * presses are handed to the controller.
 */
package cn.nr19.dkplayer

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory
import xyz.doikki.videoplayer.player.AbstractPlayer
import xyz.doikki.videoplayer.player.PlayerFactory
import xyz.doikki.videoplayer.player.VideoView
import xyz.doikki.videoplayer.util.PlayerUtils

/**
 * VM视频播放器
 */
class VmPlayer:VideoView{
    /**
     * These values are compared against the play state that VmController receives.
     */
    companion object{
        val STATE_ERROR           = -1   //错误
        val STATE_IDLE            = 0   //播放未开始
        val STATE_PREPARING       = 1   //播放准备中
        val STATE_PREPARED        = 2   //播放准备就绪
        val STATE_PLAYING         = 3   //正在播放
        val STATE_PAUSED          = 4   //暂停播放
        val STATE_PLAYBACK_COMPLETED = 5   //播放完成
        val STATE_BUFFERING       = 6   //正在缓冲(播放器正在播放时，缓冲区数据不足，进行缓冲，缓冲区数据足够后恢复播放)
        val STATE_BUFFERED        = 7   //缓冲区数据足够，恢复播放前的状态
    }

    var nUrl = ""
    var nTitle = ""
    /**
     * Both constructors run the same steps. The final onSpeedChange(speed) fills the controller's
     * speed views with the player's current speed.
     */
    constructor(context: Context) : super(context) {
        nController = VmController(this, getContext())
        nController.showNetWarning()
        setVideoController(nController)
        setPlayState(STATE_IDLE)
        // Cast so the Exo factory matches the parameter type that setPlayerFactory expects.
        setPlayerFactory(ExoMediaPlayerFactory.create() as PlayerFactory<AbstractPlayer>)
        nController.onSpeedChange(speed)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        nController = VmController(this, getContext())
        nController.showNetWarning()
        setVideoController(nController)
        setPlayState(STATE_IDLE)
        setPlayerFactory(ExoMediaPlayerFactory.create() as PlayerFactory<AbstractPlayer>)
        nController.onSpeedChange(speed)
    }


    /**
     * lateinit, assigned first in each constructor before any other use in this class.
     */
    private lateinit var nController: VmController   //当前控制器


    /**
     * 速度发生变化时回调
     */
    override fun setSpeed(speed: Float) {
        super.setSpeed(speed)
        nController.onSpeedChange(speed)
    }

    /**
     * Only sets the flag and the tiny player state. VmController resizes the float layout
     * afterwards through FloatPlayerUtils.
     */
    override fun startTinyScreen() {
        mIsTinyScreen = true
        setPlayerState(PLAYER_TINY_SCREEN)   //小窗模式
    }

    override fun stopTinyScreen() {
        mIsTinyScreen = false
        setPlayerState(PLAYER_NORMAL)   //普通模式
    }

    /**
     * 设置解析提示，当前仅将播放状态设为暂停
     */
    fun setParserTips(tips: String, error: String) {
        setPlayState(STATE_PAUSED)
    }

    /**
     * 关闭全屏
     */
    fun closeFullscreen(){
        // Does nothing unless the player is in full screen. It forces portrait orientation before
        // stopFullScreen.
        if (isFullScreen) {
            val activity = PlayerUtils.scanForActivity(getContext())
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            stopFullScreen()
        }
    }

    /**
     * 显示网络流链接提示
     */
    override fun showNetWarning(): Boolean{
        return false
    }

    fun startPlay(url: String,startPosition:Long){
        // Releases the previous playback first. The start position is set after setUrl and before
        // start, so playback begins at startPosition.
        release()
        nUrl = url
        super.setUrl(url)
        mCurrentPosition = startPosition
        start()
    }

    /**
     * Returns true only when the controller handled the back press, which happens in full screen.
     */
    fun onBack():Boolean{
        return nController.onBack()
    }
}
