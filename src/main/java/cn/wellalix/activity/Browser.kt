/*
 * Routes the browser activity's navigation, window, search and system-bar handling through the
 * current FrameFt, which owns the windows, and each window, which owns its pages. Most actions go
 * to the frame or the current window, then call onPageChange so touch handling and bar colours
 * follow the newly visible page. Incoming intents are sorted by URI scheme: web links load
 * straight away, and local files are opened only after a storage permission check.
 */
package cn.wellalix.activity

import android.Manifest
import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.dialog.MenuDia
import cn.wellalix.dialog.WindowDia
import cn.wellalix.frame.FrameFt
import cn.wellalix.frame.SearchFt
import cn.wellalix.frame.WindowFt
import cn.wellalix.page.Page
import cn.wellalix.utils.AppTouchManager
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.PageUtils
import cn.wellalix.utils.Pw
import cn.nr19.u.UColor
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import java.util.ArrayList

interface Browser {

    var ctx: BrowserActivity

    /**
     * When true, going back from the last remaining window finishes the activity instead of
     * deleting that window.
     */
    var isWakeUP : Boolean

    var mFrame : FrameFt?

    var mSearch : SearchFt?

    fun onPageChange(){
        try {
            // Runs only if the frame returns a page; the page's header and bottom colours then
            // drive the status and navigation bars, and any exception is swallowed.
            mFrame?.onPageChange()?.also {
                AppTouchManager.bingPage(it)
                ininStateBarColor(AppInfo.fullscreenMode,it.PAGE_COLOR_HEADER,it.PAGE_COLOR_BOTTOM)
            }
        }catch (e: Exception) {}
    }

    fun hideNav(){

    }

    fun showNav(){

    }

    //设置状态栏与导航栏样式
    fun ininStateBarColor(hideStateBar: Boolean, headColor: Int, navColor:Int) {
        try {
            val BarHideType = if (hideStateBar) BarHide.FLAG_HIDE_STATUS_BAR else BarHide.FLAG_SHOW_BAR
            // A navigation colour of 0 counts as unset and falls back to the back colour resource.
            val nav = if (navColor != 0) navColor else ctx.getColor(R.color.back)
            // Icon and font darkness are picked separately for each bar: the header colour decides
            // the status bar and the resolved navigation colour decides the navigation bar.
            ImmersionBar.with(ctx).hideBar(BarHideType).navigationBarColorInt(nav).statusBarDarkFont(UColor.isDarkFont(headColor)).navigationBarDarkIcon(UColor.isDarkFont(nav)).init()
        }catch (e: Exception) {}
    }

    /**
     * 夜间模式判断
     */
    fun isNightMode(): Boolean{
        val mode = ctx.resources.configuration.uiMode
        // The mask keeps only the night bits of uiMode, so other UI mode flags cannot affect the
        // result.
        return mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun reloadNightMode(){
        if (AppInfo.nightMode){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    fun reload(){
        cur()?.onReload()
    }

    fun cur() : Page? {
        return win()?.cur()
    }

    fun goBack(){
        // The window's own history is tried first; a window or the activity is closed only when it
        // reports that it could not go back.
        if (win()?.goBack() == true){
            return
        }
        if (isWakeUP && winSize() == 1){
            ctx.finish()
        }else{
            delWindow(-1)
        }
    }

    fun goBack2Del(){
        goBack()
    }

    fun goForward(){
        win()?.goForward()
    }

    fun goHome(){
        // With no current page, null differs from the home URL, so a home page is still added.
        if (cur()?.PAGE_URL != AppInfo.homeUrl){
            addPage(PageUtils.getHomePage())
        }
    }

    fun hideSearch(){
        // Both fragments must already be set, because the non-null assertions throw otherwise;
        // committing with state loss allowed lets this run even after state has been saved.
        ctx.supportFragmentManager.beginTransaction()
                .show(mFrame!!)
                .hide(mSearch!!)
                .commitAllowingStateLoss().also {
                    mSearch?.onHide()
                }
    }

    fun showSearch(){
        ctx.supportFragmentManager.beginTransaction()
                .hide(mFrame!!)
                .show(mSearch!!)
                .commitAllowingStateLoss().also {
                    mSearch?.onShow()
                    mSearch?.setKeyword("")
                }
    }

    /**
     * 显示搜索页面
     * @param searchEngineId 0 为默认搜索引擎 ， 其他根据 id
     * @param keyword 关键字
     */
    fun showSearch(searchEngineId: Int,keyword: String?){
        showSearch()
        // An id of 0 leaves the current engine unchanged.
        if (searchEngineId != 0){
            mSearch?.setEngine(searchEngineId)
        }
        mSearch?.setKeyword(keyword ?: "")
    }


    fun showWindowList(){
        WindowDia().show(ctx.supportFragmentManager,"window")
    }

    fun showMenu(){
        MenuDia().show(ctx.supportFragmentManager,"menu")
    }

    fun win() : WindowFt?{
        return if (   mFrame == null) null else mFrame?.win()
    }

    fun reNavButton(){
        mFrame?.mNav2?.refresh()
        onPageChange()
    }

    fun addPage(page: Page){
        try {
            val ft = win()
            // With no current window the page opens a new window; failures are only printed.
            if (ft != null) ft.addPage(page) else addWindow(page)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    fun setCurWindow(position:Int){
        mFrame?.curWindow(position)
        onPageChange()
    }

    fun addWindow(page: Page){
        mFrame?.addWindow(page)
    }

    fun delWindow(position: Int){
        mFrame?.delWindow(position)
        onPageChange()
    }

    fun getCurWindowIndex(): Int = mFrame?.nCurDisplayWindow ?: 0

    fun winList() : List<WindowFt>{
        return mFrame?.nWindowList ?: ArrayList()
    }

    fun winSize() : Int = mFrame?.size() ?: 0

    /**
     * 从浏览器打开
     * return true 表示已直接加载网页链接，否则为 false
     */
    fun getDataFromBrowser(intent: Intent?) : Boolean{

        // Returns true only for http and https links; file and content URIs return false even
        // though a file open has been scheduled.
        if (intent == null || intent.data == null) return false
        intent.data!!.let { uri ->
            val scheme = uri.scheme
            val host: String? = uri.host
            var path: String? = uri.path

            if (scheme == null) {
                return false
            }
            when (scheme){
                "file" , "content" -> {
                    // The extension is read from the path before the external_files segment is
                    // removed.
                    val typeEXT = UUrl.getFileExt(path)
                    path = path!!.replace("/external_files","")
                    // Posted: this runs inside the start's fragment transactions, where Pw's
                    // commitNow throws (and the start then adds its home window first).
                    ctx.window.decorView.post {
                    // Opening waits for the write-storage permission result and then runs on the
                    // UI thread; a refusal shows a message instead.
                    Pw.get({ b: Boolean ->
                        App.uiThread {
                            if (!b) {
                                DiaUtils.text(it.getString(R.string.name_没文件读写权限))
                            } else {
                                openFile(typeEXT, path ?: "")
                            }
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
                "http" , "https" ->{
                    // The whole URI string is loaded, including any query or fragment.
                    Manager.load(intent.data.toString())
                    return true
                }
                else ->  return false
            }
        }

        return false
    }

    fun openFile(type: String? ,path: String){
        // The content is read only to check that it is not null; the loader is given the path, not
        // the content.
        val content = UFile.getFile2String(path)
        if (content == null){
            DiaUtils.text(ctx.getString(R.string.name_文件为空))
        }else{
            when(type){
                "js" -> {
                    // Script files are passed as an m:script add request carrying their path.
                    Manager.load("m:script?add=$path")
                }
                else -> Manager.load(path)
            }
        }
    }
}
