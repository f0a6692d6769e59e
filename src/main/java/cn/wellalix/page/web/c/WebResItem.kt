/*
 * Holds a resource url and an optional AdReg block rule.
 */
package cn.wellalix.page.web.c

import cn.wellalix.utils.ad.AdReg

class WebResItem {

    var url:String = ""

    var blockAdRule: AdReg? = null

}
