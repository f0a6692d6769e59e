/*
 * Calls AdUtils.parserRule on a path, logging each result's k, then calls AdManager.pUrl with two
 * addresses.
 */
package cn.wellalix.activity

import cn.wellalix.config.App
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdUtils

fun main(){
    AdUtils.parserRule("/Runtime/Js/960_90.js"){
        App.log("kkk",it.k)
    }
    AdManager.pUrl("http://www.kkkkwu.cc/Runtime/Js/960_90.js","http://cs.adxpansion.com")
}
