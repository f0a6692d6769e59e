/*
 * Groups the browser's web-page helpers on one shared object. The inspector panel and the find bar
 * each add a view to page.mRoot and re-anchor the swipe or frame container with RelativeLayout
 * rules; each show function returns early while its view field is set, and the matching close
 * function clears that field. Other helpers inject user scripts and element-hiding JavaScript,
 * send downloads to a dialog or an external app, run HTTP requests for page scripts and build the
 * text-selection menu. Selection results come back as longtext_ codes that longClickFun
 * dispatches.
 */
package cn.nr19.mbrowser.view.main.pageview.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.ScriptItem
import cn.wellalix.config.type.DataType
import cn.wellalix.config.type.State
import cn.wellalix.page.web.WebKt
import cn.wellalix.page.web.c.OnElementSelectCallbackListener
import cn.wellalix.page.web.c.WebScriptPutState
import cn.wellalix.page.web.c.XmlHttpItem
import cn.wellalix.utils.CacheUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.DownloadUtils
import cn.wellalix.utils.ScriptUtils
import cn.wellalix.utils.WidgetUtils
import cn.wellalix.utils.ad.AdReg
import cn.wellalix.widget.elemDebug.ElemDebugView
import cn.nr19.mbrowser.view.main.pageview.web.element_debug.OnElementDebugEventListener
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.mbrowser.view.main.pageview.web.mvue.XWebKt
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UDialog
import cn.nr19.u.UFile
import cn.nr19.u.USystem
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.u.UView

import com.google.gson.Gson
import com.tencent.smtt.export.external.interfaces.IX5WebViewBase
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.builder.PostFormBuilder
import com.zhy.http.okhttp.request.RequestCall

import java.net.URLDecoder

import okhttp3.Response

/**
 * Holds mutable state (nWhileLink, banLink, nScripeList) beside its helpers, so every caller sees
 * the same lists and flag; nothing here synchronizes access to them.
 */
object WebUtils {

    /**
     * 显示元素查看工具
     */
    fun showElemView(ctx: Context, page: WebPage){

        // A non-null panel means the inspector is already open, and returning keeps a second panel
        // from being added to mRoot.
        if (page.mElementDebugCodeView!=null) return

        // When the page has no web view nothing is built, so mElementDebugCodeView stays null and
        // a later call can try again.
        page.mWeb?.let { web->
            page.mElementDebugCodeView = ElemDebugView(ctx,object : OnElementDebugEventListener {
                override fun select() {
                    // isElementDebugState decides whether this press enters or leaves selection
                    // mode, and the panel's select button is set to match the new state.
                    if (!web.isElementDebugState){
                        web.ininElementDebugMode()
                        page.mElementDebugCodeView?.setSelectButtonState(true)
                    }else{
                        web.closeElementDebugMode()
                        page.mElementDebugCodeView?.setSelectButtonState(false)
                    }

                }

                // Read on each access, so the panel always gets the page's current URL rather than
                // the one at creation.
                override val url: String get() {
                    return  page.getUrl()
                }

                override val web: WebKt = web

                override fun exit(hideElem: String) {
                    closeElementDebugTools(ctx,page)
                }

                override fun full() {
                    // The cast holds because the panel is added to mRoot with
                    // RelativeLayout.LayoutParams further down.
                    val params = (page.mElementDebugCodeView?.layoutParams as RelativeLayout.LayoutParams)
                    // Full mode hides the web view and pins the panel below the status bar so it
                    // takes the freed space; pressing again shows the web view and drops that
                    // rule, so the panel returns to its 300dp strip at the bottom.
                    if ((web as View).visibility == View.GONE){
                        (web as View).visibility = View.VISIBLE
                        params.removeRule(RelativeLayout.BELOW)

                    }else{
                        params.addRule(RelativeLayout.BELOW,R.id.statebar)
                        (web as View).visibility = View.GONE
                    }

                }

                override fun patent() {
                    // Asking for the parent needs a selected element; without one a toast is shown
                    // and no script runs.
                    if (!web.isElementDebugState){
                        App.echo("请先选中元素！")
                        return
                    }
                    // The page function answers through nElementSelectCallbackListener with type
                    // 1, which fills the parent field of the panel.
                    web.evaluateJavascript("javascript:mbrowser_element_getPatent()")
                }

                override fun ad() {


                }


            })

            // The id is needed because the web container is anchored ABOVE R.id.elemView once the
            // panel is added.
            page.mElementDebugCodeView?.id = R.id.elemView
            // Results are posted through App.uiThread before the panel is touched; type 0 carries
            // the selected element's code, type 1 its parent, and any other type is ignored.
            web.nElementSelectCallbackListener = object : OnElementSelectCallbackListener{
                override fun select(type: Int, code: String) {
                    App.uiThread {
                        when(type){
                            0 -> {
                                page.mElementDebugCodeView?.setData(code)
                            }
                            1 ->{
                                page.mElementDebugCodeView?.setPatent(code)
                            }
                        }
                    }
                }
            }
            // Full width and 300dp tall, converted to pixels for the screen's density.
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                Fun.dip2px(ctx,300)
            )
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            // After this, the swipe container, or the frame when there is no swipe container, is
            // anchored above the panel so the page is not drawn under it.
            page.mRoot.addView(page.mElementDebugCodeView,params)


            (page.mSwipe?:page.mFrame)?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE,R.id.elemView)
            }
        }


    }

    /**
     * 关闭代码调试工具
     */
    fun closeElementDebugTools(ctx:Context?,page: WebPage){
        // Does nothing when no panel is open, so repeated calls are harmless.
        if (page.mElementDebugCodeView==null) return

        page.mRoot.removeView(page.mElementDebugCodeView)
        // Detaching the listener keeps late selection results from reaching a panel that is no
        // longer attached.
        page.mWeb?.nElementSelectCallbackListener = null

        // Clearing the field is what lets showElemView open the panel again.
        page.mElementDebugCodeView = null
        page.mWeb?.closeElementDebugMode()
        // Undoes full mode, since the button that would show the web view again went away with the
        // panel.
        if ((page.mWeb as View).visibility == View.GONE){
            (page.mWeb as View).visibility = View.VISIBLE
        }

        (page.mSwipe?:page.mFrame)?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW,R.id.statebar)
        }

    }

    /**
     * 显示网页搜索输入框
     */
    fun showTextSeraech(ctx: Context, page: WebPage){
        // Only one search bar per page; while one exists this call does nothing.
        if (page.mTextSearceView!=null) return
        // Without a web view nothing is built and mTextSearceView stays null.
        val web = page.mWeb
        web?.let {
            val view = View.inflate(ctx, R.layout.page_web_text_search,null)
            val text = view.findViewById<EditText>(R.id.searchtextInputTd)
            text.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {
                    // Every edit re-runs findAllAsync on the whole current text, so matches follow
                    // the user as they type.
                    web.findAllAsync(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {


                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


                }
            })

            val label = view.findViewById<TextView>(R.id.searchtextTtmsg)
            // Shown as ordinal/total and stays at 0/0 until the first find result arrives.
            label.text = "0/0"
            page.mTextSearceView = view
            val listeners = object:View.OnClickListener{
                override fun onClick(v: View?) {
                    // Down searches forward and up backward; exit runs an empty search, hides the
                    // keyboard and removes the bar.
                    when(v?.id){
                        R.id.searchtextDown -> web.findNext(true)
                        R.id.searchtextUp -> web.findNext(false)
                        R.id.searchtextExit -> {
                            web.findAllAsync("")
                            Fun.系统_隐藏输入法(ctx,text,true)
                            closeTextSearch(ctx,page)
                        }
                    }
                }

            }
            view.findViewById<View>(R.id.searchtextDown).setOnClickListener(listeners)
            view.findViewById<View>(R.id.searchtextUp).setOnClickListener(listeners)
            view.findViewById<View>(R.id.searchtextExit).setOnClickListener(listeners)
            // The two web view kinds take different FindListener interfaces, so the same label
            // update is registered for each; any other WebKt leaves the label at 0/0. The platform
            // WebView gives a zero-based activeMatchOrdinal, so the first of five matches shows as
            // 0/5.
            if (web is MWebKt){
                web.setFindListener(object : WebView.FindListener {
                    override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
                        label.text = "$activeMatchOrdinal/$numberOfMatches"
                    }

                })
            }else if (web is XWebKt){
                web.setFindListener(object : IX5WebViewBase.FindListener{
                    override fun onFindResultReceived(activeMatchOrdinal: Int, numberOfMatches: Int, isDoneCounting: Boolean) {
                        label.text = "$activeMatchOrdinal/$numberOfMatches"
                    }
                })
            }

            // Starts from an empty search before the bar appears, so results left over from an
            // earlier search are not shown.
            web.findAllAsync("")
            // The id lets the web container be anchored BELOW this bar.
            view.id = R.id.frameSearchInput
            val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // Placed under the status bar; the web container is then moved below the bar, so the
            // page shifts down rather than being covered.
            params.addRule(RelativeLayout.BELOW,R.id.statebar)
            page.mRoot.addView(view,params)

            (page.mSwipe?:page.mFrame)?.let {
                (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW,R.id.frameSearchInput)
                Fun.系统_隐藏输入法(ctx,text,true)
            }


        }

    }

    /**
     * Reverses showTextSearch: removes the bar, clears the field so it can be shown again and puts
     * the web container back under the status bar. Highlights are not cleared here; the exit
     * button runs its empty search before calling this.
     */
    fun closeTextSearch(ctx:Context?, page: WebPage){
        if (page.mTextSearceView==null) return
        page.mRoot.removeView(page.mTextSearceView)
        page.mTextSearceView = null

        (page.mSwipe?:page.mFrame)?.let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW,R.id.statebar)
        }
    }


    /**
     * 引入谷歌网页翻译器
     */
    fun fanyi(web: WebKt){
        // The bundled asset is read again on every call and run in the page as it is.
        web.evaluateJavascript(UFile.getAssets2String(App.ctx,"google/config.js"))
    }

    /**
     * 注入脚本到web
     */
    fun putScript(web: WebKt, runlist:List<WebScriptPutState>){
        // Each entry goes from 0 to 1 when queued and to 2 once its code has been handed to the
        // page; entries at 1 are skipped, so a pending script is not queued twice.
        for (state in runlist){
            if (state.state == 1)continue
            state.state = 1
            // An unknown sign ends the loop, so later entries are not handled in this call and
            // this entry stays at 1.
            val item = ScriptUtils.getItem(state.sign)?:break
            putScript(web,item){
                state.state = 2
            }
        }
    }

    fun putScript(web: WebKt, item: ScriptItem, listener:()->Unit){
        // Inside App.thread2 the cached code of each required URL is added first, each followed by
        // a blank line, and the item's own code comes last, so dependencies are defined before it
        // runs; with requires a and b the text is A, B, then the item code. listener runs once
        // evaluateJavascript has been issued, not when the script finishes.
        App.thread2 {
            val code = StringBuilder()
            for (url in item.require){
                val cd = CacheUtils.get("net").getCode2(url)
                if (!J.empty(cd)) code.append(cd).append("\n\n")
            }
            code.append(item.code)
            web.evaluateJavascript(code.toString())
            listener()
        }
    }



    //注入 移除元素 的代码
    fun sengHideElementRule(web:WebKt,rule:AdReg){
        // Builds a script that selects every node matching rule.e, reports the count through
        // window.webmx.eqad and sets each node to display:none!important. Nothing is sent when
        // J.empty flags the selector.
        App.uiThread {
            if (J.empty(rule.e))return@uiThread
            val js = ("var ls = document.querySelectorAll(\"rulexxx\");\n" +
                    "            if(ls.length > 0){\n" +
                    "                window.webmx.eqad(ls.length,\"\");\n" +
                    "                for (var i = 0;i<ls.length;i++){\n" +
                    "                    ls[i].setAttribute('style', 'display:none!important');\n" +
                    "                }\n" +
                    "            }")
                        .replace("rulexxx", UText.zy(rule.e,"\""),false)
            web.evaluateJavascript(js)
        }
    }

    /**
     * Same script as sengHideElementRule, but it is evaluated on the caller's thread without the
     * App.uiThread hop.
     */
    fun sengHideElementRule2(web:WebKt,rule:AdReg){

        if (J.empty(rule.e))return
        val js = ("var ls = document.querySelectorAll(\"rulexxx\");\n" +
                "            if(ls.length > 0){\n" +
                "                window.webmx.eqad(ls.length,\"\");\n" +
                "                for (var i = 0;i<ls.length;i++){\n" +
                "                    ls[i].setAttribute('style', 'display:none!important');\n" +
                "                }\n" +
                "            }")
                    .replace("rulexxx", UText.zy(rule.e,"\""),false)
        web.evaluateJavascript(js)
    }

    /**
     * Returns the same script text for callers that run it themselves; when J.empty flags the
     * selector, the result is an empty string instead of a script.
     */
    fun getHideElementRule(rule: AdReg):String {
        if (J.empty(rule.e))return ""

        return ("var ls = document.querySelectorAll(\"rulexxx\");\n" +
                "            if(ls.length > 0){\n" +
                "            window.webmx.eqad(ls.length,\"\");\n" +
                "            for (var i = 0;i<ls.length;i++){\n" +
                "                    ls[i].setAttribute('style', 'display:none!important');\n" +
                "                }\n" +
                "            }")
            .replace("rulexxx", UText.zy(rule.e,"\""),false)


    }


    //跳转到第三方
    fun openThirdUrl(website:String?,url: String?,enableTipsListener:(isCancel:Boolean)->Unit){


        // Both the link and the page it came from are needed; if J.empty flags either one, nothing
        // happens.
        if (J.empty(url))return

        if (J.empty(website))return


        // Every rule below is decided by the host of the source page, not the host of url.
        val webhost = UUrl.getUrlHost(website)


        if (J.empty(webhost))return


        // A source page on this host opens that host itself, not url.
        for (ur in arrayOf("vendor.example")){
            if (webhost == ur){
                UUrl.open2(App.aty,ur)
                return
            }
        }

        // Links from pages on these hosts are never handed on or prompted for.
        for (ur in arrayOf("m.baidu.com","m.jianshu.com")){
            if (webhost == ur){
                return
            }
        }


        // Checked after the fixed host lists, so banLink does not override them.
        if (banLink){
            return
        }

        // Hosts in nWhileLink open url at once without a prompt.
        if ( isWhileLink(webhost) ){
            UUrl.open2(App.aty,url)
            return
        }

        // All other cases ask the caller to show its prompt, always with true, after passing
        // through App.thread and then back to the UI thread.
        App.thread {
            App.uiThread {
                enableTipsListener(true)
            }
        }
    }
    /**
     * Shared host list for isWhileLink, scanned in full on each call until J.eq matches an entry.
     */
    var nWhileLink: MutableList<String> = ArrayList()
    fun isWhileLink(webhost:String):Boolean{
        for (i in nWhileLink){
            if (J.eq(webhost,i)){
                return true
            }
        }
        return false
    }
    /**
     * When true, openThirdUrl returns before the allow list and the prompt.
     */
    var banLink = false

    /**
     * Maps document.readyState to a State: complete gives complete, loading, interactive or loaded
     * give start, anything else gives ing. Some moves keep the current state: from ing a complete
     * stays ing, and from start an unknown string stays start. From complete, loading gives start.
     */
    fun getLoadState(string: String, state: State): State{
        val sta = when(string){
            "complete" -> {
                State.complete
            }
            "loading","interactive","loaded" -> {
                State.start
            }
            else -> {
                State.ing
            }
        }
        return if (state == sta){
            state
        }else{
            when {
                state == State.ing && sta == State.complete -> {
                    state
                }
                state == State.start && sta == State.ing -> {
                    state
                }

                else -> {
                    sta
                }
            }
        }
    }
    /**
     * One script list per page key; the list objects are reused, so their state values last across
     * calls with the same md5 until removeScriptState drops them.
     */
    var nScripeList: MutableMap<String,List<WebScriptPutState>> = HashMap()
    fun getScriptList(md5: String, url: String):List<WebScriptPutState>?{

        // When J.empty flags the key, nothing is looked up or cached.
        if (J.empty(md5))return null

        var list = nScripeList[md5]
        // Built once per key; a null result (scripts turned off) is not cached, so a later call
        // tries again.
        if (list==null){

            list = getScriptList(url)
            if (list==null) return null
            nScripeList.put(md5,list)

        }

        return  list
    }

    /**
     * The next lookup for this key rebuilds the list from the URL with every state at 0.
     */
    fun removeScriptState(md5: String?){
        if (nScripeList==null||md5==null) return
        nScripeList.remove(md5)
    }

    /**
     * Returns null when scripts are turned off, or else a new list, possibly empty, with one
     * state-0 entry for each script that is not stopped and whose match accepts url, in scriptList
     * order.
     */
    fun getScriptList(url: String):List<WebScriptPutState>?{
        if (!AppInfo.enableScript)return null
        val list = ArrayList<WebScriptPutState>()

        ScriptUtils.scriptList.apply {
            for (item in this){
                if (item.stop)continue
                if (ScriptUtils.eqScriptMatch(item.match,url)){
                    val state = WebScriptPutState()
                    state.sign = item.sign
                    state.state = 0
                    list.add(state)
                }
            }
        }
        return list
    }

    /**
     * Only URLs starting with http, https included, are handled; others get a toast.
     * AppInfo.downloader picks the route, and a value with no branch does nothing.
     */
    fun download(downUrl:String,userAgent:String? = null,contentDisposition:String? = null,mimetype:String? = null,contentLength:Long = 0){
        if (!downUrl.startsWith("http")){
            App.echo("暂不支持非Http下载")
            return
        }

        when(AppInfo.downloader){
            DataType.DOWNLOADER_DEFAULT ->{
                // The built-in dialog needs a UI context, so it is built inside App.uiThread.
                App.uiThread {
                    download_default(it,downUrl,userAgent,contentDisposition,mimetype,contentLength)
                }
            }
            DataType.DOWNLOADER_SYSTEM ->{
                download_system(downUrl)
            }
            DataType.DOWNLOADER_IDM ->{
                download_idm(downUrl)
            }
            DataType.DOWNLOADER_ADM ->{
                download_adm(downUrl)
            }
        }
    }

    fun download_default(ctx:Context,downUrl:String,userAgent:String?,contentDisposition:String?,mimetype:String?,contentLength:Long){

        // Starts from URLUtil's guess. A guess ending in bin is dropped in favour of a name=...
        // with an extension taken from contentDisposition, where the match entry at index 2 is the
        // name group; after that comes the file name from the URL, and the result is URL-decoded,
        // so a%20b.zip becomes a b.zip.
        var saveName:String = URLUtil.guessFileName(downUrl, contentDisposition, mimetype)?:""
        // Any error while naming is only printed, and saveName keeps the last value it was given.
        try {

            //解析网页名称 名称有时为bin，需要从头查找网页设置的名称
            if (UUrl.getFileExt(saveName) == "bin"){
                saveName = ""
                contentDisposition?.let {
                    var list = UText.eqs2(contentDisposition,"name=(\"|'|)(.+\\.[a-zA-Z0-9]+)(\"|'|\\s|$)")?: arrayListOf()
                    if (list.size == 4){
                        saveName = list[2]
                    }
                }
            }

            if (saveName == ""){
                saveName = UUrl.getFileName(downUrl)
            }

            saveName = URLDecoder.decode(saveName,"utf-8")

        } catch (e: Exception) {
            e.printStackTrace()
        }

        App.log("downUrl",contentDisposition)

        // The dialog is tied to App.aty cast to Activity, while its layout is inflated with ctx.
        val dialog = UDialog(App.aty as Activity)
        val view = View.inflate(ctx, R.layout.dialog_download_tips,null)

        val listener = object : View.OnClickListener{
            override fun onClick(v: View?) {
                when(v?.id){
                    R.id.downStart ->{
                        dialog.dialog.dismiss()
                        // The name is read from the dialog's text at the moment of the press, so a
                        // rename made through downName is used.
                        val name = UView.getTextView(view,R.id.downName).text.toString()
                        DownloadUtils.startDownload(downUrl,name,userAgent,mimetype)
                    }
                    R.id.downName ->{
                        // The rename box opens with saveName, and the text entered is written back
                        // to the downName view.
                        DiaUtils.input(App.getString(R.string.setname),App.getString(R.string.title),saveName){td0,td1 ->
                            UView.getTextView(view,R.id.downName).text = td0
                        }
                    }
                    R.id.downCopyUrl ->{
                        Fun.system_copy(ctx,downUrl)
                        dialog.dialog.dismiss()
                        App.echo("已复制下载地址")
                    }
                    R.id.downCancel ->{
                        dialog.dismiss()
                    }
                }
            }
        }
        view.findViewById<View>(R.id.downCopyUrl).setOnClickListener(listener)
        view.findViewById<View>(R.id.downStart).setOnClickListener(listener)
        view.findViewById<View>(R.id.downCancel).setOnClickListener(listener)
        view.findViewById<View>(R.id.downName).setOnClickListener(listener)



        var na = saveName
        // Long names are shown as the first 30 characters, three dots and the last 30, so a
        // 100-character name shows as 63 characters.
        if (na.length>80) na = "${na.substring(0,30)}...${na.substring(na.length-30)}"

        UView.getTextView(view, R.id.downName).text = na
        // contentLength defaults to 0 when the caller gives no size.
        UView.getTextView(view, R.id.downSize).text = UFile.getFileSizeText(contentLength)
        UView.getTextView(view, R.id.downUrl).text = downUrl

        dialog.show(view, Gravity.BOTTOM)
    }
    /**
     * Sends the URL as plain text in a SEND intent to the package set below; startActivity is
     * posted through App.uiThread, and the fallback opens the URL with UUrl.open2. Always returns
     * true.
     */
    fun download_system(downUrl: String?):Boolean{
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.setPackage("com.android.providers.downloads.ui")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, downUrl)
            App.uiThread {
                it.startActivity(intent)
            }
        } catch (e: Exception) {
            App.uiThread {
                UUrl.open2(it,downUrl)
            }
        }
        return true
    }

    /**
     * Same SEND handoff to another package; returns false with a toast when the try block throws.
     */
    fun download_idm(downUrl: String?):Boolean{
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.setPackage("idm.internet.download.manager.plus")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, downUrl)
            App.uiThread {
                it.startActivity(intent)
            }
            return true
        } catch (e: Exception) {
            App.echo("无法调用IDM下载器，请确认是否已安装")
            return false
        }
    }

    /**
     * Same handoff again, with no result; a failure shows a toast and prints the stack trace.
     */
    fun download_adm(downUrl: String?){
        try {
            val intent = Intent("android.intent.action.SEND")
            intent.setPackage("com.dv.adm")
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, downUrl)
            App.uiThread {
                it.startActivity(intent)
            }
        } catch (e: Exception) {
            App.echo("无法调用ADM下载器，请确认是否已安装")
            e.printStackTrace()
        }
    }

    /**
     * Runs the request with a blocking execute on the calling thread and returns an XmlHttpItem as
     * JSON, or the text 404 when J.empty flags the body or anything throws.
     */
    fun xmlhttprequest(timeout:Long,method:String?,url:String?,data:String?,headers: String?,responseType:String?):String{

        try {


            // Only POST or post takes the form branch; any other method, null included, becomes a
            // GET, which sends neither headers nor data.
            val call: RequestCall = if (J.eq(method,"POST") || J.eq(method,"post")){
                val builder: PostFormBuilder = OkHttpUtils.post()


                if (headers!=null){
                    try {
                        // Headers and data must be JSON objects; if parsing fails the request
                        // still goes out without them.
                        builder.headers(Gson().fromJson(headers,MutableMap::class.java) as MutableMap<String, String>)
                    }catch (e:Exception){

                    }
                }

                if (data!=null){
                    try {
                        builder.params(Gson().fromJson(data,MutableMap::class.java) as MutableMap<String, String>)
                    }catch (e:Exception){
                    }
                }
                builder.url(url).build()
            }else{
                OkHttpUtils.get().url(url).build()
            }

            // A timeout of 0 keeps the library's default connect timeout.
            if (timeout!=0L){

                call.connTimeOut(timeout)
            }

            val res: Response =  call.execute()
            val text = res.body()?.string()

            if (!J.empty(text)) {
                val xml = XmlHttpItem()
                xml.status = res.code()
                xml.statusText = res.message()
                xml.finalUrl = url
                // readyState is fixed at 200 for every returned result.
                xml.readyState = 200
                if (res.headers()!=null){
                    // Pairs that J.empty flags are skipped, and a repeated header name keeps only
                    // its last value because the pairs go into a HashMap.
                    val map = HashMap<String,String>()
                    for (i in 0 until res.headers().size()){
                        val key = res.headers().name(i)
                        val value = res.headers().value(i)
                        if (J.empty(key)|| J.empty(value))continue
                        map.put(key,value)
                    }
                    xml.responseHeaders =  map
                }

                xml.response = text
                return Gson().toJson(xml)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        return  "404"
    }

    /**
     * Matches the whole extension while ignoring case, so HTML and Php match but html5 does not.
     */
    fun isHtmlFile(fileExt:String):Boolean{
        for (i in arrayOf("html","htm","jsp","php","asp","python","xjs")){
            if (fileExt.matches(Regex("^(?i)${i}$"))){
                return true
            }
        }
        return false
    }

    /**
     * Clears the menu and adds copy, then paste only when the press is on an edit text and the
     * clipboard has text, then search and translate. Clicks are matched by item title, so the
     * titles added here must stay equal to the branches below.
     */
    fun resolveActionMode(web: WebKt,actionMode: ActionMode?,hiteType:Int): ActionMode?{
        val list = ArrayList<String>()

        list.add("复制")


        if (hiteType == WebView.HitTestResult.EDIT_TEXT_TYPE){
            val copyText = USystem.getCopyText(App.ctx)
            if (!J.empty(copyText))
            list.add("粘贴")
        }
        list.add("搜索")
        list.add("翻译")
        // When the mode or its menu is null, the mode is returned unchanged.
        actionMode?.menu?.let {
            it.clear()
            for (i in list){
                it.add(i)
            }

            for (i in 0 until it.size()){
                it.getItem(i).setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Every branch returns true so the click counts as handled; copy,
                        // translate and search read the selection in the page and come back
                        // through longTextCallBack.
                        when(item.title as String){
                            "复制" ->{
                                getSelectedData(web, longtext_copy)
                            }
                            "翻译" ->{
                                getSelectedData(web, longtext_yi)
                            }
                            "搜索" ->{
                                getSelectedData(web, longtext_search)
                            }

                            "暂停" ->{


                            }
                            "粘贴" ->{
                                USystem.getCopyText(App.ctx).let {str->
                                    val text = Gson().toJson(str ?: "")
                                    web.evaluateJavascript("document.execCommand('insertText',false,$text);window.webmx.longTextCallBack($longtext_paste,$text);")
                                }
                            }
                        }
                        return true
                    }

                })
            }
        }

        return actionMode
    }

    /**
     * Runs in the page, reads the selection through whichever selection API exists and passes type
     * and text to window.webmx.longTextCallBack.
     */
    private fun getSelectedData(web: WebKt,type:Int) = web.evaluateJavascript("(function getSelectedText() {var txt = '';" +
            "var type = $type;" +
            "if (window.getSelection != null) {" +
            "txt = window.getSelection().toString();" +
            "} else if (window.document.getSelection) {" +
            "txt = window.document.getSelection().toString();" +
            "} else if (window.document.selection) {" +
            "txt = window.document.selection.createRange().text;" +
            "}" +
            "window.webmx.longTextCallBack(type,txt);" +
            "})()")


    /**
     * These values are inlined into the injected scripts and come back as the type argument of
     * longClickFun, so both sides rely on the same numbers.
     */
    const val longtext_copy = 1

    const val longtext_yi = 2

    const val longtext_search = 3

    const val longtext_paste = 4

    /**
     * Copy and search run inside App.uiThread, translate goes straight to WidgetUtils.fanyi, and
     * paste or an unknown code does nothing.
     */
    fun longClickFun(type:Int,text:String?){
        when(type){
            longtext_copy ->{
                App.uiThread {
                    Fun.system_copy(it,text)
                    App.echo("已复制")
                }
            }
            longtext_search ->{
                App.uiThread {
                    it.showSearch(0, text?:"")
                }
            }
            longtext_yi ->{
                WidgetUtils.fanyi(text?:"")
            }

        }
    }

    /**
     * 查看本地资源缓存路径
     */
    fun getLocalResCache(url: String, isNoPicMode:Boolean):String?{
        val ext = UUrl.getFileExt(url)
        val host = UUrl.getSonDomain(url)

        if (url.startsWith("https://bdcdn.com/script/m?=")){

            return "js:${UText.Right(url,"=")}"
        }



        // A substring check first, then an exact match against the host list; hosts that pass the
        // first check but are not in the list give null.
        if (host.contains("google") || host.contains("gstatic.com")){
            for (domain in arrayOf("translate.google.cn","translate.google.com","translate.googleapis.com","www.google.com","www.gstatic.com")){
                if (domain == host){

                    // A URL with a query is cut at ? through UText.Left before the asset path is
                    // built, so the query has no effect on which asset is used.
                    val url = if (url.contains("?")) UText.Left(url,"?")?:"" else url
                    return "as:"+"google/${domain}${UText.Right(url,domain)}"
                }

            }
        }



        return null
    }

    const val putScriptSignTop = "https://qq.com/m_debug?v="
    const val putScriptSignTopThire = "https://qq.com/m_script?v="

}
