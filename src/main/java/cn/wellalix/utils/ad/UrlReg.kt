/*
 * Plain mutable holder pairing a raw rule string with lists of dns entries and sources, both
 * starting empty.
 */
package cn.wellalix.utils.ad

class UrlReg {

    //原始规则
    var url = ""
    //dns规则
    var dns: MutableList<String> = ArrayList()

    //来源
    var sss: MutableList<String> = ArrayList()

    //文件类型
    var ftype = ""
}
