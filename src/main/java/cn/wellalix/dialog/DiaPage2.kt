/*
 * A bottom-sheet dialog fragment that shows named pages in a ViewPager under a sliding tab strip.
 * Pages are added through addView only after onCreateView has run, because it creates the adapter
 * and tab strip that addView fills. addView keeps nPagerList, the adapter and the tabs in the same
 * order. When the page changes, only the selected page keeps its scrolling. onStart finds the
 * sheet's BottomSheetBehavior, which banDiss uses later. onResume fires a one-time callback, and
 * onStop removes every page when the dialog is being removed.
 */
package cn.wellalix.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.widget.slidingtab.SlidingTabLayout
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.viewpage.UViewPagerAdapter
import cn.nr19.u.viewpage.UViewPagerItem

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class DiaPage2: BottomSheetDialogFragment() {

    /**
     * Set in onStart from the parent of mView. It stays null if that lookup fails, and banDiss
     * then does nothing.
     */
    private var mBehavior: BottomSheetBehavior<*>? = null

    /**
     * Assigned in onAttach, so reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var ctx: Context

    lateinit var mView: ViewGroup
    /**
     * 滑动页面控件
     */
    lateinit var mViewPager: ViewPager
    /**
     * 滑动页面 Tab 控件
     */
    lateinit var mTabLayout: SlidingTabLayout
    /**
     * 滑动页面的适配器
     */
    lateinit var nPagerAdapter: UViewPagerAdapter
    /**
     * 滑动页面页面 列表
     */
    var nPagerList: MutableList<UViewPagerItem> = ArrayList()
    /**
     * 当前活动页索引
     */
    var curPageIndex = 0

    /**
     * Run from onDismiss on every dismissal. Unlike onCreateCompleteEvent, it is never cleared.
     */
    var nDismissListener: (() -> Unit)? = null

    /**
     * Runs only once: onResume calls it and then sets it to null, so setting it again is needed
     * for a later resume.
     */
    var onCreateCompleteEvent: (() -> Unit)? = null

    override fun onAttach(context: Context) {
        ctx = context
        super.onAttach(context)
    }

    private var nState = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reaches the sheet's containers by walking up from the fragment view. A missing parent or
        // a failed cast throws here, and the error is only printed, so the default look stays.
        try {
            (view!!.parent.parent.parent as View).fitsSystemWindows = false
            (view!!.parent as ViewGroup).setBackgroundResource(android.R.color.transparent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Creates the adapter and tab strip here, so addView, removeTab and clear can only be used
        // after this method has run.
        mView = inflater.inflate(R.layout.diapage, null) as ViewGroup

        mTabLayout = mView.findViewById(R.id.tab)
        mViewPager = mView.findViewById(R.id.viewPager)

        nPagerAdapter = UViewPagerAdapter()
        mViewPager.adapter = nPagerAdapter
        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // With three pages and position 1, pages 0 and 2 have scrolling turned off and page 1
            // has it turned on. The new page and the pager are laid out again.
            override fun onPageSelected(position: Int) {
                curPageIndex = position
                nPagerList[position].view.requestLayout()
                mViewPager.requestLayout()
                for ( i in 0 until nPagerList.size ) {
                    setScrollingEnabled(nPagerList[i].view,i==position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        mTabLayout.setViewPager( mViewPager )



        try {
            (mView.parent as ViewGroup).setBackgroundResource(android.R.color.transparent)
        }catch (e:Exception){

        }
        return mView
    }

    override fun onResume() {
        super.onResume()
        onCreateCompleteEvent?.invoke()
        onCreateCompleteEvent = null;
    }

    /**
     * Only four kinds of view are handled, and any other page view is left as it is. An IListView
     * uses its own switch, while the other three toggle nested scrolling.
     */
    private fun setScrollingEnabled(view: View?, b: Boolean) {
        if (view == null) return
        if ( view is IListView ){
            view.setScrollEnabled(b)
        }else if ( view is RecyclerView ){
            view.isNestedScrollingEnabled = b
        }else if ( view is NestedScrollView ){
            view.isNestedScrollingEnabled = b
        }else if ( view is ScrollView ){
            view.isNestedScrollingEnabled = b
        }
    }

    /**
     * 设置当前页
     * @param pos Int
     */
    protected fun setCurPage(pos: Int) {
        // Applies the same rule as onPageSelected, so only page pos can scroll.
        mTabLayout.setCurrentTab(pos)
        curPageIndex = pos
        for ( i in 0 until nPagerList.size ) {
            setScrollingEnabled(nPagerList[i].view,i==pos)
        }
    }

    /**
     * The item goes into the adapter, the tab strip and nPagerList. removeTab and getPage use one
     * index for all three, so they must stay aligned.
     */
    fun addView(name: String, view: View, sign: Int) {
        val item = UViewPagerItem(view, name)
        item.sign = sign
        nPagerAdapter.add(item)
        mTabLayout.addNewTab(name)
        nPagerList.add(item)
    }

    fun getPage(position: Int): UViewPagerItem {
        // Throws IndexOutOfBoundsException when position is outside 0 until pageSize().
        return nPagerList[position]
    }

    fun pageSize():Int{
        return nPagerList.size
    }

    fun clear() {
        curPageIndex = 0
        // Removes from the last page down, as 2, 1, 0 for three pages. Going forward would shift
        // the later pages down and skip every other one.
        for (i in nPagerList.size downTo 1) {
            removeTab(i - 1)
        }
        nPagerList.clear()
        if (nPagerAdapter.getList() != null) nPagerAdapter.getList().clear()
        mTabLayout.notifyDataSetChanged()
    }

    fun removeTab(position: Int) {
        // The list is bounded by its own size, and the adapter and tabs by tabCount. Any error
        // from removing the pager child is ignored.
        if (position > -1 && position < nPagerList.size) {
            nPagerList.removeAt(position)
        }
        if (mTabLayout.tabCount < 1) return
        if (position < mTabLayout.tabCount) {
            nPagerAdapter.removeTabPage(position)
            mTabLayout.removeTabAt(position)
            if (mViewPager.childCount > position) {
                try {
                    mViewPager.removeViewAt(position)
                } catch (e: Exception) {
                }
            }
        }
    }

    fun getAddButton(): ImageView {
        return mView.findViewById<ImageView>(com.wwwie.wow.R.id.buttonAdd)
    }

    override fun onStart() {
        super.onStart()
        try {
            val parent = mView.parent as View
            // from() throws if the parent has no BottomSheetBehavior. In that case a message is
            // shown and the dialog closes.
            mBehavior = BottomSheetBehavior.from<View?>(parent)
        } catch (e: Exception) {
            App.echo(ctx.getString(R.string.name_bug))
            dismiss()
        }
    }

    fun banDiss() {
        // Stops the sheet from being hidden by a drag. It has no effect before onStart has set
        // mBehavior.
        if (mBehavior != null) mBehavior!!.isHideable = false
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (nDismissListener != null) nDismissListener!!.invoke()
    }

    /**
     * Every page is discarded when the dialog is closed, so pages must be added again before the
     * dialog is shown next time. A stop while the app goes to the background keeps them.
     */
    override fun onStop() {
        super.onStop()
        if (!isRemoving) return
        // Runs the same teardown as clear, and also empties the root view and the pager's child
        // views.
        mView.removeAllViews()
        curPageIndex = 0
        for (i in nPagerList.size downTo 1) {
            removeTab(i - 1)
        }
        nPagerList.clear()
        nPagerAdapter.list.clear()
        mTabLayout.notifyDataSetChanged()
        mViewPager.removeAllViews()
    }

    protected fun onStop2() {
        super.onStop()
    }
}
