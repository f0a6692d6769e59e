/*
 * Turns pieces of ad-blocking rule text into small integer or one-character codes: domain suffix
 * groups, length buckets, per-character groups and resource types from file extensions. getSlash
 * builds on getSlashList, running it once for each of five start characters and keeping the
 * longest delimited fragment found. The object holds no state. Each function maps only its string
 * arguments, and getSType also consults UUrl.isVideoHz.
 */
package cn.wellalix.utils.ad

import cn.nr19.u.UUrl

/**
 * 广告拦截规则分类
 */
object AdKeyType {

    const val TYPE_SLASH_START = 6
    const val TYPE_R = 0

    const val TYPE_WR = 1

    const val TYPE_E = 2

    const val TYPE_WE = 3

    const val TYPE_G_DOMAIN = 7
    //正则表达式
    const val TYPE_REGEX = 103

    const val TYPE_WX = 101

    /**
     * Suffix group codes returned by getDomainExt; EXT_OR is the fallback for a single unknown
     * label.
     */
    const val EXT_COM = 1

    const val EXT_CN = 2
    const val EXT_OR = 7
    const val EXT_XYZ_TOP = 3
    const val EXT_NET_ORG = 4
    const val EXT_CC_REN_TW = 5
    const val EXT_XX_CN = 6

    /**
     * Buckets returned by getLength for rule length and reused by getWord as character groups.
     */
    const val LENGTH_1_4 = 1
    const val LENGTH_5_6 = 2
    const val LENGTH_7_8 = 3
    const val LENGTH_9_10 = 4
    const val LENGTH_11_12 = 5
    const val LENGTH_13_14 = 6
    const val LENGTH_15_16 = 7
    const val LENGTH_17_ = 8

    const val WORD_REGX = 9

    const val TYPE_DOMAIN = 1
    const val TYPE_IP = 2
    const val TYPE_DOMAIN_START = 3
    const val TYPE_START = 4
    const val TYPE_END = 5

    /**
     * Resource type codes are single characters, and each _F code is the one after its base in the
     * order 1–9 then A–G, for example SCRIPT "1" and SCRIPT_F "2".
     */
    const val TYPE_S_SCRIPT = "1"
    const val TYPE_S_SCRIPT_F = "2"
    const val TYPE_S_IMAGE = "3"
    const val TYPE_S_IMAGE_F = "4"
    const val TYPE_S_STYLESHEET = "5"
    const val TYPE_S_STYLESHEET_F = "6"
    const val TYPE_S_XMLHTTPREQUEST = "7"
    const val TYPE_S_XMLHTTPREQUEST_F = "8"
    const val TYPE_S_OBJECT = "9"
    const val TYPE_S_OBJECT_F = "A"
    const val TYPE_S_MEDIA = "D"
    const val TYPE_S_MEDIA_F = "E"
    const val TYPE_S_SUBDOCUMENT = "B"
    const val TYPE_S_SUBDOCUMENT_F = "C"
    const val TYPE_S_THIRD = "F"
    const val TYPE_S_THIRD_F = "G"


    //返回可能对应的域名扩展名
    fun getDomainExt(ext:String):Int{
        // Only exact lowercase strings match. An unknown value containing a dot, such as "com.cn",
        // gives EXT_XX_CN, while a single label such as "io", or an empty string, gives EXT_OR.
        return when(ext){
            "com"->EXT_COM
            "cn"->EXT_CN
            "xyz","top"->EXT_XYZ_TOP
            "org","net"->EXT_NET_ORG
            "cc","ren","tw"->EXT_CC_REN_TW
            else->{
                if(ext.contains(".")){
                    EXT_XX_CN
                } else {
                    EXT_OR
                }
            }
        }
    }

    /**
     * 返回规则中以 ? = ! / _ 开头的片段中最长的一个（长度相同取最先找到的）
     * 没有则返回空串
     */
    fun getSlash(rule:String):String{

        val list = ArrayList<String>()

        // Fragments are gathered in the order "?", "=", "!", "/", "_", and this order settles ties
        // in length.
        arrayOf("?","=","!","/","_").forEach {
            list.addAll(getSlashList(it,rule))
        }
        if(list.size == 0){
            return ""
        }
        var max = 0
        // Collects the indices of all fragments of the current maximum length. The starting 0 is
        // cleared by the first fragment, because every fragment kept has at least three
        // characters.
        val lists = arrayListOf(0)
        list.forEachIndexed { index, value ->
            if(value.length > max){
                max = value.length
                lists.clear()
            }
            if(max!= 0 && value.length == max){
                lists.add(index)
            }
        }

        // Takes the earliest of the longest fragments. For "||ad.com/banner/x.gif", "/banner/" (8
        // characters) wins over "/x.gif" (6).
        return list[lists.get(0)]
    }

    /**
     * For each occurrence of startValue, scans forward to a delimiter and keeps the piece from
     * start up to and including that delimiter, or up to the end of the string. With "/" and
     * "||ad.com/banner/x.gif", this yields "/banner/" and "/x.gif".
     */
    fun getSlashList(startValue:String,rule: String):List<String>{
        val list = ArrayList<String>()

        var start = 0
        var step = 0

        arrayOf("/",".","?","^","=","_","-").let { ss->
            step = 0
            //获取所有/域名/
            //到/结束
            start = rule.indexOf(startValue, step)
            while (start != -1) {
                step = start + 1
                while (step < rule.length) {
                    val rs = rule.substring(step, step + 1)
                    var isEnd = false
                    for(r in ss){
                        if (rs == r) {
                            //判断/之间长度 大于2
                            val isZhengchang = (step - start) > 2
                            if(isZhengchang){
                                isEnd = true
                            } else if(rs == startValue){
                                if((step - start) == 1){
                                    isEnd = true
                                }
                            }
                            break
                        }
                    }
                    // step moves past the delimiter before the loop breaks, so the fragment
                    // includes the delimiter.
                    step++
                    if(isEnd){
                        break
                    }
                }
                if(step-start>2) {
                    list.add(rule.substring(start, step))
                }

                // The next search starts at start+1, so fragments can share a character. The
                // closing "/" of "/banner/" also opens "/x.gif".
                start = rule.indexOf(startValue, start + 1)
            }
            //到字符串结束（上一循环结束时 start 已为 -1）
            while(start != -1){
                step = start + 1
                while (step < rule.length){
                    val rs = rule.substring(step, step + 1)
                    if(ss.contains(rs)){
                        break
                    }
                    step++
                }
                list.add(rule.substring(start, step))
                start = rule.indexOf("/", step+1)
            }
            // Walks backward so removeAt does not shift indices not yet checked. It drops pieces
            // shorter than three characters and any piece containing the wildcard "*".
            for(i in list.size-1 downTo 0){
                if(list[i].length < 3 || list[i].contains("*")){
                    list.removeAt(i)
                }
            }

        }
        return list
    }

    /**
     * 返回规则类型的长度
     */
    fun getLength(string: String):Int {

        // The ranges do not overlap, so their order does not matter. An empty string gives
        // LENGTH_1_4, and 17 or more characters give LENGTH_17_.
        return when (string.length) {
            in 5..6 -> LENGTH_5_6
            in 7..8 -> LENGTH_7_8
            in 9..10 -> LENGTH_9_10
            in 11..12 -> LENGTH_11_12
            in 13..14 -> LENGTH_13_14
            in 15..16 -> LENGTH_15_16
            in 0..4 -> LENGTH_1_4
            else -> LENGTH_17_
        }
    }

    //返回单个字符对应的分组
    fun getWord(word:String) :Int{
        // Matching is exact, so uppercase letters and strings of more than one character fall to
        // LENGTH_17_. "*" gives WORD_REGX, and "u", "v", "x", "y" and "z" give TYPE_G_DOMAIN,
        // which has the value 7.
        return when(word){
            "0"->LENGTH_1_4
            "1"->LENGTH_7_8
            "2"->LENGTH_1_4
            "3"->LENGTH_11_12
            "4"->LENGTH_5_6
            "5"->LENGTH_13_14
            "6"->LENGTH_15_16
            "7"->LENGTH_1_4
            "8"->LENGTH_9_10
            "9"->LENGTH_1_4
            "_"->LENGTH_11_12
            "a"->LENGTH_7_8
            "b"->LENGTH_1_4
            "c"->LENGTH_5_6
            "d"->LENGTH_7_8
            "e"->LENGTH_7_8
            "f"->LENGTH_9_10
            "g"->LENGTH_1_4
            "h"->LENGTH_9_10
            "i"->LENGTH_9_10
            "j"->LENGTH_9_10
            "k"->LENGTH_11_12
            "l"->LENGTH_13_14
            "m"->LENGTH_1_4
            "n"->LENGTH_5_6
            "o"->LENGTH_9_10
            "p"->LENGTH_5_6
            "q"->LENGTH_13_14
            "r"->LENGTH_5_6
            "s"->LENGTH_13_14
            "t"->LENGTH_1_4
            "u"->TYPE_G_DOMAIN
            "v"->TYPE_G_DOMAIN
            "w"->LENGTH_1_4
            "x"->TYPE_G_DOMAIN
            "y"->TYPE_G_DOMAIN
            "z"->TYPE_G_DOMAIN
            "-"->LENGTH_11_12
            "+"->LENGTH_11_12
            "&"->LENGTH_11_12
            "^"->LENGTH_11_12
            ":"->LENGTH_11_12
            "/"->LENGTH_11_12
            "="->LENGTH_11_12
            "!"->LENGTH_11_12
            "*"-> WORD_REGX
            else->LENGTH_17_
        }
    }

    /**
     * Matching is case-sensitive, so "JPG" or "jpeg" is not treated as an image. It goes to the
     * UUrl.isVideoHz check, and if that check rejects it, the result is TYPE_S_OBJECT.
     */
    fun getSType(ext: String):String{
        when (ext) {
            "jpg",
            "gif",
            "png",
            "ico",
            ->return TYPE_S_IMAGE
            "js"-> return TYPE_S_SCRIPT
            "css"->return TYPE_S_STYLESHEET
        }
        if (UUrl.isVideoHz(ext)) {
            return TYPE_S_MEDIA
        }
        return TYPE_S_OBJECT
    }
}
