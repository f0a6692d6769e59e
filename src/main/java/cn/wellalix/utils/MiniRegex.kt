/*
 * Matches text against a small pattern language of literal runs, "*" (skip any text) and "^" (one
 * separator character). parser settles patterns without wildcards itself and passes the rest to p,
 * which takes one token at a time from nextRule and recurses. The abs flag says whether the next
 * token must sit at the very front of con or may be found anywhere in it.
 */
package cn.wellalix.utils

/**
 * 迷你正则表达式
 *
 * #规则
 * *: 任意字符
 * ^: 分隔符，匹配 /:=+-&?. 中的一个字符（或 //）
 *
 */
object MiniRegex {

    fun parser(con:String,rule:String,abs:Boolean):Boolean{
        // A rule with no "*" needs at least its own length of text, so a shorter con fails at
        // once. This also holds for "^" rules, because each "^" consumes one or two characters.
        return if(!rule.contains("*") && con.length < rule.length){
            // false
            // rule = "全匹配"
            // con = "匹配"
            false
        }else  if(rule.contains("*") || rule.contains("^"))
            p(con,rule,abs)
        else
            if(abs){
                if(rule.length > con.length) false
                else{
                    rule == con.substring(0,rule.length)
                }
            }
            else con.contains(rule)
    }

    fun p(con:String,rule:String,abs:Boolean):Boolean{
        // An empty rule means every token was consumed, so the match succeeds whatever text is
        // left in con.
        val nr = nextRule(rule) ?: return true
        return if(nr == "*"){
            p(con,rule.substring(1),false)
        }else if(nr == "^"){
            pSeparator(con,rule.substring(1),abs)
        }else if(abs){
            // 绝对匹配
            if(con.length < nr.length) return false
            if(con.substring(0,nr.length) == nr){
                return p(con.substring(nr.length),rule.substring(nr.length),true)
            }
            return false
        }
        else{
            // 相对匹配
            var index = con.indexOf(nr)
            // Tries each occurrence of the literal, leftmost first, and backtracks when the rest
            // of the rule fails after it. E.g. con "ab.xb/c", rule "*b^c": after the first "b",
            // "." is consumed but "xb/c" fails against "c", so the "b" at index 4 is tried, "/" is
            // consumed and "c" matches.
            while (index != -1){
                val ncon = con.substring(index + nr.length)
                val nrule = rule.substring(nr.length)
                if(p(ncon,nrule,true)){
                    return true
                }
                index = con.indexOf(nr,index + nr.length)
            }
            false
        }
    }

    fun pSeparator(con:String,rule:String,abs:Boolean):Boolean{
        if(con.length < 1) return false
        if(abs){
            return pSeparatorAt(con,rule,con[0])
        }else{
            // Unanchored case: each position in turn is tried as the separator, with the rest of
            // the rule matched directly after it.
            for (index in con.toCharArray().indices) {
                if (pSeparatorAt(
                        String(con.toCharArray(), index, con.toCharArray().size - index),
                        rule,
                        con.toCharArray()[index]
                    )
                ) {
                    return true
                }
            }
            return false
        }
    }

    fun pSeparatorAt(con:String,rule:String,word:Char):Boolean{
        "/:=+-&?.".toCharArray().forEach {
            if(it == word){
                // A '/' followed by another '/' is consumed as one "//" separator, and in that
                // case only the two-character form is tried.
                if(it == "/:=+-&?.".toCharArray()[0] && con.length > 1){
                    if(con.substring(1,2) == "/"){
                        return p(con.substring(2),rule,true)
                    }
                }
                return p(con.substring(1),rule,true)
            }
        }
        return false
    }

    fun nextRule(rule:String):String?{
        val otype = "*^"
        val type = otype.toCharArray()
        var re = ""
        rule.toCharArray().forEach { ch ->
            type.forEach{ t ->
                if(ch == t){
                    // Returns the literal run before the first wildcard, or the wildcard itself
                    // when the rule starts with one. E.g. "ab*c" gives "ab" and "*c" gives "*".
                    return if(re.isNotEmpty()) re else t.toString()
                }
            }
            re += ch.toString()
        }
        return if(re.isEmpty()) null else re
    }


}
