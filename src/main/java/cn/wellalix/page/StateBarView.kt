/*
 * Blank view as tall as the status bar, hidden entirely in fullscreen mode.
 */
package cn.wellalix.page

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import cn.wellalix.config.AppInfo
import cn.nr19.u.ScreenUtils

class StateBarView : View {

    constructor(context: Context?) : super(context) {reload()}
    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {reload()}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height ignores heightMeasureSpec and comes from ScreenUtils.getStatusHeight.
        setMeasuredDimension(widthMeasureSpec, ScreenUtils.getStatusHeight(context))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }



    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        }catch (e: Exception){e.printStackTrace()}
    }

    fun reload(){
        // AppInfo.fullscreenMode is read only when reload runs, so a later mode change needs
        // another call; GONE also frees the layout space.
        visibility = if(AppInfo.fullscreenMode) View.GONE else View.VISIBLE
    }

}
