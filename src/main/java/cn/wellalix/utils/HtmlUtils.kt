/*
 * Turns HTML fragments into plain strings: either a CSS selector built from an element's opening
 * tag, or its text with tags and named entities removed and an optional length cap. Both the tag
 * name and the attributes are sliced out with UText.Left and UText.Center.
 */
package cn.wellalix.utils

import cn.nr19.u.J
import cn.nr19.u.UText

object HtmlUtils {

    /**
     * 获取css select code
     */
    @JvmStatic
    fun getElementCssSelectCode(html:String):String{

        if ( html == "" ) return ""

        // Keeps only the opening tag, so '<div class="a b">x</div>' becomes '<div class="a b">'.
        val re = UText.Left(html,">") + ">"

        // The tag name is first taken between "<" and a space. When that gives null, as with
        // "<p>", it is taken between "<" and ">".
        var r:String? = UText.Center(re,"<"," ")
        if ( r == null ) r = UText.Center(re,"<",">")

        if ( r != null ){
            val className:String? = UText.Center(re," class=\"","\"")
            val idName:String? = UText.Center(re," id=\"","\"")

            // An id takes priority over class. Each space-separated part is appended, so class "a
            // b" on a div yields "div.a.b".
            if ( idName != null ){
                if ( idName.contains(" ")){
                    idName.split(" ").forEach {
                        r += "#${it.replace(" ","")}"
                    }
                }else
                    r += "#${idName}"
            }
            else if ( !J.empty2(className) ){
                if ( className!!.contains(" ")){
                    className!!.split(" ").forEach {
                        r += ".${it.replace(" ","")}"
                    }
                }else
                    r += ".${className.replace(" ","")}"
            }

            if ( idName == null && className != null && className.isNotEmpty() ){

            }

            return r!!
        }
        return ""
    }

    fun getHtmlText(text:String):String{
        // The "(/|)" group makes the slash optional, so both "<b>" and "</b>" match. Entities are
        // left untouched.
        var html_pattern = "<(/|)\\w+[^>]*>"
        return text.replace(html_pattern.toRegex(), "")
    }

    fun getHtmlText( input:String,maxLength:Int ):String{
        if ( input.trim { it <= ' ' } == "" ) return ""

        var r = input
        // Drops named entities such as "&nbsp;", while numeric ones stay.
        r = r.replace("\\&[a-zA-Z]{1,10};".toRegex(),"")
        r = r.replace("<[^>]*>".toRegex(), "")
        // Removes stray "(", ")", "/", "<" and ">" left in the text, including those inside plain
        // words or URLs.
        r = r.replace("[(/>)<]".toRegex(), "")
        r = r.replace("\n","")
        // A single pass, so four spaces shrink to two, not one.
        r = r.replace("  "," ")
        // With maxLength 5, "abcdefgh" becomes "abcde......". The suffix is added beyond
        // maxLength.
        if ( r.length <= maxLength ) return r
        var rt = r.substring(0,maxLength)
        rt = "$rt......"
        return rt;
    }

}
