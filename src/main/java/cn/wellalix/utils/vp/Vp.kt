/*
 * Extends ViewPager with two controls: a per-gesture gate that decides, at each touch-down, which
 * swipe directions may page, and an optional page transform that keeps the outgoing page fixed
 * under a shadow overlay while the next page slides over it. Touches reach onInterceptTouchEvent,
 * where IsSwipeAllowed updates the gesture state (start x, last x, locked direction,
 * toLeft/toRight). It then either lets ViewPager intercept or leaves the event to the children
 * while reporting the blocked drag to an OnSlideListener. The transform reads enableAnim and
 * animStyle on every frame and moves the shadow view between pages through leftView.
 */
package cn.wellalix.utils.vp

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.viewpager.widget.ViewPager

import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.PageType
import cn.nr19.u.Fun

/**
 * 带动画效果的ViewPager
 */
@SuppressLint("ClickableViewAccessibility")
class Vp:ViewPager{

    //页面动画样式
    private var animStyle = 0
    /**
     * Checked on every transformPage call; while false, pages scroll with no transform at all.
     */
    var enableAnim = false
    //可否向左滑动
    var canToLeft = true
    //可否向右滑动
    var canToRight = true

    //本次手势可否向左滑动
    private var toLeft = true
    //本次手势可否向右滑动
    private var toRight = false
    //初始手势坐标
    private var initialXValue = 0f
    //运动方向
    private var direction = Direction.none
    //左侧视图
    private var leftView:View?=null
    //右侧视图
    private var cutView:View?=null
    //遮罩
    private var mShadowView:VpLeftShadowView?=null
    //滑动监听
    private var nListener:OnSlideListener?=null

    //手指最后坐标
    private var lastX = 0f

    /**
     * Passes null attributes; the !! in the next constructor throws on a null context before
     * ViewPager is built.
     */
    constructor(context: Context?) : this(context,null)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!,attrs) {
        init()
    }
    /**
     * Runs once from the constructor, so AppInfo.pageAnim is read only here and later changes to
     * it need setAnim.
     */
    private fun init(){
        overScrollMode = View.OVER_SCROLL_NEVER
        setPageTransformer(false,DepthPageTransformer())
        animStyle = AppInfo.pageAnim
        mShadowView = VpLeftShadowView(context)
    }

    /**
     * Returning false keeps the event with the child views, so ViewPager never starts paging on a
     * gesture that IsSwipeAllowed refuses.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (IsSwipeAllowed(ev)) {
            return super.onInterceptTouchEvent(ev)
        }
        return false
    }

    fun setAnim(pageAnim: Int) {
        animStyle = pageAnim
    }
    /**
     * Every ACTION_DOWN returns true and resets the gesture state, so canToLeft and canToRight
     * take effect from the next gesture, not the current one.
     */
    private fun IsSwipeAllowed(event: MotionEvent): Boolean {
        if(event.action == MotionEvent.ACTION_DOWN) {
            initialXValue = event.x
            lastX = event.x
            direction = Direction.none
            toLeft = false
            toRight = false
            if(canToLeft || canToRight ){
                // TouchAuto applies both flags as set, and TouchClose allows neither. TouchEdge
                // allows a rightward swipe only from a 20dp strip at the left of AppInfo.width and
                // a leftward one only from the strip at the right. TouchHalf splits that width at
                // its middle the same way.
                when(AppInfo.pageTouchMode){
                    PageType.TouchAuto->{
                        toRight = canToRight
                        toLeft = canToLeft
                    }
                    PageType.TouchClose->{

                    }
                    PageType.TouchEdge->{
                        val w = Fun.dip2px(context, 20)
                        if (initialXValue < w) {
                            toRight = canToRight
                        } else if (initialXValue > AppInfo.width - w) {
                            toLeft = canToLeft
                        }
                    }
                    PageType.TouchHalf->{
                        if (initialXValue < AppInfo.width/2) {
                            toRight = canToRight
                        } else {
                            toLeft = canToLeft
                        }
                    }
                }
            }

            return true
        }
        // UP is reported to the listener and then falls through to return true.
        if(event.action == MotionEvent.ACTION_UP){
            nListener?.up()
        }
        if(event.action == MotionEvent.ACTION_MOVE){
            try {
                // A negative initialXValue - event.x means the finger is right of where it went
                // down. Example: down at 100, move to 130 gives move(-30, -30), then a move to 140
                // gives move(-40, -10).
                if(initialXValue - event.x < 0 && !toRight) {
                    // The first blocked direction locks direction for the gesture, so after a
                    // reversal the other blocked direction is still refused but move is not
                    // called.
                    if(direction == Direction.none){
                        direction = Direction.toRight
                    }
                    if(direction == Direction.toRight && nListener!=null ){
                        nListener?.move(initialXValue - event.x,lastX - event.x)
                    }

                    lastX = event.x
                    // Refusing here stops ViewPager from intercepting a drag in a blocked
                    // direction.
                    return false
                } else if(initialXValue - event.x > 0 && !toLeft) {
                    if(direction == Direction.none){
                        direction = Direction.toLeft
                    }
                    if(direction == Direction.toLeft && nListener!=null ){
                        nListener?.move(initialXValue - event.x,lastX - event.x)
                    }

                    lastX = event.x
                    return false
                }
            }catch (e:Exception) {
                e.printStackTrace()
            }
        }
        // Allowed-direction moves, moves with no horizontal change and other actions all let super
        // intercept.
        return true
    }
    fun setOnSlideListener(l:OnSlideListener?){
        nListener = l
    }

    /**
     * position is ViewPager's page offset: 0 is the current page, -1 a page fully off to the left,
     * 1 a page fully off to the right.
     */
    private fun lever(view: View, position: Float) {
        val pageWidth = view.width
        val pageHeight = view.height
        // Once a page settles at 0, the shadow is detached from the page it was on and leftView is
        // cleared.
        if(position == 0f){
            if(leftView!=null){
                mShadowView!!.setPosition(position)
                if(leftView is FrameLayout){
                    (leftView as FrameLayout).removeView(mShadowView)
                }else if(leftView is RelativeLayout){
                    (leftView as RelativeLayout).removeView(mShadowView)
                }
                leftView = null
            }
        }
        when {
            position < -1 -> {
                view.alpha = 0f
            }
            position <= 0 -> {

                view.alpha = 1f
                // This cancels the scroll: at position -0.5 with width 1080, translationX is 540,
                // so the page stays put while the page to its right moves over it.
                view.translationX = pageWidth * -position
                if(mShadowView!=null && position!=0f){
                    mShadowView!!.setPosition(position)
                    // The shadow moves only when a different page becomes the left page, and it
                    // attaches only to FrameLayout or RelativeLayout pages.
                    if(leftView==null || leftView != view){
                        if(leftView is FrameLayout){
                            (leftView as FrameLayout).removeView(mShadowView)
                        }else if(leftView is RelativeLayout){
                            (leftView as RelativeLayout).removeView(mShadowView)
                        }
                            leftView = view
                            if(leftView is FrameLayout){
                                (leftView as FrameLayout).addView(mShadowView)
                            }else if(leftView is RelativeLayout){
                                (leftView as RelativeLayout).addView(mShadowView)
                            }
                    }

                }
            }
            position <= 1 -> { // (0,1]
                view.alpha = 1f
                cutView = view
            }
            else -> { // (1,+Infinity]
                view.alpha = 0f
            }
        }
    }
    inner class DepthPageTransformer : PageTransformer {

        override fun transformPage(view: View, position: Float) {
            // Pages keep the plain slide when animation is off or another anim style is set.
            if(!enableAnim)return
            if(animStyle == PageType.PAGEANIM_LEVEL){
                lever(view,position)
            }
        }
    }

    /**
     * An exception from the default dispatch is swallowed, and the event then counts as handled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var b = true
        try {
             b = super.dispatchTouchEvent(ev)
        }catch (e:Exception){}
        return b
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }catch (e:Exception){}
    }

    /**
     * move gets the total offset since touch-down and the change since the previous move, each as
     * the earlier x minus the current x; up fires on ACTION_UP.
     */
    interface OnSlideListener{
        fun move(offsetX:Float,offsetY:Float)
        fun up()

    }
    enum class Direction{
        toLeft,toRight,none
    }
}
