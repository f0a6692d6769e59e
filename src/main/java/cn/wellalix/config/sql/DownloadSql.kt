/*
 * LitePal row for one download: URL, user agent, mimetype, target name and dir, and progress
 * counters.
 */
package cn.wellalix.config.sql

import org.litepal.crud.LitePalSupport

class DownloadSql: LitePalSupport() {
    var downloadId = 0L
    var cur = 0L
    var total = 0L

    var userAgent = ""
    var downloadUrl = ""
    var mimetype = ""
    var name = ""
    var dir = ""

    var isM3u8 = false
    var id = 0L
    var state = 0
}
