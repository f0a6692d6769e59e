/*
 * Shows a bottom-sheet menu whose entries are spread over swipeable pages, with a row of dots
 * marking the current page. The view is built empty in onCreateView. Its entries are built on the
 * first onStart and grouped into pages of at most 15. Each page is added to the pager together
 * with its dot on the UI thread. Tapping an entry closes the sheet, then runs the matching action
 * by comparing the entry's name with string resources, using the page the host currently shows.
 */
package cn.wellalix.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.page.reader.ReaderPage
import cn.wellalix.utils.Manager
import cn.wellalix.utils.MenuUtils
import cn.wellalix.utils.WidgetUtils
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.u.Fun
import cn.nr19.u.UColor
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.viewpage.UViewPagerAdapter
import cn.nr19.u.viewpage.UViewPagerItem
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.gyf.immersionbar.BarHide

class MenuDia : BottomSheetDialogFragment() {

    /**
     * Root of the inflated layout, kept so views and the indicator frame can be looked up from it.
     */
    lateinit var mRoot: FrameLayout
    lateinit var mViewPager: ViewPager
    lateinit var mIndicatorFrame: LinearLayout
    /**
     * Holds one dot per pager page, in page order, so a page position can index its dot directly.
     */
    lateinit var mIndicatorList: MutableList<View>
    lateinit var nAdapter: UViewPagerAdapter
    lateinit var ctx: Context
    /**
     * True once the entries have been built for the current view. onCreateView clears it.
     */
    var isLoad:Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        ctx = context
    }

    /**
     * Switches off fitsSystemWindows on the view three parents above this fragment's view, so the
     * sheet's container does not pad itself for the system bars. The view must already exist here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (view!!.parent.parent.parent as View).fitsSystemWindows = false;


    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reset so a newly created view gets its pages rebuilt in onStart.
        isLoad = false

        // Inflated without a parent; the dialog fragment attaches the returned view itself.
        mRoot = inflater.inflate(R.layout.dialog_menu,null) as FrameLayout
        mViewPager = mRoot.findViewById(R.id.viewPager)
        nAdapter = UViewPagerAdapter()
        mViewPager.adapter = nAdapter

        mViewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                // Greys every dot, then highlights the selected one. This relies on addList adding
                // exactly one dot for each page it adds.
                override fun onPageSelected(position: Int) {
                    for ( item in mIndicatorList) item.setBackgroundColor(ctx.getColor(R.color.msg))
                    mIndicatorList[position].setBackgroundColor(ctx.getColor(R.color.select))
                }

            }
        )

        mIndicatorFrame = mRoot.findViewById(R.id.indicatorFrame)
        // Starts empty; pages and dots only appear after onStart runs the build.
        mIndicatorList = mutableListOf()

        mRoot.findViewById<View>(R.id.exit).setOnClickListener {
            dismiss()
        }

        val stick = if (AppInfo.fullscreenMode)
            BarHide.FLAG_HIDE_STATUS_BAR else BarHide.FLAG_SHOW_BAR

        nAdapter.notifyDataSetChanged()

        return mRoot

    }

    /**
     * Builds the menu pages on the first start of each view.
     */
    override fun onStart() {
        super.onStart()
        if (isLoad){

        }
        else {
            // Built once per view, so a later onStart (back from the background) adds nothing.
            isLoad = true
            // Entries are built inside the App.thread2 block. Adding views is left to addList,
            // which posts that work through App.uiThread.
            App.thread2 {
                Thread.sleep(50)
                val itemData = MenuUtils.getItemData()
                val color = ctx.getColor(R.color.name)
                var list: MutableList<IListItem> = mutableListOf()
                // Entries appear in the order MenuUtils.getConfig returns them, and each name also
                // selects its action in open.
                for (n in MenuUtils.getConfig()) {
                    val item = IListItem(n)
                    item.imgId = MenuUtils.getItemImgid(itemData, n)
                    item.color = color

                    // Draws the four toggle entries (fullscreen, no-picture, no-record, PC mode)
                    // in the select colour while their AppInfo flag is on.
                    if (n == App.getString(R.string.fullscreen) && AppInfo.fullscreenMode) item.color =
                        ctx.getColor(R.color.select) else if (n == App.getString(R.string.noPicMode) && AppInfo.noPic) item.color =
                        ctx.getColor(R.color.select) else if (n == App.getString(R.string.norecord) && AppInfo.noRecordMode) item.color =
                        ctx.getColor(R.color.select) else if (n == App.getString(R.string.pcmode) && AppInfo.pcMode) item.color =
                        ctx.getColor(R.color.select)

                    // 15 items per pager page
                    if (list.size == 15) {
                        addList(list)
                        list = mutableListOf()
                    }
                    list.add(item)
                }

                // Adds the last partial page. An empty config adds no pages and no dots.
                if (list.size > 0) addList(list)
            }
        }
    }

    /**
     * Turns one chunk of entries into a grid page plus its indicator dot, all inside App.uiThread.
     */
    private fun addList(ls:List<IListItem>){
        App.uiThread {
            val view = IListView(ctx)
            view.nRowSize = 5
            view.inin(R.layout.dialog_menu_item)
            view.nAdapter?.tintColor = App.getColor(R.color.name)
            // A tap passes the tapped entry to open.
            view.nAdapter?.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, vw, position ->
                open(view.get(position)!!)
            })
            view.list.addAll(ls)
            view.re()

            // Page and dot are added in the same block, which keeps their positions matched.
            nAdapter.add(UViewPagerItem(view))

            val dot = View(ctx)
            dot.setBackgroundColor(ctx.getColor(R.color.msg))
            mIndicatorFrame.addView(dot)

            // The cast holds because the frame is a LinearLayout, and addView has already given
            // the dot that frame's default params.
            val params = dot.layoutParams as LinearLayout.LayoutParams

            params.leftMargin = Fun.dip2px(ctx,1)
            params.rightMargin = Fun.dip2px(ctx,1)
            params.width = Fun.dip2px(ctx,6)

            dot.layoutParams = params

            mIndicatorList.add(dot)

            // Highlights the first dot each time a page is added, because onPageSelected does not
            // fire for the page shown at start.
            mIndicatorList[0].setBackgroundColor(ctx.getColor(R.color.select))
        }

    }

    /**
     * Dismisses the menu first, then runs the action in App.uiThread using the object passed to
     * that block. Entry names must equal these string resources or nothing happens.
     */
    internal fun open(item: IListItem) {
        dismiss()
        App.uiThread {
            // Without a current page, every action is skipped, even those that do not use the
            // page.
            if (it.cur() == null) return@uiThread
            // Only the first branch whose string matches runs.
            when (item.name) {
                App.getString(R.string.name_help) -> Manager.load(App.getString(R.string.helpUrl))
                App.getString(R.string.name_menu_about) -> Manager.load("m:about")

                App.getString(R.string.fullscreen) -> {
                    AppInfo.fullscreenMode =!AppInfo.fullscreenMode
                    // Tells the host that its page state changed so the new fullscreen flag is
                    // applied.
                    it.onPageChange()
                }

                App.getString(R.string.download) -> Manager.load("dia:download")
                App.getString(R.string.refresh) -> it.reload()

                App.getString(R.string.loadLogcat) -> {
                    // Logcat, page source, element debug, search, read mode and site setup need a
                    // WebPage. Other page types get a notice instead.
                    if (it.cur() is WebPage) Manager.load("m:logcat?sign=${it.cur()!!.PAGE_SIGN}")
                    else App.echo(getString(R.string.pageNotSupported))

                }
                App.getString(R.string.code) -> {
                    if (it.cur() is WebPage) {
                        val page = it.cur()
                        Manager.load("m:code?sign=${page?.PAGE_SIGN}")
                    }
                    else App.echo(getString(R.string.pageNotSupported))
                }
                App.getString(R.string.csselementdebug) -> {
                    if (it.cur() is WebPage) WebUtils.showElemView(it, it.cur() as WebPage)
                    else App.echo(getString(R.string.pageNotSupported))
                }
                App.getString(R.string.pageContentSearch) -> {
                    if (it.cur() is WebPage) WebUtils.showTextSeraech(it, it.cur() as WebPage)
                    else App.echo(getString(R.string.pageNotSupported))
                }
                App.getString(R.string.adblock) -> Manager.load("dia:adblock")
                App.getString(R.string.addbookmark) -> it.cur()?.addBookmark()
                App.getString(R.string.bookmark) -> Manager.load("dia:bookmark")

                App.getString(R.string.history) -> Manager.load("dia:history")

                App.getString(R.string.scriptManager) -> Manager.load("dia:script")

                App.getString(R.string.refresh) -> it.reload()
                // Only flips the global flag. Unlike no-picture mode, it does not reload the page.
                App.getString(R.string.pcmode) -> AppInfo.pcMode = !AppInfo.pcMode
                App.getString(R.string.norecord) -> AppInfo.noRecordMode = !AppInfo.noRecordMode

                App.getString(R.string.noPicMode) -> {
                    // The page is reloaded so it is fetched again under the new no-picture
                    // setting.
                    AppInfo.noPic = !AppInfo.noPic
                    it.reload()
                }

                App.getString(R.string.readMode) -> {
                    if (it.cur() is WebPage) it.addPage(ReaderPage.newItem(it.cur()!!.PAGE_SIGN))
                    else App.echo(getString(R.string.pageNotSupported))
                }

                App.getString(R.string.extensions) -> Manager.load("m:extensions")

                App.getString(R.string.share) -> {
                    if (it.cur() is WebPage) Fun.share(it, null, it.cur()?.PAGE_URL)
                    else WidgetUtils.share()
                }

                App.getString(R.string.websiteSetup) -> {
                    // Falls back to an empty string when there is no page or URL, but only WebPage
                    // pages go on to use it.
                    val url = it.cur()?.PAGE_URL?: ""
                    if (it.cur() is WebPage) Manager.load("dia:website-${UUrl.getDomainName(url)}")
                    else App.echo(getString(R.string.pageNotSupported))
                }

                App.getString(R.string.fanyi) -> {

                    // For a WebPage, runs the bundled google/config.js script in its web view. If
                    // mWeb is null, nothing happens.
                    if (it.cur() is WebPage){
                        (it.cur() as WebPage).mWeb?.evaluateJavascript(
                        UFile.getAssets2String(App.ctx,"google/config.js")
                        )
                    }
                    else {
                        // Non-web pages go to WidgetUtils.fanyi with an empty string instead.
                        WidgetUtils.fanyi("");
                    }
                }

                App.getString(R.string.uasetup) -> Manager.load("dia:ua")

                App.getString(R.string.exit) -> it.finish()

                // Opens the settings dialog through the host's support fragment manager.
                App.getString(R.string.setup) -> SetupDialog().show(it.supportFragmentManager,"setup")
            }
        }
    }
    override fun onResume() {
        super.onResume()
        UColor.isDarkFont(ctx.getColor(R.color.back))
    }

    /**
     * If showing throws an IllegalStateException, the error is dropped and the menu simply does
     * not appear. The caller is not told.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        }
        catch (e: IllegalStateException){

        }
    }
}
