/*
 * AppInfo is a singleton holding the app's settings, each kept under a key through Configs get and
 * set. Properties built with Delegates.observable read their stored value once, when the object is
 * first touched, cache it, and write it back on every assignment. Properties with explicit getters
 * read storage on every access instead. Some setters also refresh the UI through App.uiThread,
 * Manager or AppTouchManager. inin(Activity) fills in the screen sizes and directory paths, so it
 * must run before any of them are read.
 */
package cn.wellalix.config

import android.app.Activity
import android.os.Environment
import cn.wellalix.R
import cn.wellalix.config.item.NavConfigItem
import cn.wellalix.utils.AppTouchManager
import cn.wellalix.utils.Configs.get
import cn.wellalix.utils.Configs.set
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.Pw
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import com.gyf.immersionbar.ImmersionBar
import kotlin.properties.Delegates

object AppInfo {

    /**
     * The stored key "selectUa" differs from the property name. Observable calls the callback even
     * when the new value equals the old one, so every assignment persists.
     */
    var ua by Delegates.observable(get("selectUa","")){_prop, _old, newValue ->
        set("selectUa",newValue)
    }

    /**
     * Held in memory only and never persisted, so it starts empty on each launch.
     */
    var webviewUa:String = ""

    var homeUrl by Delegates.observable(get("homeUrl","m:home")){_prop, _old, newValue ->
        set("homeUrl",newValue)
    }

    /**
     * The getter reads storage on each access. The setter persists first and then reloads the UI,
     * so the reload sees the new logo.
     */
    var homeLogo:String
        get() = get("homeLogo","m:logo")
        set(value) {
            set("homeLogo",value)
            App.uiThread { it.reload() }
        }

    var noPic:Boolean by Delegates.observable(get("noPicMode",false)){_prop, _old, newValue ->
        set("noPicMode",newValue)
    }

    var noRecordMode:Boolean by Delegates.observable(get("noRecordMode",false)){_prop, _old, newValue ->
        set("noRecordMode",newValue)
    }

    /**
     * The property already holds the new value when the callback runs, so anything
     * Manager.onReload reads sees the updated mode.
     */
    var fullscreenMode:Boolean by Delegates.observable(get("enableFullMode",false)){_prop, _old, newValue ->
        set("enableFullMode",newValue)
        Manager.onReload()
    }

    var nightMode:Boolean by Delegates.observable(get("enableNightMode",false)){_prop, _old, newValue ->
        set("enableNightMode",newValue)
        App.uiThread { it.reloadNightMode() }
    }

    var pcMode:Boolean by Delegates.observable(get("enablePcMode",false)){_prop, _old, newValue ->
        set("enablePcMode",newValue)
        Manager.onReload()
    }

    /**
     * The callback reacts only when the flag is enabled, calling showNav. Disabling just persists
     * false.
     */
    var fixedNavigation:Boolean by Delegates.observable(get("fixedNavigation",true)){_prop, _old, newValue ->
        set("fixedNavigation",newValue)
        if (newValue) AppTouchManager.showNav()
    }

    var homeBackImage:String
        get() = get("homeBackImage","")
        set(value) {
            set("homeBackImage",value)
            Manager.onReload()
        }

    var enableScript:Boolean by Delegates.observable(get("enableScript",false)){ _,  _, newValue ->
        set("enableScript",newValue)
    }

    var enableVideoScreen:Boolean by Delegates.observable(get("enableVideoScreen",true)){ _,  _, newValue ->
        set("enableVideoScreen",newValue)
    }

    var videoScreenChangeButton:Int by Delegates.observable(get("videoScreenChangeButton",2)){ _,  _, newValue ->
        set("videoScreenChangeButton",newValue)
    }

    var enableAdblock:Boolean by Delegates.observable(get("enableAdblock",true)){ _,  _, newValue ->
        set("enableAdblock",newValue)
    }

    var enableLmAdblock:Boolean by Delegates.observable(get("enableLmAdblock",false)){ _,  _, newValue ->
        set("enableLmAdblock",newValue)
    }

    var displayAdblockNum:Boolean by Delegates.observable(get("displayAdblockNum",true)){ _,  _, newValue ->
        set("displayAdblockNum",newValue)
    }

    var enableThirdUrl:Boolean by Delegates.observable(get("enableThirdUrl",true)){ _,  _, newValue ->
        set("enableThirdUrl",newValue)
    }

    var enableSystemLongMenu:Boolean by Delegates.observable(get("enableSystemLongMenu",false)){ _,  _, newValue ->
        set("enableSystemLongMenu",newValue)
    }

    var stateBarAutoColor:Boolean by Delegates.observable(get("statebarAutoColor",false)){ _,  _, newValue ->
        set("statebarAutoColor",newValue)
    }

    var navbarAutoColor:Boolean by Delegates.observable(get("navbarAutoColor",false)){ _,  _, newValue ->
        set("navbarAutoColor",newValue)
    }

    var navbarTransparent:Boolean by Delegates.observable(get("navbarTransparent",false)){ _,  _, newValue ->
        set("navbarTransparent",newValue)
        // Unlike the full reload used by other settings, this one only calls Manager.onPageChange.
        Manager.onPageChange()
    }

    var displayWindowNum:Boolean by Delegates.observable(get("displayWindowNum",false)){ _,  _, newValue ->
        set("displayWindowNum",newValue)
    }

    /**
     * The key is spelled "displaySystemCopayContent". It must stay exactly as written, or values
     * saved earlier stop loading.
     */
    var displaySystemCopyContent:Boolean by Delegates.observable(get("displaySystemCopayContent",true)){ _,  _, newValue ->
        set("displaySystemCopayContent",newValue)
    }

    /**
     * Built once by NavConfigItem.inin() and not persisted by this object.
     */
    var navConfig:NavConfigItem  = NavConfigItem.inin()

    var pageAnim:Int by Delegates.observable(get("pageAnim",0)){_prop, _old, newValue ->
        set("pageAnim",newValue)
    }

    var pageTouchMode:Int by Delegates.observable(get("pageTouchMode",0)){_prop, _old, newValue ->
        set("pageTouchMode",newValue)
    }

    var touchNavMode:Int by Delegates.observable(get("touchNavMode",0)){_prop, _old, newValue ->
        set("touchNavMode",newValue)
    }

    var cachePageSize:Int by Delegates.observable(get("cachePageSize",5)){_prop, _old, newValue ->
        set("cachePageSize",newValue)
    }

    /**
     * Because this getter reads storage on every access, it reflects writes made through Configs
     * elsewhere, which the cached observable properties do not.
     */
    var clickRecord2Search:Boolean
    get() = get("clickRecord2Search",true)
    set(value) {
        set("clickRecord2Search",value)
    }

    var clickEngine2Search:Boolean
        get() = get("clickEngine2Search",true)
        set(value) {
            set("clickEngine2Search",value)
        }

    var searchBookmarkRecord:Boolean
        get() = get("searchBookmarkRecord",true)
        set(value) {
            set("searchBookmarkRecord",value)
        }

    var clickNullContentExitSearch:Boolean
        get() = get("clickNullContentExitSearch",false)
        set(value) {
            set("clickNullContentExitSearch",value)
        }

    /**
     * The stored key "showSystemCopyContent" is separate from "displaySystemCopayContent", so the
     * two settings are independent.
     */
    var searchShowSystemCopyContent:Boolean
        get() = get("showSystemCopyContent",true)
        set(value) {
            set("showSystemCopyContent",value)
        }

    var closeSearchTips:Boolean
        get() = get("closeSearchTips",false)
        set(value) {
            set("closeSearchTips",value)
            // The safe call skips the reload when no search panel exists.
            App.uiThread { it.mSearch?.reload() }
        }

    /**
     * The property name and the stored key "msouThreadNumber" differ.
     */
    var msouSearchThreadNumber:Int
        get() = get("msouThreadNumber",10)
        set(value) {
            set("msouThreadNumber",value)
        }

    var batchSearchThreadNumber:Int
        get() = get("batchSearchThreadNumber",10)
        set(value) {
            set("batchSearchThreadNumber",value)
        }

    var engineListStyle:Int
        get() = get("engineListStyle",0)
        set(value) {
            set("engineListStyle",value)
            // The search panel is reloaded, if present, so the new list style takes effect.
            App.uiThread {
                it.mSearch?.reload()
            }
        }
    var bookmarkSortMode:Int
        get() = get("bookmarkSortMode",0)
        set(value) {
            set("bookmarkSortMode",value)
        }
    /**
     * x5 webView 配置
     *
     */

    var enableX5:Boolean
        get() = get("enableX5",false)
        set(value) {
            // Enabling does not store true directly. It requests the storage-write permission
            // through Pw.get and stores the boolean result, so the flag ends up true only when
            // permission is granted. Until that callback runs, the getter still returns the old
            // value. Disabling stores false with no request.
            if(value){
                Pw.get({
                    set("enableX5",it)
                    if(!it){
                        // On denial, the user sees a text tip explaining the missing permission.
                        DiaUtils.text(App.getString(R.string.tips_noFileReadPw))
                    }else{
                        App.uiThread {
                            // Inside uiThread, `it` is the object passed by App.uiThread, not the
                            // permission result.
                            Start.ininX5Web(it)
                        }
                    }
                },"android.permission.WRITE_EXTERNAL_STORAGE")
            }else{
                set("enableX5",false)
            }

        }

    /**
     * The backing field is loaded once at init. Each assignment updates it, persists it and
     * reinitializes the web core through Start.ininX5Web on the UI thread, even if the value is
     * unchanged.
     */
    var webviewCore:Int =  get("webviewCore",0)
        set(value) {
            field = value
            set("webviewCore",value)
            App.uiThread {
                Start.ininX5Web(it)
            }
        }

    /**
     * Only persisted here. Nothing in this setter reapplies it to existing views.
     */
    var enableHardwareAccelerated:Boolean by Delegates.observable(get("enableHardwareAccelerated",false)){ _,  _, newValue ->
        set("enableHardwareAccelerated",newValue)
    }

    var enableDownRefresh:Boolean by Delegates.observable(get("enableDownRefresh",false)){ _,  _, newValue ->
        set("enableDownRefresh",newValue)
    }

    var enableJavascript:Boolean by Delegates.observable(get("enableJavascript",true)){ _,  _, newValue ->
        set("enableJavascript",newValue)
    }

    var enableThirdCookie:Boolean by Delegates.observable(get("enableThirdCookie",true)){ _,  _, newValue ->
        set("enableThirdCookie",newValue)
    }

    var enableSSLSafeCheup:Boolean by Delegates.observable(get("enableSSLSafeCheup",false)){ _,  _, newValue ->
        set("enableSSLSafeCheup",newValue)
    }

    /**
     * The backing field caches the value. The getter never rereads storage, while the setter keeps
     * field and storage in step.
     */
    var downloader:Int = get("downloader",0)
        set(value) {
            field = value
            set("downloader",value)
        }

    var downloadThreadSize:Int = get("downloadThreadSize",1)
        set(value) {
            field = value
            set("downloadThreadSize",value)
        }

    var webTextSize:Int by Delegates.observable(get("webTextSize",100)){_prop, _old, newValue ->
        set("webTextSize",newValue)
    }


    /**
     * The value is read from storage on each access and defaults to an empty string.
     */
    var readerConfig:String
        get() = get("readerConfig","")
        set(value) {
            set("readerConfig",value)
        }

    @JvmStatic
    var width = 0
    @JvmStatic
    var height = 0
    @JvmStatic
    var stateBarHeight = 0
    /**
     * Navigation bar height in the units ImmersionBar returns, set by inin.
     */
    var navigetion = 0
    /**
     * This relative fallback is used until inin replaces it with the external storage path plus a
     * trailing slash.
     */
    var sdcard = "sdcard"
    /**
     * Null until inin runs. Paths derived from it read "null/..." if used too early.
     */
    var dataPath:String? = null
    var defaultPath = ""
    var scriptPath = ""
    var outPath = ""
    var downloadPath = ""
    var tmpPath = ""
    var cachePath = ""
    var engineUrl by Delegates.observable(get("engineUrl","https://m.baidu.com/s?word=%s")){_prop, _old, newValue ->
        set("engineUrl",newValue)
    }
    /**
     * Nullable and assigned only in inin, which also creates the directory.
     */
    var adRulePath:String? = null
    /**
     * inin assigns this twice. The last assignment wins, so it ends up under defaultPath, not
     * dataPath.
     */
    var extensionsPath = ""

    /**
     * Must be called with a live Activity. The window data array is used at indices 0, 1 and 4
     * only.
     */
    fun inin(ctx: Activity){
        val fs = Fun.系统_取窗口数据(ctx)
        width = fs[0].toInt()
        // The navigation bar height is subtracted. For example, fs[1] = 2340 with a 120 bar gives
        // height 2220.
        height = fs[1].toInt()  - ImmersionBar.getNavigationBarHeight(ctx)
        stateBarHeight = fs[4].toInt()
        navigetion = ImmersionBar.getNavigationBarHeight(ctx)
        dataPath = ctx.filesDir.toString() + "/"
        extensionsPath = dataPath + "extesions/"

        // Only the adblock directory is created here. The other paths are just computed.
        this.adRulePath = dataPath +  "adblock/"
        adRulePath.run {
            UFile.addDir(this)
        }

        sdcard =  Environment.getExternalStorageDirectory().absolutePath
        // If the external storage path is empty, it falls back to the relative "sdcard". The slash
        // is appended afterwards in both cases.
        if(J.empty(sdcard)) sdcard = "sdcard"
        sdcard += "/"
        // For example, "/storage/emulated/0/" plus the app name string gives
        // "/storage/emulated/0/<name>/". The script, app and download folders sit beneath it.
        defaultPath = sdcard + App.getString(R.string.name) + "/"
        scriptPath = defaultPath + "script/"
        outPath = defaultPath + "app/"
        downloadPath = defaultPath + "download/"
        // tmpPath must be derived after cachePath, since it builds on it.
        cachePath = ctx.cacheDir.path + "/"
        tmpPath = cachePath + "tmp/"
        extensionsPath = defaultPath + "extesions/"
    }
}
