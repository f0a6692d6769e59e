/*
 * LitePal-stored extension row. If position() is called before each row's first save, rows get 0,
 * 1, 2 in creation order.
 */
package cn.wellalix.config.sql

import org.litepal.LitePal
import org.litepal.crud.LitePalSupport

class ExtensionsSql: LitePalSupport() {
    var id = 0
    var name = ""
    var sign = ""
    var position = 0

    /**
     * Position is the current row count, so the item sorts last.
     */
    fun position(){
        position = LitePal.count(ExtensionsSql::class.java)
    }
}
