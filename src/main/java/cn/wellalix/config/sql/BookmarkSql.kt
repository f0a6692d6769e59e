/*
 * LitePal bookmark row; position comes from row counts, so a new entry indexes after the rows
 * already stored.
 */
package cn.wellalix.config.sql

import org.litepal.LitePal
import org.litepal.crud.LitePalSupport

class BookmarkSql : LitePalSupport{
    var time = 0L

    var name = ""
    var url = ""
    var img = ""

    var id = 0
        private set

    var catalog = 0
        set(value) {
            field = value
            // Runs only while position is 0; with three rows in catalog 5, setting catalog to 5
            // gives position 3.
            if (position == 0){
                position = LitePal.where("catalog=$value").count(BookmarkSql::class.java)
            }
        }

    var type = 0
    var position = 0

    constructor() : super()

    constructor(name:String,url:String,icon:String):super(){
        this.type = 2
        position = LitePal.count(BookmarkSql::class.java)
        this.name = name
        this.url = url
        this.img = icon
    }

}
