/*
 * Turns a drag gesture into a choice on a Nav2View and runs the configured navigation action when
 * the finger lifts. onMove reveals the view after enough vertical travel and picks one of five
 * slots from the pointer position. onUp hides the view, opens the action for the selected slot and
 * clears the selection. onTouch returns false, so the touched view still receives its events.
 */
package cn.wellalix.utils

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import cn.wellalix.config.AppInfo
import cn.wellalix.frame.nav2.Nav2View
import cn.nr19.u.Fun
import kotlin.math.abs

class Nav2Utils(
    val ctx:Context,
    val mNav2: Nav2View,
    val screenWidth:Float,
    val startY:Float) : View.OnTouchListener {


    /**
     * Screen width in tenths; the slot columns are measured in these units.
     */
    private val xblock = screenWidth/10
    override fun onTouch(view: View, motionEvent: MotionEvent):Boolean {
        when(motionEvent.action){
            MotionEvent.ACTION_DOWN->{
                onDown(motionEvent)
            }
            MotionEvent.ACTION_UP->{
                onUp()
            }
            MotionEvent.ACTION_MOVE->{
                onMove(motionEvent)
            }
        }
        return false
    }

    private fun onDown(event: MotionEvent) {
        val x = event.rawX
        val y = event.rawY
    }

    private fun onUp() {
        // The view is hidden before dispatch. A selection that matches none of the five slots
        // opens nothing, and select(0) afterwards resets it for the next gesture.
        hideButtonTouchButton()
        val event = mNav2.select
        when(event){
            Nav2View.v1->{
                NavUtils.open(AppInfo.navConfig.v1)
            }
            Nav2View.v2->{
                NavUtils.open(AppInfo.navConfig.v2)
            }
            Nav2View.v3->{
                NavUtils.open(AppInfo.navConfig.v3)
            }
            Nav2View.v4->{
                NavUtils.open(AppInfo.navConfig.v4)
            }
            Nav2View.v5->{
                NavUtils.open(AppInfo.navConfig.v5)
            }
        }
        mNav2.select(0)
    }

    private fun onMove(event: MotionEvent) {
        val x = event.rawX
        // The vertical offset is the view-local y shifted by startY. Only its absolute value is
        // used, so a drag in either direction counts.
        val y = event.y + startY
        if(mNav2.visibility == GONE && abs(y) > Fun.dip2px(ctx,30)){
            mNav2.visibility = VISIBLE
        }
        if(mNav2.visibility == GONE) return

        // The branches are tested in order, and overlapping regions go to the first match. E.g.
        // with screenWidth 1000 (xblock 100), x 250 and absY 60dp, the first slot fails its 55dp
        // ceiling, so the second (x 200–400, above 40dp) is chosen.
        val absY = abs(y)
        /**
         * 判断选中哪个
         */
        if(x < xblock*3 && absY > Fun.dip2px(ctx,10) && absY < Fun.dip2px(ctx,55)){
            // 第一格
            mNav2.select(Nav2View.v1)
        }else if(x > xblock*2  &&
            x < xblock*4  &&
            absY > Fun.dip2px(ctx,40)){
            mNav2.select(Nav2View.v2)
        }else if(x > xblock*4  &&
            x < xblock*6  &&
            absY > Fun.dip2px(ctx,65)){
            mNav2.select(Nav2View.v3)
        }else if(x > xblock*6  &&
            x < xblock*9  &&
            absY > Fun.dip2px(ctx,40)){
            mNav2.select(Nav2View.v4)
        }else if(x > xblock*7 && absY > Fun.dip2px(ctx,10) && absY < Fun.dip2px(ctx,55)){
            mNav2.select(Nav2View.v5)
        }else mNav2.select(0)
    }

    private fun hideButtonTouchButton(){
        mNav2.visibility = GONE
    }

}
