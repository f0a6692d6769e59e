/*
 * Keeps a list of WindowFt child fragments inside the page frame and shows one of them at a time.
 * It also mirrors the current page into the navigation bar and the progress bar. addWindow,
 * delWindow and curWindow keep nWindowList and nCurDisplayWindow in step with the child fragment
 * transactions, while win and cur read the shown window and its page. Deleting the last window
 * opens a new one with the home page, so a delete never leaves the list empty. onCreateView must
 * run before the other methods, because they use the lateinit views it assigns.
 */
package cn.wellalix.frame

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.frame.nav.NavView
import cn.wellalix.frame.nav2.Nav2View
import cn.wellalix.page.Page
import cn.wellalix.utils.AppTouchManager
import cn.wellalix.utils.PageUtils
import me.jingbin.progress.WebProgress

class FrameFt : FrameBaseFragment() {

    var root: View? = null

    lateinit var mNav: NavView

    lateinit var mFrame: FrameLayout

    lateinit var mNav2: Nav2View

    lateinit var mProgress: WebProgress

    companion object {
        fun newItem(): FrameFt { return FrameFt() }

    }

    var nWindowList: MutableList<WindowFt> = ArrayList()
    /**
     * This is the index in nWindowList of the shown window, and it is -1 until a window is added.
     */
    var nCurDisplayWindow = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.browser_frame, null)

        mNav = root!!.findViewById(R.id.browser_nav)
        mNav2 = root!!.findViewById(R.id.browser_nav2)

        mNav.bindTouchNav2(mNav2)
        mFrame = root!!.findViewById(R.id.browser_pageframe);

        mProgress = root!!.findViewById(R.id.navProgress);

        mProgress.setWebProgress(100);
        mProgress.setColor("#4188d2");
        mProgress.setColor("#F03C9DD0", "#FF4188d2");
        mProgress.hide();

        AppTouchManager.inin(mNav)

        reNav()

        return root
    }

    fun reNav() {
        // When the nav bar is transparent, the page frame loses its ABOVE rule and is no longer
        // laid out above browser_nav. Otherwise it is placed above it. Reassigning layoutParams
        // applies the change.
        var lp = mFrame.layoutParams as RelativeLayout.LayoutParams

        if (AppInfo.navbarTransparent) {
            App.log("removeRule")
            lp.removeRule(RelativeLayout.ABOVE)
        } else {
            lp.addRule(RelativeLayout.ABOVE, R.id.browser_nav)
        }
        mFrame.layoutParams = lp
    }

    fun addWindow(page: Page) {
        // The transaction below is committed asynchronously, so the page is added later, from the
        // window's onActivityCreated through the base class callback.
        var ft = WindowFt()
            .apply {
                // 添加窗口后加入页面
                nLoadCallbackEvent = {
                    addPage(page)
                }
            }

        nWindowList.add(ft)

        childFragmentManager.beginTransaction()
            .add(R.id.browser_pageframe, ft).show(ft)
            .commitAllowingStateLoss()

        // The new window is last in the list, so it becomes the shown one.
        nCurDisplayWindow = nWindowList.size - 1
        curWindow(nCurDisplayWindow)

    }

    fun delWindow(position: Int) {
        var position = position;
        // -1 selects the window currently shown.
        if (position == -1) {
            position = nCurDisplayWindow
        }

        // 1.删除位置超出范围无效
        if (position < 0 || position >= nWindowList.size) {
            return
        }

        var removeTicket = nWindowList[position]
        // 2.从页面中移除
        removeTicket.let {
            childFragmentManager
                .beginTransaction()
                .remove(removeTicket)
                .commitAllowingStateLoss()
        }

        // 3.删除窗口
        nWindowList.removeAt(position);

        // 3.判断是否要将其关闭
        if (nWindowList.size == 0) {
            // 新建窗口主页面
            addWindow(PageUtils.getHomePage())
        } else {
            // This re-indexes after removal. With windows 0..3 and 2 shown: deleting 3 keeps 2;
            // deleting 0 shows 1, which is the same window shifted down; deleting 2 shows the
            // window now at 2. If the shown window was last, the one before it is shown.
            if (position > nCurDisplayWindow) {
                curWindow(nCurDisplayWindow)
            } else if (position < nCurDisplayWindow) {
                curWindow(nCurDisplayWindow - 1)
            } else {
                if (position < nWindowList.size) {
                    curWindow(position)
                } else {
                    curWindow(position - 1)
                }
            }
        }


    }

    /**
     * Hides every window and shows the one at position in a single transaction. position must be a
     * valid index, or the list access throws.
     */
    fun curWindow(position: Int) {
        val transaction = childFragmentManager.beginTransaction()
        for (tabMsg in nWindowList) {
            transaction.hide(tabMsg)
        }
        transaction.show(nWindowList[position])
        transaction.commitAllowingStateLoss();

        nCurDisplayWindow = position
    }

    fun size(): Int {
        return nWindowList.size
    }

    /**
     * Returns null when no window is shown or the index is out of range.
     */
    fun win(): WindowFt? {
        if (nCurDisplayWindow >= 0
            && nWindowList.size > nCurDisplayWindow) {
            return nWindowList[nCurDisplayWindow]
        }
        return null;
    }

    fun cur(): Page? {
        val win = win() ?: return null

        return win.cur()
    }

    /**
     * Pushes the current page's state to the nav bar, its window and the progress bar. It returns
     * that page, or null when there is none.
     */
    fun onPageChange(): Page? {
        val curTicket = cur()
        if (curTicket != null) {
            mNav.onChangePage(curTicket)
            win()?.onPageChange()

            var progress = curTicket?.PAGE_PROGRESS

            // Progress from 1 to 29 is raised to 30, so 12 is shown as 30.
            if (progress != null && progress in 1..29) {
                progress = 30
            }

            // A progress of 0 hides the bar, and any other value is passed to setWebProgress.
            if (progress == 0) {
                mProgress.visibility = View.GONE
            } else {
                mProgress?.setWebProgress(progress!!)
            }

            return curTicket;
        }

        return null;
    }
}
