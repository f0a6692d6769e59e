/*
 * Classifies a touch gesture into one locked direction and reports it to a Listener. ACTION_DOWN
 * resets the state and records the start point. The first MOVE events choose a direction by a
 * priority rule, by reach thresholds or by the larger axis, and announce it once through
 * startSlide. Later MOVE events feed horizontal or vertical, plus move, with distances from the
 * start and since the previous event. ACTION_UP reports up, and onclick for a short, nearly still
 * touch. The listener sees every event through onTouch, and false is returned so the view keeps
 * handling it.
 */
package cn.wellalix.utils

import android.view.MotionEvent
import android.view.View
import cn.wellalix.config.type.OnTouchType
import kotlin.math.abs

/**
 * 具有返回移动方向的监听器
 *
 * @param mListener 实现监听器接口 OnTouchEvent.Listener
 */
class OnTouchEvent(
    var mListener:Listener
) : View.OnTouchListener {

    /**
     * Every callback has an empty body, so a subclass overrides only the ones it needs. event
     * holds the MotionEvent being processed while any callback runs.
     */
    open class Listener{
        var event: MotionEvent? = null
        open fun startSlide(view: android.view.View, startx:Float, starty:Float, type:OnTouchType){

        }
        open fun move(view: android.view.View, startx:Float, starty:Float, x:Float, y:Float, width:Float, height:Float, xs:Float, ys:Float){

        }
        open fun vertical(view: android.view.View, starty:Float, y:Float, height:Float, dey:Float){

        }
        open fun horizontal(view: android.view.View, startx:Float, x:Float, width:Float, dex:Float){

        }
        open fun up(view: android.view.View,x:Float,y:Float){

        }
        open fun down(view: android.view.View,x:Float,y:Float){

        }

        /**
         * when down and up size <10 within 200ms will dispatch this method
         *
         */
        open fun onclick(view: android.view.View, x:Float, y:Float){

        }

        /**
         * 每次触摸事件都会回调
         *
         * @param view 从哪里来
         * @param event 当前触摸事件
         */
        open fun onTouch(view: android.view.View, event: MotionEvent){

        }
    }

    /**
     * 触发有效方向滑动的起始x轴
     */
    private var startX = 0f
    /**
     * 触发有效方向滑动的起始y轴
     */
    private var startY = 0f

    /**
     * 当前滑动到达的x轴
     */
    private var endX = -1f

    /**
     * 当前滑动到达的y轴
     */
    private var endY = -1f

    /**
     * A horizontal reach of zero turns thresholds off, and the direction is then chosen on the
     * first move. The vertical threshold is consulted only when the horizontal one is non-zero.
     */
    var nReachHorizontalTouchLenght = 0
    var nReachVerticalTouchLenght = 0
    /**
     * 设置到达长度后才触发
     * @param horizont
     * @param vertical
     */
    fun setReachLength(horizont:Int,vertical:Int){
        nReachHorizontalTouchLenght = horizont
        nReachVerticalTouchLenght = vertical
    }

    /**
     * 记录当前的触摸方向
     */
    var type = OnTouchType.N


    /**
     * 优先触摸方向
     *
     * 0 无优先
     * 1 横向滑动距离大于竖向时优先判定为横向
     * 2 竖向滑动距离大于横向时优先判定为竖向
     */
    var nPriorityType:Int = 0

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val x = event.rawX
        val y = event.rawY
        mListener.event = event
        when(event.action){
            MotionEvent.ACTION_DOWN->{
                type = OnTouchType.N
                startX = x
                startY = y
                // The priority is cleared on every press, so it must be set after down (for
                // example in the down callback) to affect that gesture.
                nPriorityType = 0
                // A value of -1 marks that no move has been seen yet. The priority rule uses this
                // so it runs only on the first move.
                endX = -1f
                endY = -1f
                mListener.down(view,x,y)
                __downtime = System.currentTimeMillis()
            }
            MotionEvent.ACTION_UP->{
                mListener.up(view,event.rawX,event.rawY)
                // A click needs under 200 ms since down and under 10 px of travel on each axis.
                val clickT = System.currentTimeMillis() - __downtime < 200
                val rangeX = Math.abs(event.rawX - startX) < 10
                val rangeT = Math.abs(event.rawY - startY) < 10

                if(clickT && rangeX && rangeT)
                    mListener.onclick(view,event.rawX,event.rawY)
            }
            MotionEvent.ACTION_MOVE->{

                // 移动距离
                var movex = startX - x
                // Distances are start minus current, so a positive movex means the finger went
                // left and a positive movey means it went up.
                var movey = startY - y
                // 还未选中方向
                if(type == OnTouchType.N){
                    // 根据优先触摸方向判断
                    if(nPriorityType != 0 && endX == -1f){
                        // Applies only on the first move. If that move does not favour the
                        // preferred axis, the rules below decide.
                        if(
                            nPriorityType == 1
                            && abs(movex) > abs(movey)){
                            type = if(movex > 0) OnTouchType.toLeft
                            else OnTouchType.toRight
                        }else if(
                            nPriorityType == 2
                            && abs(movex) < abs(movey)){
                            type = if(movey > 0) OnTouchType.toUp
                            else OnTouchType.toBottom
                        }
                    }
                    // 根据设置触摸到达距离判断
                    if(type == OnTouchType.N){
                        // E.g. reach 50/50 and start (500,800): a move to (460,805) gives movex
                        // 40, below both limits, so no direction is set. A later move to (430,806)
                        // gives movex 70 and locks toLeft.
                        if(nReachHorizontalTouchLenght != 0){
                            if(abs(movex) > nReachHorizontalTouchLenght){
                                type = if(movex > 0) OnTouchType.toLeft
                                else OnTouchType.toRight
                            }else if(abs(movey) > nReachVerticalTouchLenght){
                                type = if(movey > 0) OnTouchType.toUp
                                else OnTouchType.toBottom
                            }

                        }else{
                            // Ties go to the vertical branch.
                            type = if(abs(movex) > abs(movey)){
                                if(movex > 0) OnTouchType.toLeft else OnTouchType.toRight
                            }else{
                                if(movey > 0) OnTouchType.toUp
                                else OnTouchType.toBottom
                            }
                        }
                    }
                    // startSlide fires once per gesture, on the move that locks the direction.
                    // That move does not reach horizontal, vertical or move.
                    if(type != OnTouchType.N){
                        mListener.startSlide(view,startX,startY,type)
                    }

                }else{
                    when(type){
                        OnTouchType.toLeft,OnTouchType.toRight->{
                            // The width and height arguments receive the signed distance from the
                            // start, and the last argument receives the step since the previous
                            // move (endX - x).
                            mListener.horizontal(view,startX,x,movex,endX - x)
                            mListener.move(view,startX,startY,x,y,movex,movey,endX - x,endY - y)
                        }
                        OnTouchType.toUp,OnTouchType.toBottom->{
                            mListener.vertical(view,startY,y,movey,endY - y)
                            mListener.move(view,startX,startY,x,y,movex,movey,endX - x,endY - y)
                        }
                        else->{}
                    }
                }
                // Saved after the callbacks so the next move can compute its step.
                endX = x
                endY = y
            }
        }
        mListener.onTouch(view,event)
        return false
    }

    var __downtime:Long = 0
}
