/*
 * Shows one web page as a fragment: a state bar on top and, below it, the web component inside a
 * frame, wrapped in a pull-to-refresh layout when that is enabled. The factories store the url and
 * options in the arguments; onCreateView copies them into the PAGE_ fields and builds the views
 * through initView, which creates the web component through ininWeb. onStart then calls load,
 * which loads the stored url only while the web component shows no url. Events from the web
 * component update the PAGE_ fields, record history and notify Manager, and a loaded video
 * resource adds a navigation event that leads back into putFunction.
 */
package cn.nr19.mbrowser.view.main.pageview.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.NavEventItem
import cn.wellalix.config.item.ScriptItem
import cn.wellalix.config.type.DataType
import cn.wellalix.config.type.NavFunType
import cn.wellalix.dialog.VideoScreenDialog
import cn.wellalix.page.Page
import cn.wellalix.page.StateBarView
import cn.wellalix.page.web.WebKt
import cn.wellalix.page.web.c.WebResItem
import cn.wellalix.page.web.c.WebScriptPutState
import cn.wellalix.utils.Manager
import cn.wellalix.utils.PageUtils
import cn.wellalix.utils.RecordUtils
import cn.wellalix.widget.OpenAppTipsView
import cn.wellalix.widget.elemDebug.ElemDebugView
import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.mbrowser.view.main.pageview.web.mvue.XWebKt
import cn.nr19.u.J
import cn.nr19.u.UUrl

import com.google.gson.Gson

class WebPage: Page() {

    /**
     * Set in onCreateView before initView runs; initView empties it and re-adds its children, and
     * the other views are laid out against the state bar's id.
     */
    lateinit var mRoot: RelativeLayout
    /**
     * Created once and reused across rebuilds; the header colour is applied only when it is
     * created.
     */
    var mStateBarView:StateBarView?=null
    var mFrame: FrameLayout? = null
    var mSwipe:SwipeRefreshLayout?=null
    /**
     * Replaced on every initView and set to null in onDestroyView, so every use must allow null.
     */
    var mWeb: WebKt? = null
    /**
     * Called with the web component at the end of the first load, then cleared so it runs at most
     * once.
     */
    var initWebCompleteCallback: ((WebKt) -> Unit)? = null
    // 元素调试显示
    var mElementDebugCodeView: ElemDebugView? = null
    // 文本搜索结果显示框
    var mTextSearceView:View?=null
    var mTipsView: OpenAppTipsView? = null

    private var urlLoadTime:Long = 0

    companion object {
        /**
         * The referer is stored only when J.empty2 rejects it; a null keyword becomes "" in
         * onCreateView.
         */
        fun newItem(url: String, referer: String, keyword:String?):WebPage{
            val item = WebPage()
            val bundle = Bundle()
            bundle.putString("url", url)
            if(!J.empty2(referer)) bundle.putString("referer", referer)
            bundle.putString("keyword", keyword)
            item.arguments = bundle
            return item
        }

        /**
         * When mimeType is present, load passes the url value to loadData as the page content
         * instead of navigating to it.
         */
        fun newItem(url:String, referer: String, type: String?, encoding:String?):WebPage{
            val item = WebPage()
            val bundle = Bundle()
            bundle.putString("url", url)
            if(!J.empty2(referer)) bundle.putString("referer", referer)
            bundle.putString("mimeType", type)
            bundle.putString("encoding", encoding)
            item.arguments = bundle
            return item
        }

        /**
         * A nonzero headColor also makes links to the same domain open as new pages with the same
         * colour (see onNewUrl).
         */
        fun newItem(url: String, referer: String, headColor:Int):WebPage{
            val item = WebPage()
            val bundle = Bundle()
            bundle.putString("url", url)
            if(!J.empty2(referer)) bundle.putString("referer", referer)
            bundle.putInt("HEADCOLOR", headColor)
            item.arguments = bundle
            return item
        }

        /**
         * The url is "", so load opens nothing but still hands the new web component to the
         * callback.
         */
        fun newItem(initWebCompleteCallback: (WebKt) -> Unit) = WebPage().also {
            it.initWebCompleteCallback=initWebCompleteCallback
            it.arguments = Bundle().apply {
                putString("url", "")
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Missing keys become "" or 0, and a header colour of 0 means no colour.
        PAGE_KEYWORD = arguments?.getString("keyword")?:""
        PAGE_URL = arguments?.getString("url")?:""
        PAGE_COLOR_HEADER = arguments?.getInt("HEADCOLOR", 0)?:0
        mRoot = RelativeLayout(inflater.context)
        mRoot.setBackgroundColor(App.getColor(R.color.back))
        initView()
        return mRoot
    }

    private fun initView(){

        // Tears down the previous swipe layout, frame and web component before building new ones,
        // so onReload can call it again.
        App.uiThread { ctx->

            mRoot.removeAllViews()
            mSwipe?.removeAllViews()
            mSwipe=null
            mFrame?.removeAllViews()
            mFrame = null
            // The old web component is killed before ininWeb replaces mWeb.
            mWeb?.onKill()

            if(mStateBarView==null){
                mStateBarView = StateBarView(ctx)
                mStateBarView!!.setId(R.id.statebar)
                if (PAGE_COLOR_HEADER!=0){
                    mStateBarView!!.setBackgroundColor(PAGE_COLOR_HEADER)
                }
                mRoot.addView(mStateBarView)
            }else{
                // removeAllViews above detached the reused state bar, so it has no parent here and
                // is added back.
                if(mStateBarView!!.parent==null){
                    mRoot.addView(mStateBarView!!)
                }
            }

            ininWeb()

            mFrame = FrameLayout(ctx)
            // The web component must be a View for this cast to work.
            mFrame!!.addView(mWeb as View)
            mFrame!!.setId(R.id.frame)

            // With refresh enabled the order is root, swipe, frame, web; otherwise root, frame,
            // web; either way the outer view sits below the state bar.
            if(AppInfo.enableDownRefresh){
                // 设置下拉刷新功能
                mSwipe = SwipeRefreshLayout(ctx)
                mSwipe!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun onRefresh() { onReload()  }
                })
                mSwipe!!.setId(R.id.swipe)
                mSwipe!!.addView(mFrame)
                mSwipe!!.setEnabled(true)
                mRoot.addView(mSwipe!!,RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                val p = mSwipe!!.layoutParams as RelativeLayout.LayoutParams
                p.addRule(RelativeLayout.BELOW, mStateBarView!!.id)
            }else{
                mRoot.addView(mFrame,RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                val p = mFrame!!.layoutParams as RelativeLayout.LayoutParams
                p.addRule(RelativeLayout.BELOW, mStateBarView!!.id)
            }


        }

    }

    internal fun ininWeb(){
        val evListener = object : WebEvent(){
            override fun onNewUrl(webView: View?, url: String?, referer: String?): Boolean {
                // Every non-empty url is routed here and true is returned.
                if(url.isNullOrEmpty()) return false
                // With a header colour set and PAGE_URL on a.com, a link to a.com/x opens as a new
                // coloured WebPage; a link to b.com, or any link with colour 0, goes to
                // Manager.load.
                if(PAGE_COLOR_HEADER != 0 && J.eq(UUrl.getDomainName(url), UUrl.getDomainName(PAGE_URL))) {
                    val item = newItem(url, referer?:"", PAGE_COLOR_HEADER)
                    PageUtils.newPage(item)
                }else{
                    Manager.load(url, referer?:"")
                }
                return true
            }

            override fun onProgressChanged(webView: View?, progress: Int) {
                // A repeated progress value returns early, so Manager.onPageChange is not called
                // twice for one value.
                if(PAGE_PROGRESS==progress) return
                PAGE_PROGRESS = progress
                // Above 90 the refresh spinner is stopped; the getUrl result is not used.
                if(progress>90) App.uiThread { mSwipe?.isRefreshing = false;this@WebPage.getUrl() }
                Manager.onPageChange()
            }

            override fun onStart() {
                // Events are cleared at the start of each load, so a video sniffing event from the
                // previous page does not carry over.
                clearEvent()
            }

            override fun onFinished(webView: View?, url: String?) {
                App.uiThread {
                    try {
                    PAGE_URL = url?:""
                    val title = mWeb?.getTitle()?:""

                    urlLoadTime = System.currentTimeMillis()
                    // History is recorded only when the title is longer than one character and the
                    // config does not disable recording; errors are printed and Manager is still
                    // notified.
                    if(title.length > 1 && !mWeb!!.config!!.enableNoRecord){
                        RecordUtils.addHistory(this@WebPage)
                    }

                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    Manager.onPageChagne(this@WebPage)
                }


            }

            override fun scroll(contentHeight: Float, curPosition: Float) {
                // Pull-to-refresh is turned off while scrolling and back on at the top, so the
                // pull gesture refreshes only from the top of the page.
                mSwipe?.isEnabled = false
            }

            override fun scrollToTop() { mSwipe?.isEnabled = true }

            override fun onReceivedTitle(title: String, url: String?) {
                PAGE_NAME = title
                PAGE_URL = url?:""
                Manager.onPageChagne(this@WebPage)
            }

            override fun openElementDebugMode(b: Boolean) {
                App.uiThread {  WebUtils.showElemView(it, this@WebPage);
                    mElementDebugCodeView?.setSelectButtonState(b) }
            }

            override fun colorChanged(type: Int, color: Int) {
                App.uiThread {
                    // These two colour values are skipped and change nothing.
                    if (color==-1580057|| color==-2057){
                        return@uiThread
                    }
                    // Type 0 is the header and also repaints the state bar; type 1 is only stored
                    // as the bottom colour; other types only trigger onPageChange.
                    if (type==0){
                        mStateBarView!!.setBackgroundColor(color)
                        PAGE_COLOR_HEADER = color
                    }else if (type==1){
                        PAGE_COLOR_BOTTOM = color
                    }
                    it.onPageChange()
                }
            }

            override fun onInterceptAdSizeChange(size: Int) {
                PAGE_AD_SIZE = size
                Manager.onPageChagne(this@WebPage)
            }

            override fun onOpenThireApp(url: String) {
                App.uiThread {
                    // The tips view is created on first need and pinned to the bottom. Allow adds
                    // the current page's host to nWhileLink and opens the url, forbid sets
                    // banLink, and any click or close removes the view and clears the field so the
                    // next request builds a new one.
                    WebUtils.openThirdUrl(this@WebPage.getUrl(), url) { b->
                        // 显示提示视图
                        if(mTipsView==null){
                            mTipsView = OpenAppTipsView(ctx!!)
                            mTipsView?.setId(R.id.openappTipsView)
                            mRoot.addView(mTipsView)
                            val p = mTipsView?.layoutParams as RelativeLayout.LayoutParams
                            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            p.width = RelativeLayout.LayoutParams.MATCH_PARENT
                        }
                        mTipsView?.showTips(object : OpenAppTipsView.OnShowWebOpenTipsListener {
                            override fun onClick( id: Int, isRecord:Boolean) {
                                // 点击允许
                                if (id == 0) {
                                    WebUtils.nWhileLink.add(UUrl.getUrlHost(this@WebPage.getUrl()))
                                    App.log("添加白名单", UUrl.getUrlHost(this@WebPage.getUrl()))
                                    UUrl.open2(App.aty!!, url)
                                }
                                // 点击禁止
                                else if(id == 1) {
                                    App.log("禁止")
                                    WebUtils.banLink = true
                                }
                                if (mTipsView != null) {
                                    mRoot.removeView(mTipsView)
                                    mTipsView = null
                                }
                            }
                            override fun close() {
                                if(mTipsView!=null){
                                    mRoot.removeView(mTipsView)
                                    mTipsView = null
                                }
                            }

                        })

                    }

                }
            }

            override fun onLoadRes(resItem: WebResItem) {
                if(AppInfo.enableVideoScreen){
                    // At most one video sniffing event is added, however many video resources load.
                    for(item in getEventList()) if(item.type==NavFunType.视频嗅探) return
                    // Only a resource whose file extension passes isVideoHz adds the event.
                    val ext = UUrl.getFileExt(resItem.url)
                    if(UUrl.isVideoHz(ext)){
                        val item = NavEventItem().also {
                            it.type=NavFunType.视频嗅探
                            it.bt= AppInfo.videoScreenChangeButton
                            it.icon="m:ic_play"
                            // The part after "page:" is the sign that putFunction handles.
                            it.function = "page:showVideoScreenDialog"
                        }
                        // add
                        addEvent(item)
                        onRefreshPage()
                    }
                }
            }


        }
        // AppInfo.webviewCore picks the implementation; ctx must be available, so this runs only
        // while the fragment is attached.
        mWeb = if (AppInfo.webviewCore == DataType.WEBCORE_WEBVIEW) MWebKt(ctx!!, evListener) else XWebKt(ctx!!, evListener)
        // Lets the web component tell its parent views when to stop intercepting touch events.
        mWeb?.nRequestDisallowInterceptTouchEventListener = touchSlideStateListener
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, but load only loads when the web component has no url yet, so
        // returning to the page does not reload it.
        load()
    }

    private fun load(){
        if(mWeb==null||arguments==null) return
        if(getUrl()==""){
            val url = arguments?.getString("url")?:""
            // The config is rebuilt for the target url before anything is loaded.
            mWeb!!.ininConfig(mWeb!!.config!!.reloadConfig(url))
            if(arguments?.getString("mimeType")!=null){
                mWeb?.loadData(arguments?.getString("url")?:"", arguments?.getString("mimeType"), arguments?.getString("encoding"))
            }else{
                if(url!="") load( url, arguments?.getString("referer")?:"")
            }
        }
        initWebCompleteCallback?.invoke(mWeb!!)
        initWebCompleteCallback=null
    }

    private fun load(t: String, referer:String){
        // javascript: urls are run in the current page and leave PAGE_URL unchanged; any other url
        // is loaded and reported to Manager.
        if(!URLUtil.isJavaScriptUrl(t)){
            PAGE_URL = t
            mWeb?.loadUrl( t, referer)
            Manager.onPageChagne(this@WebPage)
        }else{
            mWeb!!.evaluateJavascript( t)
        }
    }

    /**
     * initView rebuilds the whole view tree and web component, and load then takes its url from
     * the arguments, not from the page shown before.
     */
    override fun onReload() {
        super.onReload()
        initView()
        mWeb?.onResume()
        load()
    }

    fun getUrl(): String = mWeb?.getUrl() ?: ""
    fun getTitle(): String = mWeb?.getTitle() ?: ""
    /**
     * When mWeb is null, the null result is turned into the text "null".
     */
    fun getUa(): String = mWeb?.getUa().toString()
    fun setUa(ua: String) { mWeb?.setUa(ua) }

    fun canGoBack(): Boolean = mWeb?.canGoBack()?:false
    fun canGoForward(): Boolean = mWeb?.canGoForward()?:false
    fun goBack() { mWeb?.goBack() }
    fun goForward() { mWeb?.goForward() }

    /**
     * Returns a copy, so callers cannot change the web component's list.
     */
    fun getAdblockList(): MutableList<WebResItem>? = mWeb?.adblockList?.toMutableList()

    fun putScript(item: ScriptItem) { mWeb?.also {
        WebUtils.putScript(it, item) {}
    } }

    fun getRunScriptList(): List<WebScriptPutState>? {
        if (mWeb == null) return null
        // Without a page sign there is no script list and null is returned.
        val sign = mWeb!!.pageSign?:return null
        return WebUtils.getScriptList(sign, mWeb?.getUrl() ?: "")
    }

    /**
     * Only "logcat" is handled here: the resource list is serialised to JSON with Gson; other
     * signs go to the superclass.
     */
    override fun getContent(sign: String): Any? {
        return when(sign){
            "logcat"-> Gson().toJson(mWeb?.nResList)
            else-> super.getContent(sign)
        }

    }

    override fun getContent(sign: String, callback: (String) -> Unit) {
        // "code" returns the page HTML and "logcat" the resource list as JSON; any other sign
        // never calls the callback.
        when(sign){
            "code"-> mWeb?.getHtml(callback)
            "logcat"->{
                callback( Gson().toJson(mWeb?.nResList))
            }

        }
    }

    override fun addBookmark() {
        RecordUtils.addWebBookmark(getTitle(), getUrl()){ b->
            if(b){
                App.echo( "已添加")
            }else{
                App.echo( "添加失败")
            }
        }
    }

    /**
     * mWeb is set to null after being killed, so a later load returns at once.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mRoot.removeAllViews()
        mSwipe?.removeAllViews()
        mFrame?.removeAllViews()
        mWeb?.onKill()
        mWeb = null
    }

    override fun onResume() {
        super.onResume()
        mWeb?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mWeb?.onPause()
    }

    /**
     * Steps back through the web history first; false lets the caller handle the back press.
     */
    override fun onBack(): Boolean {
        if(canGoBack()){
            goBack()
            return true
        }
        return false
    }

    override fun putFunction(sign: String) {

        when(sign){
            "showVideoScreenDialog"-> App.thread {
                val urlList = ArrayList<String>()
                for(obj in mWeb!!.nResList){
                    // 比较后缀名
                    if (UUrl.isVideoHz(UUrl.getFileExt(obj.url))){
                        // One resource url may expand into several video urls; when getVideoUrlReg
                        // returns null, the url itself is kept.
                        val list = UUrl.getVideoUrlReg(obj.url, null)
                        if(list!=null){
                            for(s in list) urlList.add(s)
                        }else{
                            urlList.add(obj.url)
                        }
                    }
                }

                // When no video URL is left, the video sniffing event is removed so its button
                // disappears.
                if(urlList.size==0){
                    // With no matching event there is nothing to remove and no refresh is done.
                    val event = getEventList().find { it.type == NavFunType.视频嗅探 }
                    if (event==null) return@thread
                    eventRemove(event)
                    onRefreshPage()
                    return@thread
                }
                App.uiThread {  VideoScreenDialog(urlList).show(it.supportFragmentManager, null) }
            }
            else-> super.putFunction(sign)
        }
    }


}
