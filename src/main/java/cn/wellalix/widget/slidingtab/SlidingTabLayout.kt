/*
 * Keeps a horizontal strip of text tabs in step with a ViewPager. Every title change rebuilds all
 * tab views from mTitles. A tap on a tab moves the pager. A page change in the pager recolours the
 * tabs and centres the matching one through select. mCurrentTab is the selection state that both
 * paths share.
 */
package cn.wellalix.widget.slidingtab

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import cn.wellalix.R

/**
 * A scrolling strip of text tabs over a ViewPager; tabs are added by title.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {

    private val mTabs = LinearLayout(context)
    private val mTitles = ArrayList<String>()
    private var mViewPager: ViewPager? = null
    private var mCurrentTab = 0

    val tabCount get() = mTitles.size

    init {
        isHorizontalScrollBarEnabled = false
        // Fill viewport stretches the strip to at least the scroll view's width when there are too
        // few tabs to scroll.
        isFillViewport = true
        addView(mTabs, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setViewPager(vp: ViewPager) {
        mViewPager = vp
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Calls select rather than setCurrentTab, so a page change does not set the pager's
            // item a second time.
            override fun onPageSelected(position: Int) = select(position)
        })
    }

    fun addNewTab(title: String) {
        mTitles.add(title)
        notifyDataSetChanged()
    }

    fun removeTabAt(position: Int) {
        // mCurrentTab is not shifted, so after removal the tab that now sits at that index is the
        // one highlighted.
        mTitles.removeAt(position)
        notifyDataSetChanged()
    }

    fun setCurrentTab(position: Int) {
        mViewPager?.currentItem = position
        select(position)
    }

    fun notifyDataSetChanged() {
        mTabs.removeAllViews()
        // Twelve density-independent pixels; at density 3 this is 36 px on each side.
        val pad = (12 * resources.displayMetrics.density).toInt()
        mTitles.forEachIndexed { i, title ->
            mTabs.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(pad, 0, pad, 0)
                // The index is captured when the view is built; every change rebuilds the whole
                // strip, so it always matches the title's position.
                setOnClickListener { setCurrentTab(i) }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        select(mCurrentTab)
    }

    private fun select(position: Int) {
        mCurrentTab = position
        val color = ContextCompat.getColor(context, R.color.select)
        for (i in 0 until mTabs.childCount) {
            (mTabs.getChildAt(i) as TextView).setTextColor(if (i == position) color else Color.GRAY)
        }
        // Centres the tab. With a 1000 px strip and a 200 px tab at left 1200, the scroll is 1200
        // − 400 = 800, which puts the tab's middle at the strip's middle. A position past the last
        // tab has no child, so no scroll happens.
        mTabs.getChildAt(position)?.let { smoothScrollTo(it.left - (width - it.width) / 2, 0) }
    }
}
