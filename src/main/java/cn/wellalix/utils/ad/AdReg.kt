/*
 * Holds one rule as plain mutable fields that default to zero or an empty string, and is
 * Serializable so a rule can be stored or passed as a whole.
 */
package cn.wellalix.utils.ad

import java.io.Serializable

/*

Adb中的规则

 */
class AdReg: Serializable {

    /*

    文件类型
     */
    var f: Int = 0

    /*
    正则类型
     */
    var k: Int = 0

    /*
    优先级
     */
    var p: Int = 0

    var w: Int = 0

    var r: String = ""

    var g: String = ""

    var gn: String = ""

    var e: String = ""

}
