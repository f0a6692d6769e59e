/*
 * Holds the per-page web settings. reloadDefaultSetup copies the global AppInfo switches into
 * these fields, always turns downloads on and clears adblockOffBySite, but leaves url,
 * enableSaveFormData and enableLoadCache as they were. reloadConfig resets to those defaults and
 * then applies the stored WebsiteSql row for the page's domain. Both methods return the same
 * instance, so calls can be chained.
 */
package cn.wellalix.page.web.c

import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.WebsiteSql
import cn.nr19.u.J
import cn.nr19.u.UUrl
import org.litepal.LitePal

class WebConfigItem {

    //功能配置
    var enableJavascript = true

    var enableThirdCookie = true

    var enableSSLSafeCheup = false

    var enableNoPic = false

    var enableNoRecord = false

    var enableScript = false

    var enableAdblock = false

    // Set while adblock is off only because the site is in the bundled list (text/website).
    var adblockOffBySite = false

    var enableLM = false

    var enableDownload = false

    var enableThirdAppOpen = false

    var enableSaveFormData = false

    var enableSwipeRefresh = false

    var enablePcMode = false

    var enableLoadCache = false

    var url:String? = null

    var userAgent:String ? = null

    //长按链接、图片是否显示系统菜单
    var enableDefaultLongMenu = true

    fun reloadDefaultSetup(): WebConfigItem {
        enableJavascript = AppInfo.enableJavascript
        enableThirdCookie = AppInfo.enableThirdCookie
        enableSSLSafeCheup = AppInfo.enableSSLSafeCheup
        enableNoPic = AppInfo.noPic
        enableNoRecord = AppInfo.noRecordMode
        enablePcMode = AppInfo.pcMode
        enableScript = AppInfo.enableScript
        enableAdblock = AppInfo.enableAdblock
        adblockOffBySite = false
        enableLM = AppInfo.enableLmAdblock
        enableDownload = true
        enableThirdAppOpen = AppInfo.enableThirdUrl
        enableSwipeRefresh = AppInfo.enableDownRefresh
        enableDefaultLongMenu = AppInfo.enableSystemLongMenu
        userAgent = AppInfo.ua
        return this
    }

    /**
     * Defaults are applied first, so a site row only changes values on top of them. When no row
     * matches, the result equals reloadDefaultSetup.
     */
    fun reloadConfig(url: String?):WebConfigItem {
        reloadDefaultSetup()
        // The row is matched by its host column against the domain of url, and only the first
        // match is used.
        LitePal.where("host=?", UUrl.getDomainName(url))
            .findFirst(WebsiteSql::class.java)?.let {
                // A site row can replace the user agent, turn adblock, script, javascript and
                // third-app opening off, or turn no-picture mode on; it never turns a disabled
                // feature back on.
                if(!J.empty(it.ua))
                    this.userAgent = it.ua
                if (it.disableAdblock)
                    enableAdblock = false
                if (it.enableNoPicMode)
                    enableNoPic = true
                if (it.disableScript)
                    enableScript = false
                if (it.disableJavascript)
                    enableJavascript = false
                if (it.disableOpenThirdApp)
                    enableThirdAppOpen = false
            }
        return this
    }

}
