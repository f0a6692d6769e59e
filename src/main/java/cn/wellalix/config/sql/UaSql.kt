/*
 * LitePal-stored name and value pair. The empty constructor lets LitePal build rows when reading.
 */
package cn.wellalix.config.sql

import org.litepal.crud.LitePalSupport

class UaSql: LitePalSupport {
    var id = 0L
    var name = ""
    var value = ""

    constructor() : super()
    constructor(name:String,value:String):super(){
        this.name = name
        this.value = value
    }
}
