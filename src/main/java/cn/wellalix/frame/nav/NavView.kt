/*
 * Builds a bottom navigation bar from the frame_nav layout: a name box, an ad-count badge and four
 * NavButton slots filled from AppInfo.navConfig. The host calls onChangePage whenever the shown
 * Page changes; it writes the title, colours and badge at once, but builds the button data on
 * App.thread and applies it on App.uiThread, so the buttons can update after the rest.
 * setBackColor caches the last colour in curColor so repeated pages with the same colour do no
 * work. Taps on the name and the badge go back to the object that App.uiThread passes to its
 * callback, for search and the adblock record dialog.
 */
package cn.wellalix.frame.nav

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.NavFunType
import cn.wellalix.dialog.AdblockRecordDialog
import cn.wellalix.frame.nav2.Nav2View
import cn.wellalix.page.Page
import cn.wellalix.utils.Nav2Utils
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UColor
import cn.nr19.u.UView

class NavView:FrameLayout {
    /**
     * Holds bt1 to bt4 in that order; onChangePage pairs index i of its button data with index i
     * here, so both must stay at four entries.
     */
    val mButtonList = mutableListOf<NavButton>()
    lateinit var mButtonFrame: View
    lateinit var mSearchFrame: LinearLayout
    lateinit var mName: TextView
    lateinit var mAdSign: TextView

    /**
     * Starts at 0, so a first setBackColor(0) returns before painting anything.
     */
    private var curColor = 0
    /**
     * Per-slot settings built in onChangePage: type starts from navConfig and is replaced by
     * NavFunType.neno when the page supplies its own event for that slot.
     */
    class buttonData(var type:Int){
        var icon = ""
        var function = ""
    }

    /**
     * Each of the three constructors inflates the layout, hides the badge and wires the same two
     * listeners, so a change to one body must be copied to the other two.
     */
    constructor(context: Context):super(context){
        val v = inflate(context, R.layout.frame_nav, this)
        mButtonFrame = v.findViewById(R.id.buttonFrame)
        mSearchFrame = v.findViewById(R.id.navSearchBox)
        mName = v.findViewById(R.id.navName)
        mAdSign = v.findViewById(R.id.navAdSign)
        mAdSign.visibility = View.GONE
        mButtonList.add(v.findViewById(R.id.bt1))
        mButtonList.add(v.findViewById(R.id.bt2))
        mButtonList.add(v.findViewById(R.id.bt3))
        mButtonList.add(v.findViewById(R.id.bt4))


        // Chooses how search opens from the current page, first match wins: a URL such as "m:home"
        // opens a blank search even if a keyword is set; keyword "cats" opens showSearch(engine,
        // "cats"); otherwise a non-empty URL is passed and also set into mSearch; otherwise only
        // the engine is passed.
        mName.setOnClickListener {
            App.uiThread {
                it.cur()?.let { page ->
                    if (page.PAGE_URL.startsWith("m:")){
                        it.showSearch()
                    }
                    else if (page.PAGE_KEYWORD != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_KEYWORD)
                    }
                    else if (page.PAGE_URL != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_URL)
                        it.mSearch?.setUrl(page.PAGE_URL)
                    }

                    else {
                        it.showSearch(page.PAGE_ENGINE, null)
                    }
                }
            }
        }

        // Does nothing unless the current page is a WebPage, and returns without a dialog when
        // getAdblockList gives null.
        mAdSign.setOnClickListener {
            App.uiThread {
                if (it.cur() is WebPage){
                    val p:WebPage = it.cur() as WebPage
                    val dialog = AdblockRecordDialog()
                    val adblockList = p.getAdblockList()?:return@uiThread
                    dialog.inin(adblockList)
                    dialog.show(it.supportFragmentManager,null)
                }
            }
        }
    }

    /**
     * Used when the view is inflated from XML; same setup as the single-argument constructor.
     */
    constructor(context: Context,attributeSet: AttributeSet):super(context,attributeSet){
        val v = inflate(context, R.layout.frame_nav, this)
        mButtonFrame = v.findViewById(R.id.buttonFrame)
        mSearchFrame = v.findViewById(R.id.navSearchBox)
        mName = v.findViewById(R.id.navName)
        mAdSign = v.findViewById(R.id.navAdSign)
        mAdSign.visibility = View.GONE
        mButtonList.add(v.findViewById(R.id.bt1))
        mButtonList.add(v.findViewById(R.id.bt2))
        mButtonList.add(v.findViewById(R.id.bt3))
        mButtonList.add(v.findViewById(R.id.bt4))


        mName.setOnClickListener {
            App.uiThread {
                it.cur()?.let { page ->
                    if (page.PAGE_URL.startsWith("m:")){
                        it.showSearch()
                    }
                    else if (page.PAGE_KEYWORD != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_KEYWORD)
                    }
                    else if (page.PAGE_URL != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_URL)
                        it.mSearch?.setUrl(page.PAGE_URL)
                    }

                    else {
                        it.showSearch(page.PAGE_ENGINE, null)
                    }
                }
            }
        }

        mAdSign.setOnClickListener {
            App.uiThread {
                if (it.cur() is WebPage){
                    val p:WebPage = it.cur() as WebPage
                    val dialog = AdblockRecordDialog()
                    val adblockList = p.getAdblockList()?:return@uiThread
                    dialog.inin(adblockList)
                    dialog.show(it.supportFragmentManager,null)
                }
            }
        }
    }

    /**
     * Same setup as the other constructors, with a style attribute passed to FrameLayout.
     */
    constructor(context: Context,attributeSet: AttributeSet,style:Int):super(context,attributeSet,style){
        val v = inflate(context, R.layout.frame_nav, this)
        mButtonFrame = v.findViewById(R.id.buttonFrame)
        mSearchFrame = v.findViewById(R.id.navSearchBox)
        mName = v.findViewById(R.id.navName)
        mAdSign = v.findViewById(R.id.navAdSign)
        mAdSign.visibility = View.GONE
        mButtonList.add(v.findViewById(R.id.bt1))
        mButtonList.add(v.findViewById(R.id.bt2))
        mButtonList.add(v.findViewById(R.id.bt3))
        mButtonList.add(v.findViewById(R.id.bt4))


        mName.setOnClickListener {
            App.uiThread {
                it.cur()?.let { page ->
                    if (page.PAGE_URL.startsWith("m:")){
                        it.showSearch()
                    }
                    else if (page.PAGE_KEYWORD != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_KEYWORD)
                    }
                    else if (page.PAGE_URL != ""){
                        it.showSearch(page.PAGE_ENGINE,page.PAGE_URL)
                        it.mSearch?.setUrl(page.PAGE_URL)
                    }

                    else {
                        it.showSearch(page.PAGE_ENGINE, null)
                    }
                }
            }
        }

        mAdSign.setOnClickListener {
            App.uiThread {
                if (it.cur() is WebPage){
                    val p:WebPage = it.cur() as WebPage
                    val dialog = AdblockRecordDialog()
                    val adblockList = p.getAdblockList()?:return@uiThread
                    dialog.inin(adblockList)
                    dialog.show(it.supportFragmentManager,null)
                }
            }
        }
    }

    //切换了页面引起更新
    public fun onChangePage(p: Page){
        // Title priority is keyword, then page name, then URL; "m" is shown only when PAGE_URL is
        // null.
        if (!J.empty(p.PAGE_KEYWORD)){
            mName.text = p.PAGE_KEYWORD
        }
        else if (!J.empty(p.PAGE_NAME)){
            mName.text = p.PAGE_NAME
        }
        else{
            mName.text = p.PAGE_URL?:"m"
        }

        //设置底部图标和功能
        App.thread {
            // Built off the UI thread, then handed to App.uiThread, so views are only touched
            // inside the inner block.
            var list = ArrayList<buttonData>(4)
            list.add(buttonData(AppInfo.navConfig.u1))
            list.add(buttonData(AppInfo.navConfig.u2))
            list.add(buttonData(AppInfo.navConfig.u3))
            list.add(buttonData(AppInfo.navConfig.u4))

            // Each event's bt must be 0 to 3 or the list lookup throws; when two events name the
            // same slot, the later one wins.
            for (v in p.getEventList()){
                list[v.bt].type = NavFunType.neno
                list[v.bt].icon = v.icon
                list[v.bt].function = v.function
            }
            App.uiThread {
                for(i in 0 until list.size){
                    val bt = mButtonList[i]
                    // Only changes the local copy, so navConfig keeps the plain multi-window type
                    // and displayWindowNum is checked again on every page change.
                    if (list[i].type == NavFunType.多窗口 && AppInfo.displayWindowNum)
                        list[i].type = NavFunType.多窗口带索引
                    bt.inin(ctx = it,
                        funType = list[i].type,
                        icon = list[i].icon,
                        function = list[i].function)
                    // The with-index variant shows the open window count from winSize() as the
                    // button text.
                    if (list[i].type == NavFunType.多窗口带索引){
                        bt.setText((it.winSize()).toString())
                    }
                }
            }
        }


        // navbarTransparent overrides any page colour; a PAGE_COLOR_BOTTOM of 0 counts as unset
        // and falls back to R.color.back.
        if (AppInfo.navbarTransparent){
            setBackColor(0x26000000.toInt())
        }
        else if (p.PAGE_COLOR_BOTTOM == 0){
            setBackColor(context.getColor(R.color.back))
        }
        else{
            setBackColor(p.PAGE_COLOR_BOTTOM)
        }

        //广告拦截提示
        if (AppInfo.displayAdblockNum && p.PAGE_AD_SIZE!=0){
            mAdSign.text = p.PAGE_AD_SIZE.toString()
            mAdSign.visibility = View.VISIBLE
        }
        else{
            mAdSign.visibility = View.GONE
        }
    }

    /*
    设置背景颜色，记录上次颜色
    */
    private fun setBackColor(color:Int){
        // Skips all work when the colour is unchanged from the last successful call.
        if (curColor == color)return
        try {
            var iconColor = 0
            // Picks icon tint and search-box drawable from whether UColor.isDarkFont reports the
            // colour needs dark content.
            if (UColor.isDarkFont(color)){
                iconColor = resources.getColor(R.color.text)
                mSearchFrame.background = resources.getDrawable(R.drawable.nav_search_frame)
                mName.setTextColor(resources.getColor(R.color.text))
            } else {
                iconColor = resources.getColor(R.color.text_night)
                mSearchFrame.background = resources.getDrawable(R.drawable.nav_search_frame_night)
                mName.setTextColor(resources.getColor(R.color.text))
            }
            // Tints every button image with the chosen icon colour.
            for (btn in mButtonList){
                UView.setTint(btn.mImageView,iconColor)
            }

            // Recorded only after all views are updated, so when an exception is swallowed below
            // the next call with the same colour tries again.
            curColor = color
            mButtonFrame.setBackgroundColor(color)
        }
        catch (e:Exception){

        }
    }

    /*
    设置触摸
     */
    public fun bindTouchNav2(nav2:Nav2View){
        // When touchNavMode is 2 no touch listener is set here. Otherwise Nav2Utils gets the
        // screen width from AppInfo and 13 dp converted to pixels.
        if (AppInfo.touchNavMode != 2){
            mName.setOnTouchListener(Nav2Utils(context,nav2,AppInfo.width.toFloat(),Fun.dip2px(context,13).toFloat()))
        }
    }
}
