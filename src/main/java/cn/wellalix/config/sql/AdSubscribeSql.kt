/*
 * LitePal row for one named subscription URL, with its size, sign and time.
 */
package cn.wellalix.config.sql

import org.litepal.crud.LitePalSupport

class AdSubscribeSql: LitePalSupport() {
    var id = 0
    var stop = false
    var name = ""
    var subscribeUrl = ""
    var size = 0
    var sign = ""
    var subscribeTime = 0L
}
