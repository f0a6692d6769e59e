/*
 * LitePal home-item row whose position is the table's row count when built.
 */
package cn.wellalix.config.sql

import org.litepal.LitePal
import org.litepal.crud.LitePalSupport

class HomeItemSql: LitePalSupport {
    var id = 0L
    var position = 0
    var name = ""
    var url = ""
    var icon = ""
    var color = ""

    constructor() : super()
    constructor(name:String,url:String,icon:String):super(){
        position =  LitePal.count(HomeItemSql::class.java)
        this.name = name
        this.url = url
        this.icon = icon
    }

    /**
     * Recomputes position from the current count and returns this, so calls can be chained.
     */
    fun add():HomeItemSql{
        position =  LitePal.count(HomeItemSql::class.java)
        return this
    }
}
