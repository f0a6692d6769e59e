/*
 * LitePal-stored row; each var maps to a column of the same name.
 */
package cn.wellalix.config.sql

import org.litepal.crud.LitePalSupport

/**
 * 历史记录; type 2 = web page.
 */
class HistorySql: LitePalSupport() {
    var id = 0
    var name = ""
    var url = ""
    var type = 0
    var time = 0L
}
