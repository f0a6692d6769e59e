/*
 * Implements the browser's page view as a WebView subclass that fulfils the WebKt contract and
 * holds the page state the attached clients read and write: current URL, captured resources, debug
 * flags and long-press targets. The constructor wires the page and chrome clients, registers one
 * WebMx bridge object for page scripts, and installs touch and long-press handling. Every
 * non-script load records nUrl and calls onStart, which re-attaches the scroll and touch callback
 * client and the engine extension proxy before loading. Engine touch and scroll hooks return
 * through CallbackClient to the view's super_ methods, and super_onOverScrolled reports scrolling
 * to the WebEvent listener.
 */
package cn.nr19.mbrowser.view.main.pageview.web.mvue

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Message
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface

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
import cn.nr19.mbrowser.view.main.pageview.web.xvue.XKtChromeClient
import cn.nr19.mbrowser.view.main.pageview.web.xvue.XKtClient
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListItem

import com.tencent.smtt.export.external.extension.interfaces.IX5WebViewClientExtension
import com.tencent.smtt.export.external.extension.proxy.ProxyWebViewClientExtension
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewCallbackClient

/**
 * The listener passed in becomes nEventListener, so element-debug requests, scroll and
 * scroll-to-top notifications raised here all go back to whoever created the view.
 */
@SuppressLint("SetJavaScriptEnabled", "NewApi", "JavascriptInterface", "AddJavascriptInterface")
class XWebKt(context: Context, listener: WebEvent): WebView(context), WebKt {

    /**
     * Holds the ActionMode that super.startActionMode returned, even when startActionMode hands a
     * different mode back to the caller.
     */
    override var nSelectTextAction: ActionMode? = null
    /**
     * nDownX and nDownY are read by showMenu to place the menu and by allowSelectTextMode to
     * replay a press; nothing in this class writes them.
     */
    override var nDownX = 0f
    override var nDownY = 0f
    override var interceptResNum = 0
    override var ctx: Context = context
    override var isScroll = false
    /**
     * URL of the last non-script load, used by getUrl whenever the engine reports no URL of its
     * own.
     */
    override var nUrl: String = ""
    override var pageSign: String = ""
    override var nState: State = State.ing
    override var nEventListener = listener
    /**
     * Invoked by WebMx.htmlCallback with the page HTML, or with an empty string when the script
     * passes null.
     */
    override var nGetHtmlListener: ((code: String) -> Unit)? = null
    override var config: WebConfigItem = WebConfigItem()
    override var isElementDebugState = false //是否开启审查元素模式
    /**
     * Cleared back to false on every onResume.
     */
    override var stopLoading: Boolean = false // 是否终止加载页面
    override var canJumpNewPage: Boolean = true // 是否能跳转新页面

    override var nBodyCode:String = ""  //页面 html 
    override var nElementEqCompleteList: MutableList<AdReg>? = null //完整相似脚本
    override var nElementHideRuleList: List<AdReg>? = null
    override var jsDebugState = false //js 调试模式
    override var jsTmapiState = false //定时API调试模式
    override var nElementSelectCallbackListener: OnElementSelectCallbackListener? = null

    /**
     * Searched by WebMx.getweblogs and getweblog, which match captured entries by substring of
     * their url.
     */
    override var nResList: MutableList<WebResItem> = ArrayList()

    /**
     * 是否禁止返回网页
     */
    override var banBack = false

    init {

        // No glow or stretch effect is drawn at page edges.
        overScrollMode = View.OVER_SCROLL_NEVER

        setWebViewClient(XKtClient(this))
        setWebChromeClient(XKtChromeClient(this))

        // A single WebMx instance serves all four script names, so a page using any of them
        // reaches the same methods and the same view state.
        val mx = WebMx()
        addJavascriptInterface( mx , "mbrowser" )
        addJavascriptInterface( mx , "mx_browser_obj" )
        addJavascriptInterface( mx , "webmx" )
        addJavascriptInterface( mx , "via" )

        // Passing false clears only the in-memory cache and leaves disk files in place.
        clearCache(false)
        clearHistory()

        ininOnTouchListener(this)

        // longClickListener is a getter that builds a new listener on each access;
        // allowSelectTextMode reinstalls it through the same getter.
        setOnLongClickListener(longClickListener)

        //设置下载监听
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength -> WebUtils.download(url ?: "", userAgent, contentDisposition, mimetype, contentLength)}
    }

    /**
     * Kotlin runs property initialisers and init blocks in textual order, so this and
     * mWebViewClientExtension are assigned only after init finishes; onStart is where both get
     * attached to the engine.
     */
    private val mCallbackClient = CallbackClient()

    /**
     * Each touch and scroll hook is handed to mCallbackClient, which calls back into this view's
     * super_ methods, so overrides such as super_onOverScrolled sit on the engine's scroll path.
     */
    val mWebViewClientExtension: IX5WebViewClientExtension = object : ProxyWebViewClientExtension() {
        override fun onTouchEvent(event: MotionEvent, view: View): Boolean {
            return mCallbackClient.onTouchEvent(event, view)
        }

        override fun onInterceptTouchEvent(ev: MotionEvent, view: View): Boolean {
            return mCallbackClient.onInterceptTouchEvent(ev, view)
        }

        override fun dispatchTouchEvent(ev: MotionEvent, view: View): Boolean {
            return mCallbackClient.dispatchTouchEvent(ev, view)
        }

        override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean, view: View): Boolean {
            return mCallbackClient.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent, view)
        }

        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int, view: View) {
            mCallbackClient.onScrollChanged(l, t, oldl, oldt, view)
        }

        override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean, view: View) {
            mCallbackClient.onOverScrolled(scrollX, scrollY, clampedX, clampedY, view)
        }

        override fun computeScroll(view: View) {
            mCallbackClient.computeScroll(view)
        }

        // Returning true tells the engine this prompt is handled here. The result is resolved
        // later, exactly once: confirm on OK, cancel on the neutral button or when the dialog is
        // cancelled by back or an outside tap.
        override fun notifyAutoAudioPlay(url: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(this@XWebKt.context)
            builder.setTitle("提示")
            builder.setMessage("音乐自动播放提示!")
            builder.setPositiveButton("确定") { _, _ -> result.confirm() }
            builder.setNeutralButton("取消") { _, _ -> result.cancel() }
            builder.setOnCancelListener { result.cancel() }
            builder.show()
            return true
        }

        override fun onResponseReceived(request: WebResourceRequest, response: WebResourceResponse, errorCode: Int) {
            super.onResponseReceived(request, response, errorCode)
            // 遍历请求头与响应头，键与值均不可为空
            request.requestHeaders?.let {
                for (entry in it.entries) {
                    val key = entry.key!!
                    val value = entry.value!!
                }
            }
            response.responseHeaders?.let {
                for (entry in it.entries) {
                    val key = entry.key!!
                    val value = entry.value!!
                }
            }
        }

        override fun invalidate() {
        }

        override fun onReceivedViewSource(data: String) {
        }
    }

    /* *
     * 长按事件回调监听
     * ---------------------------------------------------------
     */
    protected var nHitTestResult: WebView.HitTestResult? = null;
    /**
     * The three nLck fields are filled by the Handler below from the Bundle keys url, src and
     * title, and the menu actions read them.
     */
    protected var nLckUrl: String? = null;
    protected var nLckSrc: String? = null;
    protected var nLckTitle: String? = null;
    /**
     * Returning true consumes the press and shows no default menu. Returning false lets the
     * engine's own long-press handling run.
     */
    protected val longClickListener: View.OnLongClickListener get() = object : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
            //开启了审查元素模式时，屏蔽长按事件
            if(isElementDebugState){
                return true
            }

            //允许系统默认长按操作
            if (config.enableDefaultLongMenu){
                return false
            }

            // requestFocusNodeHref puts the link data into msg.data and sends msg to this Handler.
            // The callback copies that data into the nLck fields and returns false, so it does not
            // claim the message.
            val msg = Message()
            msg.target = Handler(Handler.Callback { _ ->
                nLckUrl = msg.data.getString("url");
                nLckSrc = msg.data.getString("src");
                nLckTitle = msg.data.getString("title");
                false
            })
            requestFocusNodeHref(msg)
            nHitTestResult = hitTestResult
            // 按长按位置的类型显示菜单
            when (nHitTestResult?.type) {
                WebView.HitTestResult.UNKNOWN_TYPE -> {
                    showMenu("自由复制", "审查元素");
                    return true
                }
                WebView.HitTestResult.GEO_TYPE -> return false
                WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                    showMenu("新窗口打开", "自由复制", "复制链接", "审查元素");
                    return true
                }
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    showMenu("新窗口打开", "复制链接", "查看图片", "保存图片", "复制图片", "审查元素", "标记广告")
                    return true
                }
                WebView.HitTestResult.IMAGE_TYPE -> {
                    showMenu("查看图片", "保存图片", "复制图片链接", "标记广告", "审查元素")
                    return true
                }
                // For a text field no menu is shown; control reaches the final return false so the
                // default text selection takes over.
                WebView.HitTestResult.EDIT_TEXT_TYPE -> {

                }
            }
            return false
        }

    }

    /* *
     * 长按事件回调监听
     * ---------------------------------------------------------
     */

    fun showMenu(vararg tt:String) {

        // Blank labels are dropped before the dialog is built, so the index passed to the callback
        // always refers to an entry of ms.
        val ms = ArrayList<IListItem>()
        tt.forEach {
            if (J.empty(it)) return@forEach
            ms.add( IListItem(it))
        }

        // The menu opens at the last touch point, raised by 50dp converted to pixels. The callback
        // dispatches on the chosen label text, so these labels must match the strings passed by
        // longClickListener.
        DiaUtils.redio_mini(nDownX, nDownY - Fun.dip2px(ctx, 50), ms ,{ index ->
            when(ms[index].name){
                "复制图片链接"->{
                    Fun.system_copy(context, nLckSrc)
                    App.echo("复制成功！")
                }
                "新窗口打开" -> nLckUrl?.let { Manager.newWindowLoad(it ,nUrl) }
                "保存图片" -> {
                    // Stops the download when the pressed image's src is not a URL, so
                    // WebUtils.download never gets a bad address.
                    if(!UUrl.isUrl(nLckSrc)){ App.echo("图片链接有误") ; return@redio_mini  }
                    val ua = settings.userAgentString
                    // Downloads with the view's current user agent and a file name taken from the
                    // URL. No mime type is given and the length is 0.
                    nLckSrc?.let { WebUtils.download(it,ua, UUrl.getFileName(nLckSrc), null, 0) }
                }
                "复制链接" -> {
                    Fun.system_copy(ctx, nLckUrl)
                    App.echo("复制成功！")
                }
                "审查元素" -> {
                    // Both this entry and the ad-marking entry switch the listener into
                    // element-debug mode before the page-side setup runs; ad marking also shows a
                    // hint to tap the AD button.
                    nEventListener.openElementDebugMode(false)
                    ininElementDebugMode()
                }
                "查看图片" -> {
                    this@XWebKt.nLckSrc?.let { Manager.load(it) }
                }
                "标记广告" ->{

                    nEventListener.openElementDebugMode(false)
                    ininElementDebugMode()
                    App.echo("确认位置后，点击\"AD\"即可生成拦截规则！")
                }
                "自由复制" -> {
                    // Loads the selection script from assets and appends a call to
                    // startSelectText, so the helper is defined and started in one evaluation.
                    val code = UFile.getAssets2String(this@XWebKt.ctx, "js/copytext.js")
                    evaluateJavascript("""${code}startSelectText();""" ,null)
                    clearFocus()
                }
            }
        })
    }

    fun closeActionMode(){
        if(mActionMode != null){
            mActionMode!!.finish()
            mActionMode = null
        }
    }

    private var mActionMode: ActionMode? = null

    // 快捷复制 start

    //创建actionMode时，移除继承了webview的actionmode
    override fun startActionMode(callback: ActionMode.Callback): ActionMode? {
        // super is always called first so nSelectTextAction holds the engine's real mode. That
        // mode is returned as-is when the system long menu is enabled; otherwise
        // WebUtils.resolveActionMode gets it together with the current hit-test type.
        nSelectTextAction = super.startActionMode(callback)
        return if(AppInfo.enableSystemLongMenu){
            this.nSelectTextAction
        }else{
            WebUtils.resolveActionMode(this, this.nSelectTextAction, hitTestResult.type)
        }
    }

    /**
     * Same handling for the overload that takes an action mode type.
     */
    override fun startActionMode(callback: ActionMode.Callback, type: Int): ActionMode? {
        nSelectTextAction = super.startActionMode(callback, type)
        return if(AppInfo.enableSystemLongMenu){
            this.nSelectTextAction
        }else{
            WebUtils.resolveActionMode(this, this.nSelectTextAction, hitTestResult.type)
        }
    }

    /**
     * Child views are removed before destroy is called.
     */
    override fun onKill() {
        super.onKill()
        removeAllViews()
        destroy()
    }

    /**
     * Clears stopLoading before resuming, so a page paused with loading stopped can load again.
     */
    override fun onResume() {
        stopLoading = false
        super.onResume()
        resumeTimers()      //激活定时器
    }

    /**
     * Timers are paused before super.onPause, the reverse of onResume's order.
     */
    override fun onPause() {
        pauseTimers()       //停止定时器
        super.onPause()
    }

    /**
     * onStart runs first so the callback client and extension are re-attached before the page
     * reloads; setUa and setNoPicMode rely on this through reload.
     */
    override fun reload() {
        onStart()
        super.reload()
    }

    /**
     * Called from super_onOverScrolled with the inverse of clampedX. A horizontal scroll pinned at
     * an edge therefore sends false, letting a parent take the gesture.
     */
    override var nRequestDisallowInterceptTouchEventListener :((Boolean) -> Unit)? = null

    /**
     * Each hook drops the View argument and calls the matching super_ method of this view;
     * invalidate does nothing.
     */
    inner class CallbackClient : WebViewCallbackClient {
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int, view: View) = super_onScrollChanged(l,t,oldl,oldt)
        override fun computeScroll(view: View)  = super_computeScroll()
        override fun dispatchTouchEvent(ev: MotionEvent,view: View): Boolean = super_dispatchTouchEvent(ev)
        override fun onInterceptTouchEvent(ev: MotionEvent,view: View): Boolean = super_onInterceptTouchEvent(ev)
        override fun invalidate() {

        }

        override fun onTouchEvent(ev: MotionEvent,view: View) = super_onTouchEvent(ev)

        override fun onOverScrolled(x: Int, y: Int, clampedX: Boolean, clampedY: Boolean, view: View) = super_onOverScrolled(x,y,clampedX,clampedY)

        override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX2: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean, view: View): Boolean {
            return super_overScrollBy(deltaX,deltaY, scrollX2, scrollY,scrollRangeX,scrollRangeY,maxOverScrollX,maxOverScrollY,isTouchEvent)
        }
    }
    /**
     * Holds the methods page scripts can call through the bridge names registered in init. Work
     * that touches the view is handed to App.thread, App.thread2 or App.uiThread rather than run
     * inline.
     */
    inner class WebMx {

        @JavascriptInterface
        fun loadStateChange(string: String?){
            // Passes the raw state string, possibly null, to onLoadStateChange.
            App.thread {
                onLoadStateChange(string)
            }
        }

        @JavascriptInterface
        fun adCodeGet(t: String?){
            // Empty or null input returns at once; otherwise onCodeCallback runs with the text.
            if(J.empty(t)) return
            App.thread2 {
                onCodeCallback(t ?: "")
            }
        }

        @JavascriptInterface
        fun playvideo(t: String?,url:String?){
            var title = t
            if(J.empty(title)){
                title = getUrl()
            }
            if(J.empty(url)){

            }
        }
        
        @JavascriptInterface
        fun getweblogs(key: String): String?{
            // Joins every captured URL that contains key, one per line. With key "m3u8" and two
            // matches the result is "a.m3u8\nb.m3u8\n"; with no match it is "".
            nResList?.let {
                var text = ""
                for(i in it.indices){
                    if(it[i].url.contains(key)){
                        text += "${it[i].url.trimIndent()}\n"
                    }
                }
                return text
            }
            return null
        }
        
        @JavascriptInterface
        fun getweblog(key: String): String?{
            // Returns the first captured URL containing key in capture order, or null when none
            // matches.
            nResList?.let {
                for(i in it.indices){
                    if(it[i].url.contains(key)){
                        return it[i].url
                    }
                }
            }
            return null
        }

        @JavascriptInterface  
        fun htmlCallback(html:String?){  
            nGetHtmlListener?.invoke(html?:"")
        }

        @JavascriptInterface  
        fun allowSelectTextMode(ds: Boolean){
            // A false argument is ignored. Otherwise the long-press listener is removed so a
            // replayed press reaches native text selection. The press is replayed at the last down
            // point on a new thread. A second delay of 1000 ms restores the listener and clears
            // the page's selection helper.
            if (!ds) return
            setOnLongClickListener(null)
            val old = System.currentTimeMillis()
            handler.postDelayed({
                Thread{
                    //探测长按手势
                    TouchEventRunnable(nDownX.toInt(), nDownY.toInt(), true).run()
                }.start()
                handler.postDelayed({
                    setOnLongClickListener(longClickListener)
                    evaluateJavascript("clearSelectText()")
                }, 1000)
            }, 1)
        }
        
        @JavascriptInterface  
        fun longTextCallBack(t:Int,u:String?){
            // Runs on the UI thread: the action mode is closed before WebUtils.longClickFun gets
            // the type code and URL.
            App.uiThread {
                closeActionMode()
                WebUtils.longClickFun(t, u)
            }
        }
        
        @JavascriptInterface
        fun tmapi_log(t:String?){
            App.log("tmapi",t?:"")
        }

        @JavascriptInterface
        fun callll(t:String?){
            App.log("testcall",t?:"null")
        }

        /**
         * 脚本安装回调
         */
        @JavascriptInterface
        fun putScriptCallback(t: String?){
            // A null script is ignored; otherwise onScriptPutCallback receives the text.
            t?.let { onScriptPutCallback(it) }
        }

        /**
         * 元素审查回调
         */
        @JavascriptInterface
        fun mbrowser_element_select_value_callback(t:Int,v:String?){
            // Forwards the selection type and value only when an element-select listener is set;
            // otherwise the call is dropped.
            nElementSelectCallbackListener?.select(t,v)
        }

        /**
         * 安装应用
         */
        @JavascriptInterface
        fun install(type:Int,value:String?){
        
        }
        
        /**
         * 安装一个插件
         */
        @JavascriptInterface
        fun addon(value: String){
            // The value is placed into the internal script URL exactly as received.
            Manager.load("m:script?via=${value}")
        }

        /**
         * 通过网址打开网页
         */
        @JavascriptInterface
        fun openUrl(url:String?){
            url?.let { Manager.load(it) }
        }

        fun getInstalledAddonID():Int{
            return 0;
        }

        @JavascriptInterface
        fun copyCode(value: String?){

        }

        @JavascriptInterface
        fun eqad(size:Int,sign:Int){

        }

        @JavascriptInterface
        fun xmlhttprequest(timeout:Long, method: String?, url: String?, data: String?, headers: String?, responseType: String?): String? {
            // Only for GM_xmlhttpRequest of js/tmapi.js, which a page is given only while scripts are on
            if (!config.enableScript) return "404"
            // Scripts therefore get the literal string "404" while disabled, and otherwise
            // whatever WebUtils.xmlhttprequest returns.
            return WebUtils.xmlhttprequest(timeout, method, url, data, headers,responseType)
        }

    }


    override fun loadUrl(url: String) {
        // URLs starting with javascript leave nUrl and the clients untouched, so running a script
        // never resets page state.
        if (!url.startsWith("javascript")) {
            nUrl  = url
            onStart()
        }
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, referer: String) {
        // The referer is sent as the only extra header.
        val extraHeaders: MutableMap<String, String> = HashMap()
        extraHeaders["Referer"] = referer
        if (!url.startsWith("javascript")) {
            nUrl = url
            onStart()
        }
        super.loadUrl(url, extraHeaders)
    }

    override fun loadData(data: String?, mimeType: String?, encoding: String?) {
        // Uses the overridden getUrl, so when the engine has no URL nUrl keeps its current value.
        nUrl = getUrl()?:""
        onStart()
        super.loadData(data, mimeType, encoding)
    }

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        data: String?,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        // A null base URL is stored as an empty string.
        nUrl = baseUrl?:""
        onStart()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    /**
     * 初始化，设置
     */
    override fun onStart() {
        // Clears the in-memory cache again, attaches mCallbackClient, and installs the extension
        // proxy only when the engine provides an extension object.
        super.onStart()
        clearCache(false)
        super.setWebViewCallbackClient(mCallbackClient)
        if (getX5WebViewExtension() != null) {
            getX5WebViewExtension().setWebViewClientExtension(mWebViewClientExtension)
        }
    }

    override fun canGoBack(): Boolean {
        // When banBack is set, back navigation is reported as unavailable whatever the history
        // holds.
        if(banBack){
            return false
        }
        return super.canGoBack();
    }

    /**
     * Applies c after the base implementation. Several settings come from AppInfo rather than c,
     * so each call resets the user agent and text zoom to the app-wide values.
     */
    override fun ininConfig(c: WebConfigItem) {
        super.ininConfig(c)

        //开启硬件加速
        if (AppInfo.enableHardwareAccelerated) {
            // The hardware layer is set only when enabled; otherwise the layer type is left
            // unchanged.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        settings.userAgentString = AppInfo.ua
        //启用Javascript
        settings.javaScriptEnabled = c.enableJavascript

        // 设置在WebView内部是否允许访问Content URL。内容URL是一种特殊的URL方案，它允许WebView从已安装的内容提供器中加载内容
        settings.setAllowContentAccess(true)

        //支持多窗口
        settings.setSupportMultipleWindows(true)

        //支持js打开新窗口
        settings.javaScriptCanOpenWindowsAutomatically = true

        //将图片调整到适合webview的大小
        settings.useWideViewPort = true

        //缩放至屏幕的大小
        settings.loadWithOverviewMode = true

        //支持缩放
        settings.setSupportZoom(true)

        //设置此属性，可任意比例缩放
        settings.setBuiltInZoomControls(true)
        //不显示缩放按钮
        settings.setDisplayZoomControls(false)
        settings.setAllowFileAccess(true)

        // Lays text out in a single column, fitted to the view width.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
        //关闭横向滚动条
        isHorizontalScrollBarEnabled = false
        //启动地理位置支持
        settings.setGeolocationEnabled(true)
        //获得焦点触摸达到互动性
        settings.setNeedInitialFocus(true)
        settings.standardFontFamily = "sans-serif" // 设置 WebView 的字体
        settings.defaultFixedFontSize = (16) // 设置 WebView 字体的大小
        settings.defaultFontSize = (16)

        //设置允许加载的最小字体大小值，避免设置 WebView 字体大小时，造成字体过小无法看清的情况
        settings.minimumFontSize = (10)
        // Text zoom is a percentage, so 100 means unscaled text.
        settings.setTextZoom(AppInfo.webTextSize)
        settings.defaultTextEncodingName = "utf-8"

        //是否保存表单数据
        settings.saveFormData = !c.enableNoRecord && c.enableSaveFormData

        // Form data is saved only when both conditions hold: no-record mode off and form saving
        // on.
        settings.databaseEnabled = true //启用数据库存储

        settings.domStorageEnabled = true //设置支持DomStorage
        // The same cache subdirectory serves both the geolocation database and the application
        // cache.
        val ap = (context.getCacheDir().absolutePath + "/webcache")
        settings.setGeolocationDatabasePath(ap)
        settings.setAppCachePath(ap) //设置 Application Caches 缓存目录

        //允许文件访问
        settings.setAllowFileAccess(true)
        settings.setAppCacheEnabled(true)

        //缓存模式：优先使用缓存；无痕模式不使用缓存；否则为默认模式
        if (c.enableLoadCache) {
            // enableLoadCache takes priority: with both it and no-record mode on, cached copies
            // are still preferred. Only without it does no-record mode switch caching off.
            settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        } else {
            settings.cacheMode = if (c.enableNoRecord) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        }

        //无图模式
        settings.setBlockNetworkImage(c.enableNoPic)

        // Cookies are accepted process-wide; third-party cookies are set per view and only on API
        // 21 and later.
        val cookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptCookie(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, c.enableThirdCookie)
        }

        //禁止滚动条渐去
        setScrollbarFadingEnabled(false)
    }


    /**
     * Posts the script to the UI thread and ignores its result, so bridge methods on other threads
     * can call it.
     */
    override fun evaluateJavascript(str:String){
        App.uiThread {
            evaluateJavascript(str) {

            }
        }
    }

    /**
     * 设置浏览器标识
     */
    override fun setUa(t: String) {
        // The new user agent takes effect through reload, but the next ininConfig replaces it with
        // AppInfo.ua.
        val settings: WebSettings? = settings;
        settings?.userAgentString = t
        reload()
    }

    /**
     * 获取浏览器标识
     */
    override fun getUa(): String{
        // Returns an empty string when settings or the user agent is null, never null.
        val settings: WebSettings? = settings;
        if(settings != null){
            val ua = settings.userAgentString
            if (ua != null){
                return ua
            }
        }
        return ""
    }

    /**
     * Falls back to nUrl while the engine has no URL, for example before the first load commits.
     */
    override fun getUrl(): String {
        return super.getUrl() ?: nUrl
    }

    /**
     * Updating config as well keeps the choice in place when ininConfig later reapplies the
     * settings.
     */
    override fun setNoPicMode(b: Boolean) {
        config.enableNoPic = b
        settings.setBlockNetworkImage(b)
        reload()
    }
    
    /**
     * Marks the view as scrolled. Hitting the top edge (clampedY with scrollY 0) reports
     * scrollToTop. Any other over-scroll, including one clamped at the bottom, reports scroll(0f,
     * 0f) before the parent-intercept listener and super run.
     */
    override fun super_onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        isScroll = true
        if (clampedY && scrollY ==0){
            nEventListener.scrollToTop()
        }else{
            nEventListener.scroll(0f,0f)
        }
        if (nRequestDisallowInterceptTouchEventListener != null) {
            nRequestDisallowInterceptTouchEventListener?.invoke(!clampedX)
        }
        super.super_onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

}
