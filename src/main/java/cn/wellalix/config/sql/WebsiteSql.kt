/*
 * LitePal row of per-host settings: a ua string plus feature toggles.
 */
package cn.wellalix.config.sql

import org.litepal.crud.LitePalSupport

class WebsiteSql: LitePalSupport() {
    var id = 0L
    var host = ""

    var ua = ""
    var disableJavascript = false
    var disableAdblock = false
    var disableScript = false
    var disableOpenThirdApp = false
    var enableNoPicMode = false
}
