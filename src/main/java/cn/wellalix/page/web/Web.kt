/*
 * Holds the shared state and default behaviour of a web page view: it tracks page loading, blocks
 * ads, hides page elements, injects scripts and follows touches for element debugging. The page
 * reports its readyState through onLoadStateChange, which turns it into a State and runs
 * onLoadStart or onLoadComplete; both inject scripts and sample the page colours. onLoadRes
 * decides per resource whether to block it and records every checked resource in nResList. Page
 * HTML snapshots reach onCodeCallback, which checks element-hide rules with Jsoup through
 * parserElementHideRule. onStart resets the per-page state and onKill sets State.kill, which the
 * queued blocks check before they touch shared lists.
 */
package cn.wellalix.page.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.view.ActionMode
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest

import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.State
import cn.wellalix.page.web.c.OnElementSelectCallbackListener
import cn.wellalix.page.web.c.WebConfigItem
import cn.wellalix.page.web.c.WebResItem
import cn.wellalix.utils.Manager
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdReg
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl

import kotlin.math.abs

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Implementations must be Views, because getHeadColor, ininElementDebugMode and onNewUrl cast this
 * to View.
 */
interface WebKt {
    fun getUrl(): String?
    fun getUa(): String; fun setUa(t: String)

    fun getTitle(): String?
    var nUrl: String
    /**
     * Raw screen coordinates of the last ACTION_DOWN, set by the touch listener and read by
     * element debug mode.
     */
    var nDownY: Float
    var nDownX: Float
    /**
     * Key for the WebUtils script state of this page; putScript creates it from an MD5 of the
     * current time when it is empty, and onKill removes its state.
     */
    var pageSign: String
    /**
     * Set during ACTION_MOVE once the finger has moved more than 10 px; cleared on ACTION_DOWN.
     */
    var isScroll: Boolean
    /**
     * While true, onNewUrl cancels every navigation; only onStart clears it.
     */
    var stopLoading: Boolean
    var isElementDebugState: Boolean
    var ctx: Context
    /**
     * Last HTML snapshot kept by onCodeCallback; "" means no snapshot is stored.
     */
    var nBodyCode: String
    var canJumpNewPage: Boolean
    var nState: State
    var nSelectTextAction: ActionMode?
    var nGetHtmlListener: ((String)->Unit)?
    var nElementSelectCallbackListener: OnElementSelectCallbackListener?

    var config: WebConfigItem

    /**
     * Resources checked by onLoadRes, blocked or not; onStart replaces the list with a new one.
     */
    var nResList: MutableList<WebResItem>
    var nEventListener: WebEvent
    /**
     * Returns one item per recorded resource, plus one item per matched element rule with the
     * current page URL.
     */
    val adblockList : List<WebResItem>
        get(){
            val list = ArrayList<WebResItem>()
            try {
                for (item in nResList) list.add(item)
            }catch (e:Exception){
                // If iterating nResList throws, the items collected so far are returned and the
                // element rules are left out.
                return list
            }

            // Creating the list here lets the copy below work, and leaves an empty list behind.
            if (nElementEqCompleteList == null){
                nElementEqCompleteList = ArrayList()
            }

            // Iterates over a copy, so rules that parserElementHideRule adds meanwhile do not
            // disturb this loop.
            ArrayList(nElementEqCompleteList!!).forEach {
                WebResItem().let {n->
                    n.url = nUrl
                    n.blockAdRule = it
                    list.add(n)
                }
            }
            return list
        }


    /**
     * When null, the touch listener does nothing and returns false; onKill sets it to null.
     */
    var nRequestDisallowInterceptTouchEventListener: ((Boolean) -> Unit)?
    var interceptResNum: Int
    /**
     * onNewUrl sets this when it reloads a URL itself or the URL equals the current one; nothing
     * here clears it.
     */
    var banBack: Boolean
    /**
     * Finishes the text-selection mode and drops the reference, so a second call does nothing.
     */
    fun closeCopyAction(){
        if (nSelectTextAction != null) {
            nSelectTextAction!!.finish()
            nSelectTextAction = null
        }
    }

    /**
     * Resets the per-page flags, the body snapshot and the stop flag before a new page loads.
     */
    fun onStart(){
        nState = State.ing
        jsDebugState = false
        jsTmapiState = false
        nBodyCode = ""
        stopLoading = false
        // The resource list is replaced inside the queued block, and only if the page has not been
        // killed by then.
        App.thread {
            if (nState == State.kill) return@thread
            nResList = ArrayList()
            nEventListener.onStart()
        }

        if (config.enableAdblock || config.adblockOffBySite) {
            "text/website".let {
                // If the site's domain is a line of the bundled asset list, adblock is turned off
                // for this config object until a load of an unlisted site turns it on again.
                if(!J.empty(nUrl)){
                    UFile.getAssets2String(ctx,it).apply {
                        config.adblockOffBySite = this.trim().lines().contains(UUrl.getDomainName(nUrl))
                        config.enableAdblock = !config.adblockOffBySite
                    }
                }
            }

            // If a body snapshot already exists, it is checked against the rules at once;
            // otherwise onCodeCallback checks the later snapshots.
            App.thread2 {
                /**
                 * 本地提取 ELEMENT HIDE RULE
                 */
                nElementHideRuleList = AdManager.pElemList(nUrl)
                // No element rules for this URL means nothing to parse.
                if (nElementHideRuleList == null)return@thread2
                if (nBodyCode!= ""){
                    val doc = Jsoup.parse(nBodyCode).body()
                    parserElementHideRule(doc)
                }

            }
        }

    }


    /**
     * Replaces the whole config object; onStart and onLoadRes change its adblock flags afterwards.
     */
    fun ininConfig(cf: WebConfigItem){
        config = cf
    }


    //////////////// js回调 ///////////////////

    /**
     * 加载完成
     */
    fun onLoadComplete(){
        // Runs on every transition to complete: scripts are injected again, the listener is told
        // and the colours are sampled.
        nState = State.complete
        App.thread { putScript() }
        App.uiThread {
            nEventListener.onFinished(this as View,this.getUrl()?:"")
        }
        App.uiThread {
            getHeadColor()
        }
        // With adblock on, the full html innerHTML is passed to the page-side adCodeGet function.
        if (config.enableAdblock){
            App.thread2 {
                evaluateJavascript(
                    "window.webmx.adCodeGet(document.getElementsByTagName('html')[0].innerHTML);"
                )
            }
        }
    }

    /**
     * 加载状态变化
     */
    fun onLoadStateChange(state: String?){
        // "loading", "interactive" and "loaded" map to start, "complete" to complete, and any
        // other value to ing.
        if (J.empty(state))return
        val newState: State = when(state){
            "loading" -> State.start
            "interactive" -> State.start
            "loaded" -> State.start
            "complete" -> State.complete
            else -> State.ing
        }

        if (nState == newState)return
        // A "complete" that arrives while still in ing (after onStart, before any start) is
        // ignored; for example ing then "loading" runs onLoadStart, and a later "complete" runs
        // onLoadComplete.
        if (nState == State.ing && newState == State.complete){
            return
        }else if (nState == State.start && newState == State.ing){
            nState = State.start
        }else {
            nState = newState
        }
        if (nState == State.start){
            onLoadStart()
        }else if (nState == State.complete){
            onLoadComplete()
        }
    }

    /**
     * Also called from onLoadStateChange after nState is already start; it reinjects the scripts
     * and samples the colours.
     */
    fun onLoadStart(){
        nState = State.start
        App.thread { putScript() }
        App.uiThread {
            getHeadColor()
        }
    }

    /**
     * Takes a page HTML snapshot and checks the element-hide rules against it when adblock is on
     * and the page is alive.
     */
    fun onCodeCallback(code: String){
        if (!config.enableAdblock)return
        if (nState == State.kill)return
        // Snapshots whose length is within 200 chars of the stored one are skipped: stored 10000,
        // new 10150 is skipped, new 10300 is parsed.
        if (nBodyCode != "" && abs(code.length - nBodyCode.length) < 200)return
        nElementHideRuleList?.let {
            val doc = Jsoup.parse(code).body()
            parserElementHideRule(doc)
        }
        // The snapshot is kept only before completion; after it, "" is stored so the next callback
        // is always parsed.
        if (nState!= State.complete){
            nBodyCode = code
        }else {
            nBodyCode = ""
        }
    }


    /**
     * Returns true to block the resource. With no page URL, nothing is checked or recorded.
     */
    fun onLoadRes(resUrl: String): Boolean{
        if (J.empty(nUrl))return false

        if (UUrl.isVideo(resUrl)){
            App.log("inVideo",resUrl)
        }
        var ad = false
        val item = WebResItem()

        try {
            // Returning here still runs the finally block, so resources are recorded even with
            // adblock off.
            if (!config.enableAdblock){
                return false
            }
            // With enableLM, every resource from another domain is blocked without a rule lookup
            // and without raising the counter.
            if (config.enableLM
                && !J.eq(UUrl.getDomainName(resUrl), UUrl.getDomainName(nUrl))){
                ad = true
            }else {
                item.blockAdRule = AdManager.pUrl(resUrl,nUrl)
                // The count sent to the listener is blocked resources plus matched element rules,
                // e.g. 3 blocked and 2 rules give 5.
                if (item.blockAdRule != null) {
                    interceptResNum ++
                    if (nElementEqCompleteList == null){
                        nEventListener.onInterceptAdSizeChange(interceptResNum)
                    }else {
                        nEventListener.onInterceptAdSizeChange(interceptResNum + nElementEqCompleteList!!.size)
                    }
                }
                ad = item.blockAdRule != null
            }
            return ad
        }finally {
            // Records the resource URL with its rule, if any, and tells the listener, unless the
            // page is killed by then.
            App.thread2 {
                if (nState == State.kill)return@thread2
                item.url = resUrl
                nResList.add(item)
                nEventListener.onLoadRes(item)
            }
        }
    }

    fun onPause()

    fun onResume()

    /**
     * Marks the page dead so the queued blocks and rule parsing stop, and drops the rule lists and
     * the touch callback.
     */
    fun onKill(){
        nState = State.kill
        nBodyCode = ""
        nElementHideRuleList = null
        nElementEqCompleteList = null
        nRequestDisallowInterceptTouchEventListener = null
        WebUtils.removeScriptState(pageSign)
    }


    /**
     * The page reports which injected script is ready; "tmapi" runs putScript again, which then
     * takes the WebUtils script-list branch.
     */
    fun onScriptPutCallback(t: String){
        if (nState == State.kill){
            return
        }
        when(t){
            "debug"->{
                jsDebugState = true
            }
            "tmapi"->{
                jsTmapiState = true
                putScript()
            }
        }
    }

    /**
     * 加载新URL, 返回 true 中断加载
     */
    fun onNewUrl(url: String,resource: Any?): Boolean{
        // Returns true to cancel the navigation. In element debug mode or after stopLoading, every
        // navigation is cancelled.
        if (isElementDebugState)return true
        if (stopLoading)return true
        // The current URL is let through as it is.
        if (J.eq(url, this.nUrl)){
            banBack = true
            return false
        }
        val type = UUrl.getType(url)

        if (type == "http" || type == "https"){
            if (resource is WebResourceRequest){
                // Because && binds before ||, the URL is loaded through loadUrl and the original
                // request cancelled when there is no gesture, on API 24+ when it is a redirect, or
                // when no page URL is set yet.
                if (!resource.hasGesture() || Build.VERSION.SDK_INT >= 24 && resource.isRedirect
                    || this.nUrl == ""){
                    banBack = true
                    loadUrl(url)
                    return true
                }

            }else if (resource is com.tencent.smtt.export.external.interfaces.WebResourceRequest){
                // Same rule for the request type of the com.tencent.smtt library.
                if (!resource.hasGesture() || Build.VERSION.SDK_INT >= 24 && resource.isRedirect
                    || this.nUrl == ""){
                    banBack = true
                    loadUrl(url)
                    return true
                }
            }

        }else if (type == "file"){
            // file, dia and m URLs go to Manager.load and are never loaded here.
            Manager.load(url)
            return true
        }else if (J.eq(type, "dia") || J.eq(type, "m")){
            Manager.load(url)
            return true
        }else {
            // Any other scheme is always cancelled; it goes to a third-party app only when the
            // config allows it.
            if (config.enableThirdAppOpen){
                nEventListener.onOpenThireApp(url)
            }
            return true
        }
        // For http(s) that was not diverted above, the listener decides; with canJumpNewPage,
        // later navigations are cancelled until the next onStart.
        val r = nEventListener.onNewUrl(this as View,url,this.nUrl)
        if (canJumpNewPage){
            stopLoading = true
        }
        return r
    }


    /**
     * 搜索文本
     * @param t  文本
     */
    fun findAllAsync(t: String)

    /**
     * 查找下一个
     * @param forward 是否往前
     */
    fun findNext(forward: Boolean)

    /**
     * 执行js代码
     * @param js 代码
     */
    fun evaluateJavascript(js: String)

    /**
     * 重新加载
     */
    fun reload()

    /**
     * 加载网页
     */
    fun loadUrl(url: String)

    fun loadData(data: String?, mimeType: String?, encoding: String?)

    /**
     * 加载网页
     */
    fun loadUrl(url: String, referer: String)
    /**
     * 是否可以后退
     */
    fun canGoBack(): Boolean
    /**
     * 是否可以前进
     */
    fun canGoForward(): Boolean
    /**
     * 后退
     */
    fun goBack()
    /**
     * 前进
     */
    fun goForward()

    /**
     * 设置无图模式
     */
    fun setNoPicMode(noPicMode: Boolean)

    /**
     * Set by onScriptPutCallback("tmapi") and cleared by onStart; putScript uses it to pick
     * between injecting tmapi.js and the stored script list.
     */
    var jsTmapiState:Boolean
    /**
     * Set by onScriptPutCallback("debug"); element debug mode requires it.
     */
    var jsDebugState:Boolean


    val callbackListener: WebEvent?
        get() = nEventListener

    /**
     * 状态栏获得颜色
     */
    fun getHeadColor(){
        // Draws the view into a screen-sized RGB_565 bitmap and reports sampled colours; pure
        // white is never reported.
        if (!(AppInfo.stateBarAutoColor || AppInfo.navbarAutoColor)){
            return
        }
        val bitmap = Bitmap.createBitmap(AppInfo.width, AppInfo.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        val width  = (this as View).width
        val height  = this.height
        // A view not laid out yet has nothing to sample.
        if (height == 0 || width == 0){
            return
        }
        this.layout(this.left, this.top, this.right, this.bottom)
        val bgDrawable = this.background
        try {
            bgDrawable?.draw(canvas)
            this.draw(canvas)
        }catch (e:Exception){}
        if (AppInfo.stateBarAutoColor){
            // Status-bar colour comes from pixel (3, 6), or 0 on an axis when the view is 3 px
            // wide or 6 px high or less; it is reported as target 0.
            val bgColor = bitmap.getPixel(if(width > 3) 3 else 0,if (height > 6) 6 else 0)
            if (bgColor != Color.WHITE){
                App.uiThread {
                    nEventListener.colorChanged(0,bgColor)
                }
            }
        }
        if (AppInfo.navbarAutoColor){
            // Navigation-bar colour is sampled near the left edge, 50 px above the bottom, and
            // reported as target 1.
            val bgColor = bitmap.getPixel(if(width > 3) 2 else 0,if (height > 50) height - 50 else height)
            if (bgColor != Color.WHITE){
                App.uiThread {
                    nEventListener.colorChanged(1,bgColor)
                }
            }
        }

    }

    /**
     * Without the debug script it asks for injection and returns false, so the caller has to try
     * again after the page reports "debug".
     */
    fun ininElementDebugMode(): Boolean {
        if (!jsDebugState){
            App.echo("未加载调试文件")
            putScript()
            return false
        }
        isElementDebugState = true
        this.callbackListener?.openElementDebugMode(true)
        // The touch point is taken from the screen into the view (0 before any touch), and
        // converted from px to dip because elementFromPoint works in CSS pixels.
        val loc = IntArray(2).also { (this as View).getLocationOnScreen(it) }
        val x = Fun.px2dip(ctx,(nDownX.toInt() - loc[0]).coerceAtLeast(0))
        val y = Fun.px2dip(ctx,(nDownY.toInt() - loc[1]).coerceAtLeast(0))
        // Turns on the page's debug mode, then selects the element under the last touch-down
        // point.
        evaluateJavascript(
            "mbrowserElementDebugStart(true)"
        )
        evaluateJavascript(
            "mbrowser_element_select(document.elementFromPoint($x,$y))"
        )
        return isElementDebugState
    }

    /**
     * 结束 元素调试模式
     */
    fun closeElementDebugMode(){
        // Clears the flag so taps and navigations work normally again.
        isElementDebugState = false
        evaluateJavascript("mbrowserElementDebugStart(false)")
    }

    fun ininOnTouchListener(view:View){
        view.setOnTouchListener { v, event ->
            if (nRequestDisallowInterceptTouchEventListener == null)return@setOnTouchListener false
            // On touch down, parents are kept from taking the gesture only while the page is in
            // start or complete.
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (nState == State.complete || nState == State.start){
                    nRequestDisallowInterceptTouchEventListener?.invoke(true)
                }else {
                    nRequestDisallowInterceptTouchEventListener?.invoke(false)
                }
                nEventListener.scroll(0f,0f)
                nDownX = event.rawX
                nDownY = event.rawY
                isScroll = false
            }else if (event.action == MotionEvent.ACTION_UP) {
                // A tap that was not a scroll, in debug mode, selects the element at the touch
                // point and consumes the event.
                if (isElementDebugState && !isScroll){
                    // nDownX and nDownY are screen positions; elementFromPoint takes the view's.
                    val x = Fun.px2dip(ctx,(nDownX - event.rawX + event.x).toInt())
                    val y = Fun.px2dip(ctx,(nDownY - event.rawY + event.y).toInt())
                    evaluateJavascript(
                        "mbrowser_element_select(document.elementFromPoint($x,$y))"
                    )
                    return@setOnTouchListener true
                }
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // Once a scroll is detected, it stays a scroll until the next touch down.
                if (isScroll)return@setOnTouchListener false
                // A move of more than 10 px on either axis marks the gesture as a scroll. While
                // this flag is set, until the next touch down, a tap in debug mode does not select
                // an element.
                isScroll = abs(event.rawX - nDownX) > 10f
                        || abs(event.rawY - nDownY) > 10f
            }
            // Other events are passed on, so the web view still handles them.
            return@setOnTouchListener false
        }
    }

    /**
     * Element-hide rules for the current URL from AdManager; null means there are no rules or none
     * are left to check.
     */
    var nElementHideRuleList: List<AdReg>?
    var nElementEqCompleteList: MutableList<AdReg>?

    /**
     * 注入脚本
     */
    fun putScript(){
        // mbrowser.js and the PC-mode viewport meta are injected only while the debug script has
        // not reported itself ready.
        if (!jsDebugState){
            (
                "js/mbrowser.js".let{
                    UFile.getAssets2String(ctx,it)
                }
            ).apply {
                evaluateJavascript(this)
            }

            if (config.enablePcMode){
                evaluateJavascript("""
                    var oMeta = document.createElement('meta');
                            oMeta.content = 'target-densitydpi=400';
                            oMeta.name = 'viewport';
                            document.getElementsByTagName('head')[0].appendChild(oMeta);
                """.trimIndent())
            }
        }

        // Adds play and pause listeners to every video element on each call, reporting the video
        // src.
        evaluateJavascript("""
            var els = document.getElementsByTagName("video")
                for (let index = 0; index < els.length; index++) {
                    let el = els[index]
                    el.addEventListener('play',function(){
                        window.mbrowser.videoPlayStart(el.src)
                    }) 
                    el.addEventListener('pause',function(){
                        window.mbrowser.videoPlayPause(el.src)
                    })
                }
        """.trimIndent())


        // The user-script steps below run only when scripts are enabled.
        if (!config.enableScript)return

        // On the first pass, old script state is removed or a pageSign is made, and tmapi.js is
        // injected; its "tmapi" callback leads to the else branch.
        if (!jsTmapiState){
            if (pageSign != ""){
                WebUtils.removeScriptState(pageSign)
            }else {
                pageSign = Fun.getMD5(System.currentTimeMillis().toString() + "")
            }
            "js/tmapi.js"
                .let {
                    UFile.getAssets2String(ctx,it)
                }
                .apply { evaluateJavascript(this) }
        }else {
            WebUtils.getScriptList(pageSign,nUrl)?.let {
                WebUtils.putScript(this,it)
            }
        }

    }
    /**
     * Asks the page for its readyState and an HTML snapshot.
     */
    fun putStateJsCode(){
        evaluateJavascript("window.mbrowser.loadStateChange(document.readyState)")
        evaluateJavascript(
            "window.webmx.adCodeGet(document.getElementsByTagName('html')[0].innerHTML);"
        )
    }
    /**
     * 提取网页元素隐藏规则
     */
    fun parserElementHideRule(element: Element){


        // Read once: onKill may set the lists to null while this runs on a background thread.
        val ruleList = nElementHideRuleList
        // A null or empty rule list means there is nothing to match.
        if (ruleList == null || ruleList.size == 0)return

        var addAd = false

        if (nElementEqCompleteList == null){
            nElementEqCompleteList = ArrayList()
        }

        for (r in ruleList) {
            // Rules already applied are skipped by identity, so each rule is injected at most once
            // per page.
            if (nElementEqCompleteList?.any { it === r } == true)continue
            if (nState == State.kill)
                return
            // A selector Jsoup cannot parse throws here; that rule is skipped.
            try {
                val els: Elements? = element.select(
                    r.e
                )
                // A null result ends the whole pass, not just this rule.
                if (els == null)return
                // A rule that matches at least one element has its hide script injected and is
                // recorded as matched.
                if (els.size > 0) {

                    evaluateJavascript(
                        WebUtils.getHideElementRule(r)
                    )

                    nElementEqCompleteList?.add(r)
                    addAd = true
                }
            } catch (e:java.lang.Exception){}
        }


        // 发送已匹配的元素隐藏规则
        sengAdRule()

        // Once the page is neither start nor ing, the rule list is dropped, so later snapshots are
        // no longer parsed.
        if (nState != State.start && nState != State.ing)
        nElementHideRuleList = null

        // The listener gets the new total only when this pass matched a rule.
        if (addAd){
            App.thread {
                nEventListener.onInterceptAdSizeChange(
                    (nElementEqCompleteList?.size ?: 0) + interceptResNum
                )
            }
        }
    }

    /**
     * 请求获得 Html
     */
    fun getHtml(listener:(String)->Unit){
        // Only one listener is kept; a second call before the reply replaces the first.
        nGetHtmlListener = listener
        evaluateJavascript(
            "window.mbrowser.htmlCallback(document.getElementsByTagName('html')[0].innerHTML);"
        )
    }

    /**
     * 发送 广告规则
     */
    fun sengAdRule(){
        (nElementEqCompleteList?: ArrayList()).forEach {
            // With no matched list, nothing is sent.
            evaluateJavascript(
                WebUtils.getHideElementRule(it)
            )
        }
    }
}
