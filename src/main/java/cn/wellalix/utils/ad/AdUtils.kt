/*
 * Turns text ad-block filter rules into AdReg records that carry a numeric key k, turns request
 * URLs into UrlReg records, and keeps lists of AdReg sorted by k. parserRule splits off
 * element-hiding selectors, the @@ exception prefix and $ options (through parserSuperRule). It
 * then picks a key builder by the rule's anchor: pDnStartKey, pStartKey, pEndKey, pDomainKey or
 * pSlash, each of which packs a type prefix and codes for a few chosen characters into one number
 * through AdKeyType. reg2String turns a parsed record back into rule text, and esPut, esDelete and
 * esAdReg rely on the list being in ascending k order, which esPut keeps on insert.
 */
package cn.wellalix.utils.ad

import cn.nr19.u.Fun
import cn.nr19.u.UText
import cn.nr19.u.UUrl

object AdUtils {

    /**
     * 分析规则，解析为AdReg
     */
    fun parserRule(rule: String,listener:( ad: AdReg)->Unit) {
        /**
         * 说明、注释规则
         */
        if(rule.length < 3 || rule.startsWith("!") || rule.startsWith("！")){
            // Rules under three characters, and comment lines starting with an ASCII or full-width
            // exclamation mark, emit nothing, and the listener is not called.
            return
        }
        // reg.r starts as the whole rule and is cut down step by step below. The listener may be
        // called once, several times with clones of reg, or not at all when a step returns early.
        val reg = AdReg()
        /**
         * 规则主体
         */
        reg.r = rule
        /**
         * 隐藏元素处理
         */
        if(rule.contains("#@#")){
            // For element rules, the selector after the marker goes to e and the domain part
            // before it stays in r for keying below. If UText cannot split the rule, it is
            // dropped.
            reg.w = AdKeyType.TYPE_WE
            reg.e = UText.Right(rule,"#@#") ?: return
            reg.r = UText.Left(rule,"#@#") ?: return
        }else if( rule.contains("##") ){ //用来隐藏网页元素价
            reg.w = AdKeyType.TYPE_E
            reg.e = UText.Right(rule,"##") ?: return
            reg.r = UText.Left(rule,"##") ?: return
        }else if( rule.contains("#?#") ){ //用来隐藏网页元素价
            // Rules with the #?# marker are dropped entirely.
            return
        }

        //例外处理
        if(reg.r.startsWith("@@")){
            // The exception prefix is checked after the element split, so on a rule that has both
            // it replaces the element type in w with TYPE_WR.
            reg.w = AdKeyType.TYPE_WR
            reg.r = reg.r.substring(2)
        }
        /**
         * 超级规则处理
         */
        if(reg.r.indexOf("$") != -1){
            val full = reg.r
            reg.r = UText.Left(full, "$") ?: return
            val r = UText.Right(full, "$") ?: return
            parserSuperRule(reg, r)
        }
        //---------------判断规则类型--------------
        when {
            // Branch order matters here: the || test must come before the | test, since every ||
            // rule also starts with |. An empty r keeps k at 0 for the fallback below.
            reg.r == "" -> {
                //规则过滤完了，什么都没有
                reg.k = 0
            }
            (reg.r.contains(",")) &&
                    (!reg.r.contains("/")) &&
                    (!reg.r.contains("*")) &&
                    (!reg.r.contains(";")) &&
                    (!reg.r.contains("&")) &&
                    (!reg.r.contains("(")) &&
                    (!reg.r.contains("^")) -> {
                // A comma list with none of / * ; & ( ^ is taken as a plain domain list, such as
                // the part before ## in a.com,b.com##.ad. Each name gets its own clone keyed as a
                // G-domain, and reg itself is not emitted.
                val ss = reg.r.split(",")
                ss.forEach {
                    // Empty pieces, as from a trailing or doubled comma, are skipped.
                    if(it == ""){
                        return@forEach
                    }
                    val r = clone(reg)
                    r.k = pDomainKey(it,true)
                    listener.invoke(r)
                }
                return
            }
            reg.r.startsWith("||") -> {
                // pDnStartKey works on the domain taken from the rest, not on the raw text. A
                // result of 0 leaves the rule for the fallback key below.
                reg.r = reg.r.substring(2)
                val domainName = getDomainName(reg.r)
                reg.k = pDnStartKey(domainName)
            }
            reg.r.startsWith("|") -> {
                reg.r = reg.r.substring(1)
                // A 0 from pStartKey (short text or a wildcard near the start) also falls through
                // to the fallback.
                reg.k = pStartKey(reg.r)
            }
            // Text starting with http is keyed as a start match without having a | stripped.
            reg.r.startsWith("http") -> {
                reg.k = pStartKey(reg.r)
            }
            reg.r.endsWith("|") -> {
                reg.r = reg.r.substring(0,reg.r.length - 1)
                reg.k = pEndKey(reg.r)
            }
            // A pattern counts as a regex only when it starts with / and contains an escaped slash
            // \/. The outer slashes are removed, and k is set to the fixed TYPE_REGEX instead of a
            // computed key.
            reg.r.startsWith("/") && reg.r.contains("\\/")-> {
                //正则
                reg.r = reg.r.substring(1).removeSuffix("/")
                reg.k = AdKeyType.TYPE_REGEX
            }
        }
        // This is the fallback for rules that no branch keyed, or whose key builder returned 0. A
        // domain found anywhere in r gives a domain key; otherwise pRxKey tries a slash key and
        // ends at TYPE_WX.
        if(reg.k == 0){
            val domainName = getDomainName(reg.r)
            if(domainName != ""){
                reg.k = pDomainKey(domainName,false)
            }else{
                //正则
                reg.k = pRxKey(reg.r)
            }
        }
        //将超级规则处理
        if(reg.gn != "" && !reg.gn.startsWith("~")){
            // A domain= option with several |-separated domains replaces the rule with one clone
            // per domain, keyed by that domain. Keys of 1000 or less (pDomainKey returns 0 on
            // failure) are skipped, so if none qualifies nothing is emitted. Excluded domains (~
            // prefix) leave the key as computed above.
            if(reg.gn.contains("|")){
                reg.gn.split("|").forEach {
                    val key = pDomainKey(getDomainName(it),true)
                    if(key > 1000){
                        val r = clone(reg)
                        r.k = key
                        listener.invoke(r)
                    }
                }
                return
            }else{
                // A single included domain overrides the pattern key only when it yields a key
                // above 1000.
                val key = pDomainKey(getDomainName(reg.gn),true)
                if(key > 1000){
                    reg.k = key
                }
            }
        }
        // TYPE_WX is the key of last resort, so the reg emitted here never has k 0.
        if(reg.k == 0){
            reg.k = AdKeyType.TYPE_WX
        }
        listener.invoke(reg)
    }

    fun pRxKey(rule:String):Int{
        // When AdKeyType.getSlash returns a non-empty string, that string is keyed by pSlash;
        // otherwise the rule gets TYPE_WX.
        val slash = AdKeyType.getSlash(rule)
        if(slash != ""){
            return pSlash(slash)
        }
        return AdKeyType.TYPE_WX
    }

    /**
     * 克隆对象
     */
    fun clone(old:AdReg):AdReg{
        // Callers emit clones so that each listener call gets its own AdReg whose k can differ.
        // The cast requires Fun.clone to return an AdReg.
        return Fun.clone(old) as AdReg
    }

    /**
     * 分析规则中的超级规则
     */
    fun parserSuperRule(ad: AdReg, grammar:String):AdReg{
        // Each known option appends one code character to g, in the order the options appear, and
        // the ~ form takes the paired code, so script,~image gives g = 14. Options not listed,
        // such as popup, add nothing.
        val kb = StringBuilder()
        grammar.split(",").forEach {
            var s = it
            var not = false
            if(s.startsWith("~")){
                s = s.substring(1)
                not = true
            }
            when(s){
                "xmlhttprequest"-> {
                    if(not)kb.append("8")
                    else kb.append("7")
                }
                "object"-> {
                    if(not)kb.append("A")
                    else kb.append("9")
                }
                "third-party"->{
                    if(not)kb.append("G")
                    else kb.append("F")
                }
                "script"->{
                    if(not)kb.append("2")
                    else kb.append("1")
                }
                "image"->{
                    if(not)kb.append("4")
                    else kb.append("3")
                }
                "media"->{
                    if(not)kb.append("E")
                    else kb.append("D")
                }
                "stylesheet"-> {
                    if(not)kb.append("6")
                    else kb.append("5")
                }
                else->{
                    if(s.startsWith("domain")){
                        // A domain option with nothing after = leaves gn unchanged. A later
                        // domain= replaces an earlier one, and a leading ~ is kept in gn.
                        val dm = UText.Right(s, "=") ?: ""
                        if(dm != ""){
                            if(not){
                                ad.gn = "~$dm"
                            }else{
                                ad.gn = dm
                            }
                        }
                    }
                }
            }
        }
        // g is replaced, not appended to, so a second call on the same AdReg keeps only the last
        // option list.
        ad.g = kb.toString()
        return ad
    }

    /**
     * 根据域名规则计算key
     */
    fun pDomainKey(domain:String,isGdomain:Boolean):Int{
        // The key is built from a type prefix (G-domain for domain= and domain-list rules, plain
        // domain otherwise) and a suffix code. Then come, from the first label m, its length code
        // and the codes of its last, first, third and fifth characters, with 0 for each position
        // the label is too short to have. For ads.com, m is ads and the characters used are s, a
        // and s, then 0.
        val sb = StringBuilder()
        if(isGdomain){
            sb.append(AdKeyType.TYPE_G_DOMAIN)
        }
        else{
            sb.append(AdKeyType.TYPE_DOMAIN)
        }
        sb.append( AdKeyType.getDomainExt( getDomainExt(domain) ) )
        // If UText.Left gives null or an empty first label, as for .com, the key is 0.
        val m = UText.Left(domain,".") ?: return 0
        if(m == "")return 0
        sb.append( AdKeyType.getLength( m ) )
        sb.append( AdKeyType.getWord( m.substring(m.length - 1) ) )
        sb.append( AdKeyType.getWord( m.substring(0,1) ) )
        if(m.length >= 3 ){
            sb.append( AdKeyType.getWord( m.substring(2,3) ) )
            if(m.length >= 5){
                sb.append( AdKeyType.getWord( m.substring(4,5) ) )
            }else{
                sb.append( "0" )
            }
        }else{
            sb.append( "00" )
        }
        return UText.toInt(sb.toString())
    }

    /**
     * 根据域名开头规则计算key
     */
    fun pDnStartKey(rule:String):Int{
        val sb = StringBuilder()
        // The captured alphanumeric run must be followed by $, |, . or ^, so for example.com it is
        // example.
        val group = UText.eq2(rule, "([0-9a-zA-Z]{1,})[\$|.|^]") ?: return 0
        if(group.contains("*")){
            //泛域名原始key
            return 0
        }
        sb.append(AdKeyType.TYPE_DOMAIN_START)
        sb.append( AdKeyType.getLength( group ) )
        sb.append( AdKeyType.getWord( group.substring(group.length - 1) ) )
        // A one-character label cannot supply the other four characters, so those positions are
        // filled with 0000.
        if(group.length == 1){
            return UText.toInt(sb.append("0000").toString())
        }
        sb.append( AdKeyType.getWord( group.substring( group.length - 2 , group.length - 1) ) )
        sb.append( AdKeyType.getWord( group.substring(0,1) ) )
        sb.append( AdKeyType.getWord( group.substring(1,2) ) )
        // For example (length 7), the codes come from e, l, e, x and the middle m at index 3.
        sb.append( AdKeyType.getWord( group.substring( group.length/2,group.length/2 + 1) ) )
        return UText.toInt(sb.toString())
    }

    /**
     * 根据文字开头规则计算key
     */
    fun pStartKey(rule:String):Int{
        val sb = StringBuilder()
        // At least 13 characters are needed because index 12 is read. A * anywhere in that head
        // returns 0, which sends the rule to the fallback key.
        if(rule.length < 13 || rule.substring(0,13).contains("*")){
            return 0
        }
        sb.append(AdKeyType.TYPE_START)
        sb.append( AdKeyType.getWord(rule.substring(12,13)) )
        sb.append( AdKeyType.getWord(rule.substring(4,5)) )
        sb.append( AdKeyType.getWord(rule.substring(8,9)) )
        sb.append( AdKeyType.getWord(rule.substring(9,10)) )
        sb.append( AdKeyType.getWord(rule.substring(10,11)) )
        sb.append( AdKeyType.getWord(rule.substring(11,12)) )
        return UText.toInt(sb.toString())
    }

    /**
     * 根据文字结尾规则计算key
     */
    fun pEndKey(rule:String):Int{
        val sb = StringBuilder()

        // The last six characters, read from the end backwards, make the key. Shorter rules, or a
        // * among those six, give 0.
        if(rule.length < 6 || rule.substring(rule.length - 6).contains("*")){
            return 0
        }
        sb.append(AdKeyType.TYPE_END)
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 1)) )
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 2,rule.length - 1)) )
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 3,rule.length - 2)) )
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 4,rule.length - 3)) )
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 5,rule.length - 4)) )
        sb.append( AdKeyType.getWord(rule.substring(rule.length - 6,rule.length - 5)) )
        return UText.toInt(sb.toString())
    }

    /**
     * 根据正则的/计算key
     */
    fun pSlash(rule:String):Int{
        // The key uses the length code and the characters at the middle, second, second-to-last,
        // just-before-middle and just-after-middle positions. The string needs at least three
        // characters or index + 2 passes the end. For abcdef the middle index is 3 and the
        // characters are d, b, e, c and e.
        val sb = StringBuilder()
        sb.append(AdKeyType.TYPE_SLASH_START)
        sb.append( AdKeyType.getLength(rule) )
        val index = rule.length / 2
        sb.append(AdKeyType.getWord( rule.substring(index,index + 1) ) )
        sb.append(AdKeyType.getWord( rule.substring(1,2) ) )
        sb.append(AdKeyType.getWord( rule.substring(rule.length - 2,rule.length - 1) ) )
        sb.append(AdKeyType.getWord( rule.substring(index - 1,index) ) )
        sb.append(AdKeyType.getWord( rule.substring(index + 1 , index + 2 ) ) )
        return UText.toInt(sb.toString())
    }

    /**
     * 从字符串中获取域名
     */
    fun getDomainName(rule:String):String{
        var lis : List<String>? = null
        // A three-part name with a two- or three-letter middle, such as example.co.uk, is tried
        // first; otherwise a two-part name is taken. The name must start the text or follow . / or
        // ~, and must end the text or come before : / or ^, so ads.example.com^ gives example.com.
        val r2 = "(^|\\.|/|~)([a-zA-Z-0-9]+\\.[a-z]{2,3}\\.[a-z]+)(\$|:|/|\\^)"
        lis = UText.eqs2(rule, r2)
        if(lis == null || lis.size == 0){
            val r = "(^|\\.|/|~)([a-zA-Z-0-9]+\\.[a-z]+)(\$|:|/|\\^)"
            lis = UText.eqs2(rule, r)
            if(lis == null){
                return ""
            }
        }
        // Group 2 is the domain. When fewer groups come back the result is the empty string, which
        // parserRule treats as no domain.
        return if(lis.size > 3){
            lis[2]
        }
        else ""
    }

    fun getDomainNameList(rule:String):MutableList<String>{
        val lis = ArrayList<String>()
        val r2 = "(^|\\.|/|~)([a-zA-Z-0-9]+\\.[a-z]{2,3}\\.[a-z]+)(\$|:|/|\\^)"
        // Unlike getDomainName, every match is collected. The two-part pattern is tried only when
        // the three-part one matched nothing anywhere.
        var ss = UText.eqs(rule, r2)
        if(ss.size == 0){
            val r = "(^|\\.|/|~)([a-zA-Z-0-9]+\\.[a-z]+)(\$|:|/|\\^)"
           ss = UText.eqs(rule, r)
        }
        ss.forEach {
            if(it.size > 3){
                lis.add(it[2])
            }
        }
        return lis
    }

    /**
     * 从字符串中获取域名后缀
     */
    fun getDomainExt(rule:String):String{
        var lis : List<String>? = null
        // These are the same two patterns as in getDomainName, but group 2 here is only the
        // suffix: co.uk for example.co.uk and com for example.com.
        val rar = "(^|\\.|/|~)[a-zA-Z-0-9]+\\.([a-z]{2,3}\\.[a-z]+)(\$|:|/|\\^)"
        lis = UText.eqs2(rule, rar)
        if(lis == null || lis.size == 0){
            val r = "(^|\\.|/|~)[a-zA-Z-0-9]+\\.([a-z]+)(\$|:|/|\\^)"
            lis = UText.eqs2(rule, r)
            if(lis == null){
                return ""
            }
            return if(lis.size > 3){
                lis[2]
            }
            else ""
        }
        return if(lis.size > 3){
            lis[2]
        }
        else ""
    }

    fun parserUrlRule(url:String):UrlReg{
        // The result holds the URL, every domain found in it, and what AdKeyType.getSlashList
        // returns for each of ? = ! / and _. sss is a fresh list filled here.
        val reg = UrlReg()
        reg.url = url
        reg.dns = getDomainNameList(url)
        reg.sss = ArrayList<String>()
        val chs = arrayOf("?","=","!","/","_")
        chs.forEach {
            reg.sss.addAll( AdKeyType.getSlashList(it,url) )
        }
        // A file extension is only read when more than one domain was found in url. It is kept as
        // the type code ($script, $image, ...) that parserSuperRule stores and pR compares.
        if(reg.dns.size > 1){
            reg.ftype =  AdKeyType.getSType(UUrl.getFileExt(url))
        }
        return reg
    }

    /**
     * 将AdReg重新拼接成字符串
     */
    fun reg2String(reg: AdReg):String{
        // Rule text is rebuilt in this order: pattern, then $ options, then the element marker and
        // selector, then anchor or regex slashes around everything built so far, then @@ in front.
        var s:String = reg.r
        // Options put domain= first, then the g codes mapped back to the names parserSuperRule
        // read them from, joined by commas. For example, r b.com^ with gn c.com, g 1 and a key
        // starting with the ||-anchor digit gives ||b.com^$domain=c.com,script.
        if(!(reg.g == "" && reg.gn == "")){
            s += "\$"

            var w = false
            if(reg.gn != ""){
                s += "domain=" + reg.gn
                w = true
            }
            reg.g.forEach {
                if(w) s += ","
                when(""+it){
                    "1" -> s += "script"
                    "7" -> s += "xmlhttprequest"
                    "8" -> s += "~xmlhttprequest"
                    "2" -> s += "~script"
                    "3" -> s += "image"
                    "4" -> s += "~image"
                    "5" -> s += "stylesheet"
                    "6" -> s += "~stylesheet"
                    "9" -> s += "object"
                    "A" -> s += "~object"
                    "D" -> s += "media"
                    "E" -> s += "~media"
                    "F" -> s += "third-party"
                    "G" -> s += "~third-party"
                }
                w = true
            }
        }
        if(reg.w == AdKeyType.TYPE_E){
            s += "##${reg.e}"
        }
        if(reg.w == AdKeyType.TYPE_WE){
            s += "#@#${reg.e}"
        }
        if( reg.k > 0 ){
            // The leading digit of k restores the anchor: 3 gives "||", 4 a leading "|" and 5 a
            // trailing "|"; a regex rule (k 103) gets its two slashes back.
            val k = if (reg.k == AdKeyType.TYPE_REGEX) AdKeyType.TYPE_REGEX else UText.toInt("${reg.k}".substring(0,1))
            when(k){
                AdKeyType.TYPE_DOMAIN_START -> {
                    s = "||$s"
                }
                AdKeyType.TYPE_START -> {
                    s = "|$s"
                }
                AdKeyType.TYPE_END -> {
                    s = "$s|"
                }
                AdKeyType.TYPE_REGEX -> {
                    s = "/$s/"
                }
            }
        }
        // The exception prefix is added last so that it stands before any || or | anchor.
        if(reg.w == AdKeyType.TYPE_WR){
            s = "@@$s"
        }
        return s
    }

    /**
     * Inserts ad into a list kept in ascending k order using binary search. An ad whose k ties the
     * first or last key goes to that end, and an equal k found in the middle is inserted before
     * that entry.
     */
    fun esPut(list:MutableList<AdReg>,ad:AdReg){
        var l = list.size - 1
        if(list.size == 0){
            list.add(ad)
            return
        }
        if(ad.k <= list[0].k){
            list.add(0,ad)
            return
        }
        if(ad.k >= list[l].k){
            list.add(ad)
            return
        }

        // For keys 1,3,5,7 and a new k of 4: center 1 holds 3, so b becomes 2; center 2 holds 5,
        // so l becomes 1; the loop ends and ad goes to index 2.
        var b = 0
        while (b <= l){
            val center = (l + b) / 2
            // When the range narrows to one entry, ad goes after it if its k is larger, otherwise
            // before it.
            if(b == l){
                if(ad.k > list[center].k){
                    list.add(center+1,ad)
                    return
                }
                list.add(center,ad)
                return
            }
            if(list[center].k == ad.k){
                list.add(center,ad)
                return
            }else
            if(list[center].k < ad.k){
                b = center + 1
            }else
            if(list[center].k > ad.k){
                l = center - 1
            }
        }
        // The search can also close with l just below b: b is then the place.
        list.add(b,ad)
    }

    /**
     * Removes entries that eqAdReg finds equal to target from a k-sorted list. The binary search
     * finds one position with target's k; that entry and its neighbours with the same k are
     * checked, and after each removal the method calls itself so the search restarts on the
     * shortened list. An empty list, a target k of 0 or a k above the last entry removes nothing.
     */
    fun esDelete(list:MutableList<AdReg>,target:AdReg){
        var l = list.size - 1
        if(list.size == 0 || target.k == 0 || target.k > list[l].k){
            return
        }
        var b = 0
        while (b <= l){
            var center = (l + b) / 2
            if(target.k == list[center].k){
                if( eqAdReg( list[center], target ) ){
                    list.removeAt(center)
                    esDelete(list, target)
                }
                var before = center - 1
                while (before >= 0 && list[before].k == target.k){
                    if( eqAdReg( list[before] , target )) {
                        list.removeAt(before)
                        esDelete(list, target)
                    }
                    before --
                }

                center ++
                while (center <list.size && list[center].k == target.k){
                    if( eqAdReg( list[center] , target )) {
                        list.removeAt(center)
                        esDelete(list, target)
                    }
                    center ++
                }
                return
            }else
            if(list[center].k < target.k){
                b = center + 1
            }else
            if(list[center].k > target.k){
                l = center - 1
            }
        }

    }

    /**
     * Equality for the list helpers requires key, pattern, selector, option codes and domain
     * option to match; w is not compared.
     */
    fun eqAdReg(g1:AdReg,g2:AdReg):Boolean{
        return g1.k == g2.k &&
                g1.r == g2.r &&
                g1.e == g2.e &&
                g1.g == g2.g &&
                g1.gn == g2.gn
    }

    /**
     * Uses the same search as esDelete but removes nothing. It returns the first entry eqAdReg
     * accepts, checking the found center first, then the entries before it, then those after it.
     * It returns null when none matches, the list is empty, or target.k is 0 or above the last
     * key.
     */
    fun esAdReg(list:List<AdReg>,target:AdReg):AdReg?{
        var l = list.size - 1
        if(list.size == 0 || target.k == 0 || target.k > list[l].k){
            return null
        }

        var b = 0
        while (b <= l){
            var center = (l + b) / 2
            if(target.k == list[center].k){
                if( eqAdReg( list[center], target ) ){
                    return list[center]
                }
                var before = center - 1
                while (before >= 0 && list[before].k == target.k){
                    if( eqAdReg( list[before] , target )) {
                        return list[before]
                    }
                    before --
                }

                center ++
                while (center < list.size && list[center].k == target.k){
                    if( eqAdReg( list[center] , target )) {
                        return list[center]
                    }
                    center ++
                }
                return null
            }else
                if(list[center].k < target.k){
                    b = center + 1
                }else
                    if(list[center].k > target.k){
                        l = center - 1
                    }
        }
        return null
    }

}
