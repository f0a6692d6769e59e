/*
 * A WebView subclass implementing WebKt: it tracks the current address and load state, applies a
 * WebConfigItem to the WebView settings, and exposes one JavaScript bridge object under four
 * global names. Every load entry point (loadUrl, loadData, loadDataWithBaseURL, reload) records
 * nUrl and calls onStart before handing off to WebView, so the state reset happens before each
 * request. A long press first captures the touched link, image and title through
 * requestFocusNodeHref into nLckUrl, nLckSrc and nLckTitle. showMenu then offers actions on those
 * captured values at the last touch point nDownX/nDownY. Scroll, top-of-page and element-debug
 * events go to the WebEvent listener given at construction.
 */
package cn.nr19.mbrowser.view.main.pageview.web.mvue

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ActionMode
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.State
import cn.wellalix.page.web.WebKt
import cn.wellalix.page.web.c.OnElementSelectCallbackListener
import cn.wellalix.page.web.c.WebConfigItem
import cn.wellalix.page.web.c.WebResItem
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.TouchEventRunnable
import cn.wellalix.utils.ad.AdReg
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListItem

class MWebKt : WebView , WebKt {

    //------------------------------------------
    override var ctx: Context
    //------------------------------------------

    override var nUrl:String = ""

    override var pageSign: String = ""

    /**
     * Starts as State.ing and is set back to it by every onStart, so each new load begins in the
     * loading state.
     */
    override var nState: State = State.ing

    //------------------------------------------

    override var nEventListener: WebEvent

    override var config: WebConfigItem = WebConfigItem()

    override var nBodyCode: String = ""

    /**
     * Searched by the bridge methods getweblogs and getweblog, which match on a substring of each
     * item's url.
     */
    override var nResList: MutableList<WebResItem> = ArrayList()

    override var canJumpNewPage: Boolean = true

    override var isScroll: Boolean = false

    override var nGetHtmlListener: ((String) -> Unit)? = null

    override var nElementSelectCallbackListener: OnElementSelectCallbackListener? = null

    override var interceptResNum: Int = 0

    override var banBack: Boolean = false

    override var stopLoading: Boolean = false

    override var jsDebugState: Boolean = false

    override var jsTmapiState: Boolean = false

    override var isElementDebugState: Boolean = false

    override var nRequestDisallowInterceptTouchEventListener: ((Boolean) -> Unit)? = null

    /**
     * Together with nDownY, this is the anchor for the long-press menu and the point where
     * allowSelectTextMode injects its synthetic touch.
     */
    override var nDownX: Float = 0f

    override var nDownY: Float = 0f

    override var nElementHideRuleList: List<AdReg>? = null

    override var nElementEqCompleteList: MutableList<AdReg>? = null

    override var nSelectTextAction: ActionMode? = null

    /**
     * These three are filled asynchronously by the Handler callback in the long-press listener and
     * stay null until a press has resolved a node; menu actions read them later.
     */
    protected var nLckUrl:String? = null
    protected var nLckSrc:String? = null
    protected var nLckTitle:String? = null

    constructor(context: Context,listener: WebEvent) : super(context){
        // ctx must be assigned first, because later steps such as showMenu and ininConfig rely on
        // it or on the context.
        ctx = context
        //隐藏硬滚动位置
        overScrollMode = View.OVER_SCROLL_NEVER
        nEventListener = listener
        //
        webViewClient = MVueClient(this)
        //
        webChromeClient = MVueChromeClient(this)
        //
        val mx = WebMx()
        // The same WebMx instance is registered under four names, so a page script that uses any
        // of these globals reaches the same methods.
        addJavascriptInterface(mx,"mbrowser")
        addJavascriptInterface(mx,"mx_browser_obj")
        addJavascriptInterface(mx,"webmx")
        addJavascriptInterface(mx,"via")
        //清理所有缓存
        clearCache(false)
        clearHistory()
        //触摸监听
        ininOnTouchListener(this)
        //
        setOnLongClickListener(getLongClickListener())
        // Page-triggered downloads are forwarded to WebUtils.download, with a null url passed on
        // as an empty string.
        this.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                WebUtils.download(url?:"",userAgent,contentDisposition,mimetype,contentLength)
            }
        })
    }

    /*
     *
     * 处理网页加载
     *
     */

    override fun loadUrl(url: String) {
        // javascript: URLs run inside the current page, so they leave nUrl unchanged and skip the
        // state reset.
        if (!url.startsWith("javascript")) {
            nUrl = url
            onStart()
        }
        val myMap = HashMap<String, String>()
        myMap["Referer"] = nUrl
        super.loadUrl(url, myMap)
    }

    /**
     * Same flow as the single-argument loadUrl, except that the caller supplies the Referer.
     */
    override fun loadUrl(url: String, referer: String) {
        val myMap = HashMap<String, String>()
        myMap["Referer"] = referer
        if (!url.startsWith("javascript")) {
            nUrl = url
            onStart()
        }
        super.loadUrl(url, myMap)
    }

    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        // Raw data has no address of its own, so nUrl takes the WebView's current URL, which falls
        // back to the old nUrl through the getUrl override.
        nUrl = getUrl() ?: ""
        onStart()
        super.loadData(data,mimeType,encoding)
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String?,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        // A null base URL is stored as an empty string.
        nUrl = baseUrl ?: ""
        onStart()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    /**
     * Runs before every load and reload, so the cache is cleared and the back/forward history is
     * emptied at the start of each navigation.
     */
    override fun onStart() {
        super.onStart()
        nState = State.ing
        clearCache(false)
        clearHistory()
    }

    /*
     *
     * 设置和初始化
     *
     */

    override fun canGoBack(): Boolean {
        // When banBack is set, back navigation is reported as impossible whatever the real history
        // holds.
        return if (banBack) false else super.canGoBack()
    }

    override fun ininConfig(c: WebConfigItem) {
        // The shared configuration is applied first; the WebView-specific settings below read
        // config, which is expected to hold c by then.
        super.ininConfig(c)
        //硬件加速
        if (AppInfo.enableHardwareAccelerated) {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        val set : WebSettings = settings
        //修改UA
        set.userAgentString = config.userAgent
        //开启电脑版
        if (config.enablePcMode) {
            val pc_ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36"
            set.userAgentString = pc_ua
        }
        //启用javascript
        set.javaScriptEnabled = c.enableJavascript
        //允许网页打开到系统内容
        set.allowContentAccess = true
        //支持多窗口
        set.setSupportMultipleWindows (true)
        //允许js打开窗口url
        set.javaScriptCanOpenWindowsAutomatically = true
        //宽视图，垂直
        set.useWideViewPort = true
        //缩放至屏幕的大小
        set.loadWithOverviewMode = true
        //支持缩放
        set.setSupportZoom(true)
        //是否使用内置缩放机制
        set.builtInZoomControls = true
        //隐藏缩放工具
        set.displayZoomControls = false
        //是否允许访问文件
        set.allowFileAccess = true
        //自动重新排序
        set.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //禁止水平滚动条
        isHorizontalScrollBarEnabled = false
        //地理位置
        set.setGeolocationEnabled(true)
        //开启编辑
        set.setNeedInitialFocus(true)
        //本地文件页不可读取其他来源与其他本地文件
        set.allowUniversalAccessFromFileURLs = false
        //设置其他资源
        set.allowFileAccessFromFileURLs = false
        //允许https交叉http
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            set.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        //字符编码
        set.standardFontFamily = "sans-serif"
        set.defaultFixedFontSize = 16
        set.defaultFontSize = 16
        set.minimumFontSize = 10
        set.textZoom = AppInfo.webTextSize
        set.defaultTextEncodingName = "utf-8"
        //表单
        set.saveFormData = if (c.enableNoRecord) false else c.enableSaveFormData
        //IndexedDB支持
        set.databaseEnabled = true
        //localstorage
        set.setDomStorageEnabled(true)
        //缓存地址
        var path: String? = context.cacheDir.absolutePath
        // This gives cacheDir plus "/webcache", a path used for both the geolocation database and
        // the app cache.
        path+="/webcache"
        set.setGeolocationDatabasePath(path)
        set.setAppCachePath(path)
        //启用文件权限
        set.allowFileAccess = true
        //Application Caches
        set.setAppCacheEnabled(true)
        //缓存使用
        if (c.enableLoadCache) {
            set.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }else {
            val cacheSet:Int
            if (c.enableNoRecord) {
                cacheSet = WebSettings.LOAD_NO_CACHE
            }else {
                cacheSet = WebSettings.LOAD_DEFAULT
            }
            set.cacheMode = cacheSet
        }
        //图片加载
        set.blockNetworkImage = c.enableNoPic
        //cookie
        val cookie = CookieManager.getInstance()
        cookie.setAcceptCookie(true)
        //Cookie
        cookie.setAcceptCookie(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The third-party cookie policy is set per WebView from config, and only on API 21 and
            // above, where this call exists.
            cookie.setAcceptThirdPartyCookies(this, c.enableThirdCookie)
        }
        //滚动条
        isScrollbarFadingEnabled = false

    }



    override fun evaluateJavascript(str: String) {
        // The call is posted through App.uiThread because WebView methods must run on its UI
        // thread; bridge callbacks arrive on another thread. The script result is discarded.
        App.uiThread {
            evaluateJavascript(str, ValueCallback<String> {

            })
        }
    }

    override fun setUa(t: String) {
        settings?.userAgentString = t
        // reload passes through onStart, so changing the user agent also clears cache and history.
        reload()
    }

    override fun getUa(): String {
        return settings?.userAgentString ?: ""
    }

    override fun getUrl(): String {
        // The WebView's committed URL is preferred; nUrl covers the time before the first page
        // commits.
        return super.getUrl() ?: nUrl
    }

    override fun setNoPicMode(b: Boolean) {
        // Stored in config as well, so a later ininConfig keeps the same image blocking.
        config.enableNoPic = b
        settings.blockNetworkImage = b
        reload()
    }


    /*
     *
     * Web层事件监听
     *
     */

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        isScroll = true
        // The top is reported only when the vertical scroll is clamped at position 0; any other
        // overscroll is reported as a generic scroll with zero deltas.
        if (clampedY && scrollY==0) { //滚动到顶部
            nEventListener.scrollToTop()
        }else {
            nEventListener.scroll(0f,0f)
        }
        // While not clamped horizontally, the parent is asked not to intercept, so the page keeps
        // horizontal drags; at a horizontal edge, false lets the parent take the gesture.
        nRequestDisallowInterceptTouchEventListener?.invoke(!clampedX)
        super.onOverScrolled(scrollX,scrollY,clampedX,clampedY)
    }

    override fun startActionMode(callback: ActionMode.Callback): ActionMode? {
        // The system action mode is always started and kept in nSelectTextAction. It is returned
        // unchanged only when enableSystemLongMenu is set; otherwise WebUtils.resolveActionMode
        // decides, using the hit-test type.
        nSelectTextAction = super.startActionMode(callback)
        return if (AppInfo.enableSystemLongMenu) {
            nSelectTextAction
        }else {
            WebUtils.resolveActionMode(this,nSelectTextAction,hitTestResult.type)
        }
    }

    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        nSelectTextAction = super.startActionMode(callback, type)
        return if (AppInfo.enableSystemLongMenu) {
            nSelectTextAction
        }else {
            WebUtils.resolveActionMode(this,nSelectTextAction,hitTestResult.type)
        }
    }

    /**
     * Returning true consumes the press and suppresses the WebView default; returning false leaves
     * it to the WebView. Element-debug mode consumes the press without a menu.
     */
    protected fun getLongClickListener(): View.OnLongClickListener {
        return object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                if (isElementDebugState) {
                    return true
                }
                if (config.enableDefaultLongMenu) { //系统长按操作菜单
                    return false
                }
                // requestFocusNodeHref fills this message's data with url, src and title and sends
                // it to the Handler target, whose callback copies them into the nLck fields on the
                // next pass of the looper.
                val message = Message()
                //新建消息
                message.target = Handler(Handler.Callback {
                    nLckUrl = message.data.getString("url")
                    nLckSrc = message.data.getString("src")
                    nLckTitle = message.data.getString("title")
                    false
                })
                requestFocusNodeHref(message)
                //链接关联
                when (hitTestResult?.type) {
                    WebView.HitTestResult.IMAGE_TYPE -> {
                        showMenu("查看图片","保存图片","复制图片链接","标记广告","审查元素")
                    }
                    WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        showMenu("新窗口打开","复制链接","查看图片","保存图片","复制图片","审查元素","标记广告")
                    }
                    WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                        showMenu("新窗口打开","自由复制","复制链接","审查元素")
                    }
                    WebView.HitTestResult.PHONE_TYPE,WebView.HitTestResult.EDIT_TEXT_TYPE -> {
                        return false
                    }
                    WebView.HitTestResult.UNKNOWN_TYPE -> {
                        showMenu("自由复制","审查元素")
                    }
                    else -> {
                        showMenu("审查元素")
                    }
                }
                return true
            }
        }
    }

    /**
     * Empty labels are dropped, and the callback index refers to the filtered list. Actions are
     * dispatched by label text, so each label passed in must match a branch below exactly.
     */
    fun showMenu(vararg tt:String) {
        copyBackForwardList()
        val list = ArrayList<IListItem>()
        tt.forEach {
            if (!J.empty(it)) {
                list.add(IListItem(it))
            }
        }
        //显示列表对话框
        //低配版
        DiaUtils.redio_mini(nDownX, nDownY - Fun.dip2px(ctx,50), list) {
            when(list[it].name) {
                "新窗口打开"->{
                    nLckUrl?.let { it1 -> Manager.newWindowLoad(it1,nUrl) }
                }
                "复制链接"->{
                    Fun.system_copy(ctx, nLckUrl)
                    App.echo("复制成功！")
                }
                "保存图片"-> {
                    // The image address is checked with UUrl.isUrl before downloading. The file
                    // name comes from UUrl.getFileName and the content length is passed as 0.
                    if (!UUrl.isUrl(nLckSrc)) {
                        App.echo("图片链接有误")
                        return@redio_mini
                    }
                    //提起下载
                    val ua = settings.userAgentString
                    nLckSrc?.let { it1 -> WebUtils.download(it1,ua, UUrl.getFileName(it1),null,0) }
                }
                "复制图片链接"-> {
                    Fun.system_copy(context, nLckSrc)
                    App.echo("复制成功！")
                }
                "查看图片"-> {
                    nLckSrc?.let { Manager.load(it) }
                }
                "审查元素"-> { //创建审查对话框
                    // Inspecting and marking ads both enter element-debug mode in the same way;
                    // marking ads only adds a hint telling the user to press "AD".
                    nEventListener.openElementDebugMode(false)
                    ininElementDebugMode()
                }
                "标记广告"-> {
                    nEventListener.openElementDebugMode(false)
                    ininElementDebugMode()
                    App.echo("确认位置后，点击\"AD\"即可生成拦截规则！")
                }
                "自由复制"-> {
                    // Reads the copy script from assets and appends a startSelectText() call, so
                    // the script is defined and started in one evaluation.
                    var js = UFile.getAssets2String(ctx,"js/copytext.js")
                    evaluateJavascript(js+"startSelectText();",null)
                }
            }
        }
    }

    override fun onKill() {
        super.onKill()
        //
        removeAllViews()
        // Child views are removed before destroy; the instance must not be used after this.
        destroy()
    }

    override fun onResume() {
        // Clears the stopLoading flag so that loading can continue after a resume.
        stopLoading = false
        super.onResume()
        // WebView timers are process-wide, so resuming them here also resumes other WebViews, and
        // pauseTimers in onPause pauses them all.
        super.resumeTimers()
    }

    override fun onPause() {
        super.pauseTimers()
        super.onPause()
    }

    override fun reload() {
        // Routing reload through onStart keeps the state reset consistent with the load methods.
        onStart()
        super.reload()
    }


    /*
     *
     * 脚本接口
     *
     */
    inner class WebMx {

        @JavascriptInterface
        public fun install(type: Int, value:String?) {

        }

        public fun getInstalledAddonID():Int {
            return 0
        }

        @JavascriptInterface
        public fun addon(value:String) {
            // value is appended to the m:script?via= address and handed to Manager.load.
            Manager.load("m:script?via="+value)
        }

        //使用系统http服务
        @JavascriptInterface
        public fun xmlhttprequest(timeout: Long,method: String?, url: String?,data: String?,headers: String?,responseType: String?) : String {
            // Only for GM_xmlhttpRequest of js/tmapi.js, which a page is given only while scripts are on
            if (!config.enableScript) return "404"
            return WebUtils.xmlhttprequest(timeout,method,url,data,headers,responseType)
        }

        @JavascriptInterface
        public fun callll(value:String?) {
            App.log("testcall",value?:"null")
        }

        @JavascriptInterface
        public fun tmapi_log(obj:String?) {
            App.log("tmapi",obj?:"")
        }

        @JavascriptInterface
        public fun putScriptCallback(sign: String?) {
            // A null sign is ignored.
            sign?.let { onScriptPutCallback(it) }
        }

        @JavascriptInterface
        public fun videoPlayStart(url:String) {

        }

        @JavascriptInterface
        public fun videoPlayPause(url:String) {
            App.log("videoPlayPause",url)
        }

        @JavascriptInterface
        public fun eqad(size:Int,sign:Int) {

        }

        @JavascriptInterface
        public fun openUrl(url: String?) {
            url?.let { Manager.load(it) }
        }

        //元素选择
        @JavascriptInterface
        public fun mbrowser_element_select_value_callback(type:Int,arg:String?) {
            // Forwarded to the selection listener when one is set; otherwise the value is dropped.
            nElementSelectCallbackListener?.select(type,arg)
        }

        @JavascriptInterface
        public fun allowSelectTextMode(run:Boolean) {
            // Only a true argument starts the sequence; false returns at once.
            if (!run) {
                return
            }
            //
            var oldDownTime = System.currentTimeMillis()
            //
            setOnLongClickListener(null)
            // Bridge methods run off the main thread, so work is posted to the main looper. After
            // 1ms, a down touch is injected at nDownX/nDownY from a worker thread while the
            // long-click listener is removed, so the press cannot reopen the menu.
            Handler(Looper.getMainLooper()).postDelayed({
                Thread(object : Runnable {
                    override fun run() {
                        var down = TouchEventRunnable(nDownX.toInt(),nDownY.toInt(),true)
                        down.run()
                    }
                }).start()
                //
                Handler(Looper.getMainLooper()).postDelayed({
                    // After another 1000ms, the long-press menu is restored and the page's
                    // clearSelectText() is called.
                    setOnLongClickListener(getLongClickListener())
                    evaluateJavascript("clearSelectText()")
                },1000)

            },1)
        }

        @JavascriptInterface
        public fun longTextCallBack(type:Int,value: String?) {
            // Runs on the UI thread: it closes the current copy action before passing the chosen
            // text action to WebUtils.longClickFun.
            App.uiThread {
                closeCopyAction()
                WebUtils.longClickFun(type,value)
            }
        }

        @JavascriptInterface
        fun loadStateChange(string: String?) {
            App.thread{
                // onLoadStateChange runs on a background thread through App.thread, not on the
                // bridge thread.
                onLoadStateChange(string)
            }
        }

        @JavascriptInterface
        fun adCodeGet(text:String?) {
            if (J.empty(text)) { //选择了所有元素
                return
            }
            App.thread2 {
                // Non-empty code is handed to onCodeCallback through App.thread2.
                onCodeCallback(text?:"")
            }
        }

        @JavascriptInterface
        fun htmlCallback(text:String?) {
            // Invoked directly on the bridge thread, so a listener that touches views has to
            // switch threads itself.
            nGetHtmlListener?.invoke(text?:"")
        }

        @JavascriptInterface
        fun playvideo(title:String?,url: String?) {
            if (J.empty(title)) {
                getUrl()
            }
            if (J.empty(url)) {
            }
        }

        @JavascriptInterface
        public fun getweblogs(key: String):String {
            // Every matching resource URL is appended with a newline; with key ".m3u8" and two
            // matches, the result is "a.m3u8\nb.m3u8\n". The result is empty when nothing matches.
            var str = ""
            for (i in nResList.indices) {
                val line = nResList.get(i)
                //
                if (line.url.contains(key)) {
                    str+="${line.url.trimIndent()}\n"
                }
            }
            return str
        }

        @JavascriptInterface
        public fun getweblog(key: String): String? {
            // Returns the first URL containing key, in list order, or null when none does.
            for (i in nResList.indices) {
                val line = nResList.get(i)
                //
                if (line.url.contains(key)) {
                    return line.url
                }
            }
            return null
        }

        @JavascriptInterface
        public fun copyCode(value:String?) {
        }
    }
}
