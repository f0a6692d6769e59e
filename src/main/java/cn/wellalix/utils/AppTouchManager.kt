/*
 * Slides the bottom NavView off screen while the user drags vertically, by giving it a negative
 * bottom margin in its RelativeLayout params. inin must run first; until then bingPage returns
 * early and no margin is applied. onTouch classifies each gesture by its first move beyond 15 px
 * and feeds vertical deltas to onNavScroll. On release or any other action, onNavScrollEnd snaps
 * the nav fully shown or fully hidden. The state is kept in this singleton and shared by every
 * page.
 */
package cn.wellalix.utils

import android.view.MotionEvent
import android.widget.RelativeLayout
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.OnTouchType
import cn.wellalix.frame.nav.NavView
import cn.wellalix.page.Page
import cn.nr19.u.Fun

object AppTouchManager {

    //是否禁用以下滑动工功能
    private var disableSlide = false

    private var downX = 0f

    private var downY = 0f

    private var lastY = 0f

    private var marginHeight = 0

    private var navHeight = 0

    //记录触摸类型，如果为up则随滑动隐藏底部导航
    var type = OnTouchType.N

    private var mNavView: NavView? = null

    fun inin (nav: NavView) {
        mNavView = nav
        navHeight = Fun.dip2px(App.ctx,  55)
    }

    fun bingPage(page: Page) {
        // Zero means inin has not run yet.
        if (navHeight == 0) {
            return
        }
        // With fixed navigation, sliding is never disabled here. Otherwise only the m:home page
        // disables it, and there the nav is forced fully shown.
        disableSlide = if (AppInfo.fixedNavigation)
            false
        else
            page.PAGE_URL == "m:home"
        if (disableSlide) {
            showNav()
        }
    }

    fun setTransparent(bool: Boolean) {
    }

    fun onTouch(ev: MotionEvent) {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.rawX
                downY = ev.rawY
                // A touch that starts within navHeight of AppInfo.height disables sliding. It
                // stays disabled until the next bingPage call.
                disableSlide = if (!disableSlide && ev.rawY >  AppInfo.height - navHeight)
                    true
                else
                    disableSlide
                type = OnTouchType.N
            }
            MotionEvent.ACTION_UP -> {
                onNavScrollEnd()
            }
            MotionEvent.ACTION_MOVE -> {
                if (disableSlide) {
                    return
                }
                if (type == OnTouchType.N) {
                    // The vertical check comes first, so a diagonal move past 15 px on both axes
                    // counts as vertical. The chosen type lasts until the next down.
                    if (Math.abs(ev.rawY - downY) > 15) {
                        type = OnTouchType.toUp
                        downY = ev.rawY
                    } else if (Math.abs(ev.rawX - downX) > 15) {
                        type = OnTouchType.toLeft
                    }
                } else if (type == OnTouchType.toUp) {
                    // The delta is positive when the finger moves up, which raises the margin and
                    // pushes the nav down. For example, lastY 800 and rawY 790 adds 10.
                    onNavScroll(lastY - ev.rawY)
                }
            }
            else -> {
                onNavScrollEnd()
            }
        }
        // This runs for every action, so the next move's delta is measured from this event.
        lastY = ev.rawY
    }



    fun onNavScroll(y:Float) {

        //固定导航时不随滑动移动
        if (AppInfo.fixedNavigation)
            return
        // The margin is clamped to 0..navHeight, where 0 is fully shown and navHeight is fully
        // hidden.
        marginHeight += y.toInt()
        if (marginHeight < 0) {
            marginHeight = 0
        } else if (marginHeight > navHeight) {
            marginHeight = navHeight
        }
        mNavView?.let {

            var params = it.layoutParams as RelativeLayout.LayoutParams
            // Reassigning layoutParams requests a layout, so it is skipped when the margin is
            // unchanged.
            if (params.bottomMargin == -marginHeight)
                return
            params.bottomMargin = -marginHeight
            mNavView!!.layoutParams = params
        }

    }

    fun showNav() {
        marginHeight = 0
        onNavScrollEnd()
    }

    fun hideNav() {
        marginHeight = navHeight
        onNavScrollEnd()
    }

    private fun onNavScrollEnd() {

        //无导航视图，无需执行
        if (mNavView == null)
            return

        //固定导航时始终完整显示
        if (AppInfo.fixedNavigation) {
            marginHeight = 0
        }

        // The nav snaps to the nearer end. With navHeight 165, the half is 82, so a margin of 83
        // hides the nav and 82 shows it.
        marginHeight =  if (marginHeight > navHeight / 2) navHeight else 0
        val params = mNavView!!.layoutParams as RelativeLayout.LayoutParams
        if (params.bottomMargin == -marginHeight)
            return
        params.bottomMargin = -marginHeight
        mNavView!!.layoutParams = params
    }

}
