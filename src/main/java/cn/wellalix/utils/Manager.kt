/*
 * Turns a string address into a browser action and holds the full-screen video state. The load
 * overloads choose a branch by prefix: "m:" opens local pages, the sort activity or the extension
 * editor, "dia" opens dialogs, "http" and "file" open web pages, and anything else goes to
 * UUrl.open2. Every UI step is posted through App.uiThread, which hands the lambda the activity as
 * `it`. startFullScreen and closeFullScreen share the current view and listener, so a close only
 * does something after a start has stored a view.
 */
package cn.wellalix.utils

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.App
import cn.wellalix.dialog.AdblockSetupDialog
import cn.wellalix.dialog.BookmarkDialog
import cn.wellalix.dialog.DownloadDialog
import cn.wellalix.dialog.HistoryDialog
import cn.wellalix.dialog.ScriptDialog
import cn.wellalix.dialog.UaManagerDialog
import cn.wellalix.dialog.WebsiteDialog
import cn.wellalix.page.Page
import cn.wellalix.page.extensions_fq.ExtensionsEditPage
import cn.wellalix.page.local.LocalPage
import cn.wellalix.page.mso.MsoPage
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.ScreenUtils
import cn.nr19.u.UText
import cn.nr19.u.UUrl

object Manager {

    private var nCurFullScreenView: View? = null
    private var nFullScreenListener: ((b:Boolean)->Unit)? = null

    public fun load(url: String){
        load( url,"","",false)
    }

    public fun load(url: String,referer: String){
        load( url,"",referer,false)
    }

    public fun newWindowLoad(url: String,referer: String){
        load( url,"",referer,true)
    }


    /**
     * The public overloads always pass an empty keyword; only newWindowLoad sets newWindow to
     * true, so that the page opens in a new window instead of the current one.
     */
    private fun load(url: String,keyword: String,referer: String,newWindow: Boolean){

        if (url.startsWith("m:")){
            App.uiThread {
                // The extension editor always opens in a new window, whatever newWindow says.
                if (url.startsWith("m:extensions-editing")){
                    val item = ExtensionsEditPage.newPage(url)
                    it.addWindow(item)
                }else if (url == "m:sort/extensions"){
                    it.startActivity(Intent(it,SortActivity::class.java).putExtra("rowSize",2).putExtra("type",15))
                }else{
                    val item = LocalPage.newItem(url)
                    if ( !newWindow )it.addPage(item) else it.addWindow(item)
                }
            }
        }else if ( url.startsWith("dia")){
            App.uiThread {
                if (url.startsWith("dia:bookmark")){
                    // For "dia:bookmark/..." the part that UText.Right2 takes after "/" is turned
                    // into a number by UText.toInt and passed to the dialog as its sort.
                    if (url.contains("/")){
                        val sort = UText.toInt(UText.Right2(url,"/"))
                        val dialog = BookmarkDialog().sort(sort)
                        dialog.show(it.supportFragmentManager,"bookmark")
                    }else{
                        val dialog = BookmarkDialog()
                        dialog.show(it.supportFragmentManager,"bookmark")
                    }
                }else if (url.startsWith("dia:website-")){
                    // If UText.Right finds no host, the lambda returns without a dialog. The whole
                    // url is the fragment tag, so each host gets its own tag.
                    val host = UText.Right(url,"-") ?: return@uiThread
                    val dialog = WebsiteDialog(host)
                    dialog.show(it.supportFragmentManager,url)
                }else{
                    when(url){
                        "dia:download" -> {
                            DownloadDialog().show(
                                    it.supportFragmentManager,
                                    "download")
                        }
                        "dia:ua" -> {
                            WidgetUtils.selectUa()
                        }
                        "dia:adblock" -> {
                            AdblockSetupDialog().show(it.supportFragmentManager,"adblock")
                        }
                        "dia:ua-manager" ->{
                            UaManagerDialog().show(it.supportFragmentManager,"uamanager")
                        }
                        "dia:history" ->{
                            HistoryDialog().show(
                                    it.supportFragmentManager,
                                    "history")
                        }
                        "dia:script" -> {
                            ScriptDialog().show(it.supportFragmentManager,"script")
                        }
                    }
                }
            }
        }else if ( url.startsWith("http") or url.startsWith("file") ){
            // Before a web page is opened, an http address is offered to kkUrl. When kkUrl reports
            // it handled the address, nothing more is loaded.
            if (url.startsWith("http"))if (kkUrl(url))return
            App.uiThread {
                if (!newWindow)it.addPage(WebPage.newItem(url,referer,keyword))
                else it.addWindow(WebPage.newItem(url,referer,keyword))
            }
        }
        else{
            // Any other scheme is handed to UUrl.open2 with the activity.
            App.uiThread {  UUrl.open2(it,url) }
        }

    }

    /*
    * 针对某些链接进行自定义处理，如greasyfork等
    * true 已处理，false 未处理
    * */
    private fun kkUrl(url: String):Boolean{
        when(UUrl.getFileExt(url)){
            "js" ->{
                // Shorter strings would make substring(0,31) throw.
                if (url.length<31)return false
                val regex = url.substring(0,31)
                if (regex == "https://greasyfork.org/scripts/"){
                    //跳转到脚本管理器安装页
                    load("m:script?url="+url)
                    return true
                }
            }
        }
        return false
    }

    public fun search(keyword: String){
        App.uiThread {
            // The search result page replaces the current window's page instead of opening a new
            // window.
            val item = MsoPage.newPage(keyword)
            it.addPage(item)
        }
    }

    public fun back(){
        App.uiThread {
            it.goBack()
        }
    }

    public fun onPageChange(){
        App.uiThread {
            it.onPageChange()
        }
    }

    public fun onPageChagne(page: Page){
        // The change is forwarded only when the given page is the activity's current page; any
        // other page is ignored.
        App.uiThread { if (it.cur() == page)onPageChange() }
    }

    public fun onReload(){
        App.uiThread {
            it.reload()
        }
    }

    public fun startFullScreen(view: View,horizontal:Boolean,listener: (Boolean)->Unit){
        try {
            // The listener is stored before anything else, so closeFullScreen can still reach it.
            nFullScreenListener = listener
            // Horizontal mode uses ScreenUtils.startFullScreen; otherwise only the status bar is
            // hidden.
            if (horizontal){
                ScreenUtils.startFullScreen(App.aty)
            }else{
                ScreenUtils.hideStatusBar(App.aty)
            }
            // An Android view may have only one parent, so the view is detached before it is added
            // to the decor view. A parent that is not a ViewGroup cannot be detached here, so the
            // method stops.
            if (view.parent!=null){
                if (view.parent is ViewGroup){
                    (view.parent as ViewGroup).removeView(view)
                }else{
                    return
                }
            }
            nCurFullScreenView = view
            view.setBackgroundColor(Color.BLACK)
            // The decor view is cast to FrameLayout. A failed cast or a null App.aty throws, and
            // the catch below reports it through App.echo.
            App.aty!!.window.decorView.apply {
                val decorView = this as FrameLayout
                decorView.setBackgroundColor(Color.BLACK)
                decorView.addView(view)
            }
            nFullScreenListener?.invoke(true)
        }catch (e:Exception){
            App.echo(e.toString())
        }
    }

    public fun closeFullScreen(){
        // Without a stored view there is nothing to undo, so a second call returns here.
        if (nCurFullScreenView == null)return
        ScreenUtils.cancelFullScreen(App.aty)
        App.aty!!.window.decorView.apply {
            val decorView = this as FrameLayout
            if (nCurFullScreenView != null) decorView.removeView(nCurFullScreenView)
        }
        // The listener hears false before onPageChange runs. Both fields are cleared last, which
        // ends the full-screen state.
        nFullScreenListener?.invoke(false)
        onPageChange()
        nFullScreenListener = null
        nCurFullScreenView = null
    }

    public fun getFullScreenView():View?{
        return nCurFullScreenView
    }

    public  fun getExt(){



    }

}
