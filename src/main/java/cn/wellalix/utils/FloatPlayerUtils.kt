/*
 * Keeps one floating video window for the whole app: a shared VmPlayer placed inside an EasyFloat
 * window tagged "floatplayer". play builds the player and window through inin on its first call
 * and reuses them afterwards. exit, hide and show all reach the window by that same tag. vmPlayer
 * and frame are shared state assigned on the UI thread, and upVmLayoutSize dereferences both with
 * !!, so it can only run after inin has inflated the layout.
 */
package cn.wellalix.utils

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.nr19.dkplayer.VmPlayer
import cn.nr19.u.Fun
import com.lzf.easyfloat.EasyFloat
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.interfaces.OnFloatCallbacks
import com.lzf.easyfloat.interfaces.OnInvokeView

//浮动播放器
object FloatPlayerUtils {

    //自定义播放器
    var vmPlayer:VmPlayer? = null

    /**
     * Root FrameLayout of the float layout, assigned when EasyFloat inflates it; it is null until
     * then.
     */
    var frame:FrameLayout? = null

    //是否在显示
    var isDisplay = false

    //默认高度
    var defaultHeightDp = 230

    //初始化
    fun inin( listener:()->Unit ){
        App.uiThread {
            // A new VmPlayer is created on every call, replacing any player held before.
            vmPlayer = VmPlayer(it)
            EasyFloat.with(it)
                .setLayout(R.layout.layout_float, object : OnInvokeView {
                    override fun invoke(view: View?) {
                        if ( view == null ) return
                        frame = view as FrameLayout
                        // Clearing the frame first leaves the current player as its only child.
                        frame!!.removeAllViews()
                        frame!!.addView(vmPlayer)
                        // Sizing comes after frame is assigned, because upVmLayoutSize needs both
                        // frame and vmPlayer to be non-null.
                        upVmLayoutSize(view.context)
                    }
                })
                .setShowPattern(ShowPattern.ALL_TIME)
                .setDragEnable(true)
                .setMatchParent(widthMatch = false,heightMatch = false)
                .registerCallbacks(object:OnFloatCallbacks{
                    override fun createdResult(isCreated: Boolean, msg: String?, view: View?) {

                    }

                    override fun dismiss() {

                    }

                    override fun drag(view: View, motionEvent: MotionEvent) {

                    }

                    override fun dragEnd(view: View) {

                    }

                    override fun hide(view: View) {

                    }

                    override fun show(view: View) {

                    }

                    override fun touchEvent(view: View, motionEvent: MotionEvent) {

                    }

                })
                .setTag("floatplayer")
                .show()

            // The listener runs right after show() is requested, in the same UI-thread block. It
            // does not wait for createdResult, which is empty.
            listener()
        }
    }

    //浮动播放器播放
    fun play( url:String ){
        App.uiThread {
            // Only the first play goes through inin; later calls reuse the existing player and
            // window.
            if ( vmPlayer == null ){
                inin {
                    vmPlayer?.startPlay(url,0L)
                    EasyFloat.show(it,"floatplayer")
                }
            }else{
                vmPlayer?.startPlay(url,0L)
                EasyFloat.showAppFloat("floatplayer")
            }
        }
    }

    //响应播放器模式改变
    fun upVmLayoutSize(ctx:Context){
        // This !! runs before the UI-thread block, so calling this method before inin throws at
        // once.
        App.log("unVmlayout",vmPlayer!!.isTinyScreen())
        App.uiThread {
            // Normal mode uses the full AppInfo.width by defaultHeightDp (230 dp). Tiny screen
            // uses 230 by 150 dp. Player and frame get the same size, so the window fits the
            // player exactly.
            var vmWidth = AppInfo.width
            var vmHeight = Fun.dip2px(ctx,defaultHeightDp)

            if ( vmPlayer!!.isTinyScreen() ){
                vmWidth = Fun.dip2px(ctx,230)
                vmHeight = Fun.dip2px(ctx,150)
            }

            vmPlayer!!.layoutParams.width = vmWidth
            vmPlayer!!.layoutParams.height = vmHeight
            vmPlayer!!.requestLayout()

            frame!!.layoutParams.width = vmWidth
            frame!!.layoutParams.height = vmHeight
            frame!!.requestLayout()
        }
    }

    fun exit(){
        App.uiThread {
            if ( vmPlayer != null ){
                // vmPlayer keeps its reference after release, so a later play takes the reuse
                // branch instead of calling inin.
                vmPlayer!!.release()
            }
            EasyFloat.hideAppFloat("floatplayer")
        }
    }

    //隐藏
    fun hide(){
        // Only hides the window and leaves the player as it is; show brings back the same window.
        EasyFloat.hideAppFloat("floatplayer")
    }

    //显示
    fun show(){
        EasyFloat.showAppFloat("floatplayer")
    }

    fun onBack():Boolean{
        // Returns false when no player exists yet, leaving the back press to the caller.
        if ( vmPlayer == null ) return false
        return vmPlayer!!.onBack()
    }

}
