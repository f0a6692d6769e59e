/*
 * String helpers covering regex extraction, cutting text between markers, loose conversions,
 * colour parsing, time formatting and text insertion into an EditText. The largest part is a
 * template matcher, eq with an EqReturn. It rewrites a pattern's "#KEY#" or "#KEY_pattern#" marker
 * into a capture group, runs it through eqs2 and reports the captured text to the callback. isZy,
 * zy and getNextWordPosition treat a character as escaped when an odd number of backslashes
 * precede it. The object holds no state, so members can be called in any order.
 */
package cn.nr19.u

import android.graphics.Color
import android.widget.EditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

object UText{
    /**
     * Returns the whole first match, or null when nothing matches or the pattern fails to compile;
     * "" is returned when J.empty2 flags either argument.
     */
    @JvmStatic
    fun eq(text:String?,reg:String?):String?{
        if(J.empty2(text)||J.empty2(reg)) return ""
        try {
            val matcher = Pattern.compile(reg).matcher(text)
            if (matcher.find()) {
                return matcher.group()
            }
        }catch (t:Exception){
            t.printStackTrace()
        }
        return null
    }
    /**
     * Returns group 1 of the first match; a pattern with no groups keeps calling find until the
     * input is used up and then returns null.
     */
    fun eq2(text:String?,reg:String?):String?{
        try {
            val matcher = Pattern.compile(reg).matcher(text)
            while (matcher.find()) {
                if (matcher.groupCount() > 0) {
                    return matcher.group(1)
                }
            }
        }catch (t:Exception){
            t.printStackTrace()
            return null
        }
        return null
    }
    /**
     * Uses find, so a match anywhere in the text counts, and an invalid pattern gives false rather
     * than throwing.
     */
    fun equals(text:String?,reg:String?):Boolean{
        if(J.empty(text)||J.empty(reg)) return false
        try {
            val texts = Pattern.compile(reg).matcher(text)
            return texts.find()
        }catch (t:Exception){
            return false
        }
    }
    /**
     * Two nulls count as equal; a null and a non-null value do not.
     */
    fun eq3(t1:String?,t2:String?):Boolean{
        return if(t1==null){
            t2==null
        }else{
            t1==t2
        }
    }
    /**
     * Each row is the whole match followed by groups 1..n, so every row of one pattern has
     * groupCount()+1 entries.
     */
    fun eqs(text:String,reg:String):List<List<String>>{
        val list = ArrayList<List<String>>()
        if(J.empty(text)||J.empty(reg)) return list
        val matcher = Pattern.compile(reg).matcher(text)
        while (matcher.find()){
            val row = ArrayList<String>()
            val s = matcher.group()
            row.add(s)
            for(i in 0 until  matcher.groupCount()){
                // A group that took no part in the match, such as the unused side of an
                // alternative, is given as "".
                row.add(matcher.group(i+1)?:"")
            }
            list.add(row)
        }
        return list
    }
    /**
     * Keeps only the whole match of each row, and gives null rather than an empty list when
     * nothing matched.
     */
    @JvmStatic
    fun eqs1(text:String,reg:String):List<String>?{
        val list = eqs(text, reg)
        val matches = ArrayList<String>()
        for(row in list){
            matches.add(row[0])
        }
        return if(matches.size <= 0) null else matches
    }
    /**
     * Returns the first match's row, so element 0 is the whole match and element k is group k.
     */
    fun eqs2(text:String,reg:String):List<String>?{
        val list = eqs(text, reg)
        return if(list.size > 0) list[0] else null
    }
    @JvmStatic
    fun reg(text:String,reg:String):String?{
        if(J.empty(text)||J.empty(reg)) return null
        val list = eqs1(text, reg)
        if(list==null) return null
        return if(list.size>0) list[0] else null
    }
    /**
     * Example: ("abcdef",2,3) gives "cde"; a length of 10 overshoots the text, so the end falls
     * back to text.length and the result is "cdef".
     */
    @JvmStatic
    fun Center(text:String,start:Int,length:Int):String?{
        if(J.empty(text)) return null
        var end = length + start
        if(end < 0||end>text.length||end<start) end = text.length
        return text.substring(start,end)
    }
    /**
     * Returns everything after the first occurrence of start.
     */
    @JvmStatic
    fun Center(text:String,start:String):String?{
        if(J.empty(text)) return null
        var chul = text.indexOf(start)
        if(chul==-1) return null
        return text.substring(chul+start.length,text.length)
    }
    /**
     * The right marker is searched only after the end of the left marker, so ("a[b]c","[","]")
     * gives "b".
     */
    @JvmStatic
    fun Center(text:String,left:String,right:String?):String?{
        if(J.empty(text)||J.empty(left)||J.empty(right)) return null
        var chuL = text.indexOf(left)
        if(chuL==-1) return null
        chuL += left.length
        val chuR = text.indexOf(right!!, chuL)
        if(chuR==-1) return null
        return text.substring(chuL,chuR)
    }
    /**
     * A missing or empty left marker starts the cut at 0; a missing or empty right marker runs it
     * to the end. Example: ("k=v;x","k=",";",0) gives "v".
     */
    @JvmStatic
    fun Center(text :String,left:String?,right:String,start:Int):String{
        var chuL = 0
        if(left!=null&&left.isNotEmpty()) {
            val leftPosition = text.indexOf(left, start)
            if(leftPosition>-1) chuL = leftPosition + left.length
        }
        var chuR = text.indexOf(right,chuL)
        if(chuR<0||right.isEmpty()) chuR = text.length
        return text.substring(chuL,chuR)
    }
    @JvmStatic
    fun Center(text :String,start:Int,right:String?):String?{
        val chuR = text.indexOf(right!!,start)
        if(chuR>-1) return text.substring(start,chuR)
        return null
    }
    /**
     * An index below 1, meaning not found or found at position 0, gives "".
     */
    @JvmStatic
    fun Left(text:String?,t1:String?):String?{
        if(text==null||t1==null) return null
        var y = text.indexOf(t1)
        return if(y<1) "" else text.substring(0,y)
    }
    /**
     * Same as Left, but it cuts at the last occurrence of t1.
     */
    @JvmStatic
    fun Left2(text:String?,t1:String?):String?{
        if(text==null||t1==null) return null
        var y = text.lastIndexOf(t1)
        return if(y<1) "" else text.substring(0,y)
    }
    /**
     * Gives the prefix before the first t1 with t2 appended, e.g. ("a.txt",".",".bak") gives
     * "a.bak".
     */
    @JvmStatic
    fun Left(text:String,t1:String,t2:String):String?{
        val i = text.indexOf(t1)
        if(i==-1) return null
        return text.substring(0,i)+t2
    }
    /**
     * Text shorter than length gives null; otherwise the first length characters are returned.
     */
    @JvmStatic
    fun Left(text:String,length:Int):String?{
        if(text.length<length) return null
        return if(text.length>length) text.substring(0,length) else text
    }
    /**
     * If end is not found, indexOf returns -1 and substring throws, which the catch turns into
     * null; end found at index 0 also gives null.
     */
    @JvmStatic
    fun Left(text:String,start:Int,end:String):String?{
        return try{
            val y = text.indexOf(end,start)
            if(y==0) null
            else text.substring(0,y)
        }catch (t:Exception){
            null
        }
    }
    /**
     * Returns the last length characters, or null when the text is shorter.
     */
    @JvmStatic
    fun Right(text:String,length:Int):String?{
        if(text.length<length) return null
        return text.substring(text.length-length)
    }
    /**
     * Returns the text after the first t1, or null when t1 is absent; Right2 does the same for the
     * last t1.
     */
    @JvmStatic
    fun Right(text:String,t1:String):String?{
        val i = text.indexOf(t1)
        return if(i==-1) null else text.substring(i+t1.length)
    }
    @JvmStatic
    fun Right2(text:String,t1:String):String?{
        val i = text.lastIndexOf(t1)
        return if(i==-1) null else text.substring(i+t1.length)
    }
    /**
     * Takes the first run of 40 letters or digits anywhere in s as the info-hash and returns ""
     * when there is none.
     */
    fun getMagnet(s:String?):String{
        val matcher = Pattern.compile("([0-9a-zA-Z]{40})").matcher(s)
        return if(matcher.find()) "magnet:?xt=urn:btih:"+matcher.group(1) else ""
    }
    /**
     * The query is dropped first so a "/" inside it cannot be taken as the path separator, e.g.
     * "a/b.mp4?x=/y" gives "b.mp4".
     */
    fun getFileName(url:String):String?{
        try{
            var url = url
            if(url.contains("?")){
                url = url.substring(0,url.indexOf("?"))
            }
            val slashIndex = url.lastIndexOf("/")
            if(slashIndex!=-1){
                url = url.substring(slashIndex+1)
            }
            return url
        }catch (e: Exception){
            return null
        }
    }
    /**
     * All whitespace is removed before parsing, so " 1 2 " gives 12; null, blank or non-numeric
     * input gives 0.
     */
    @JvmStatic
    fun toInt(t2:Any?):Int{
        try {
            if(t2==null) return 0
            val s = t2.toString()
            if(J.empty(s)) return 0
            val te = Regex("\\s").replace(s, "")
            if(J.empty(te)) return 0
            return te.toInt()
        }catch (e:Exception){
            return 0
        }
    }
    fun to(obj:Any?):String{
        if(obj!=null) return obj.toString()
        return ""
    }
    /**
     * String.toBoolean yields true only for "true" in any letter case.
     */
    fun toBoolean(obj:Any?):Boolean{
        try {
            if(obj!=null) return obj.toString().toBoolean()
            return false
        }catch (e:Exception){}
        return false
    }

    /**
     * A leading "#" is stripped and three-digit shorthand is doubled character by character, so
     * "#f0a" becomes "#ff00aa". Text that Color.parseColor rejects gives 0.
     */
    fun getColor(t:String):Int{
        if(J.empty(t)) return Color.TRANSPARENT
        var str = t
        val jianCls = str.substring(0,1)
        if(jianCls == "#") str = str.substring(1,str.length)
        if(str.length==3){
            val sb = java.lang.StringBuilder()
            for(i in 0 until str.length){
                val s = str.substring(i,i+1)
                sb.append(s)
                sb.append(str.substring(i,i+1))
            }
            str = sb.toString()
        }
        var cor = 0
        try {
            cor = Color.parseColor("#" + str)
        }catch (e:Exception){
            e.printStackTrace()
        }
        return cor
    }

    /**
     * Returns the first "#" followed by hex digits, e.g. "c:#FFF;" gives "#FFF".
     */
    fun eqColor(text:String?):String?{
        return eq(text,"#[A-Fa-f\\d]+")
    }
    /**
     * The second alternative includes the whitespace before the digits, so "a 12" gives " 12" with
     * its leading space.
     */
    fun eqInt(text:String?):String?{
        return eq(text,"^\\d+|\\s\\d+")
    }
    fun insert(td: EditText, insertText:String){
        // The start is read before setText replaces the content, and the cursor is then placed
        // just after the inserted text.
        val start = td.selectionStart
        td.setText(insert(td.text.toString(), insertText, td.selectionStart, td.selectionEnd))
        td.setSelection(start + insertText.length)
    }
    /**
     * Replaces the range [start,end) with insertText, and an end below start is raised to start.
     * Example: ("hello","X",1,3) gives "hXlo".
     */
    @JvmStatic
    fun insert(text:String,insertText:String,start:Int,_end:Int):String{
        var end = _end
        if(end<start){
            end = start
        }
        return if(J.empty(text)){
            text + insertText
        } else if(text.length==start){
            text + insertText
        } else if(start==end&&start==0) {
            insertText+text
        } else {
            text.substring(0,start)+insertText+text.substring(end)
        }
    }

    /**
     * Formats with the default time zone and locale as a date only.
     */
    fun getTimeText(time:Long):String{
        return try{
            SimpleDateFormat("yyyy-MM-dd").format(Date(time))
        }catch (e:Exception){
            ""
        }
    }
    fun getTimeText(time:Long,type:String):String{
        return SimpleDateFormat(type).format(Date(time))
    }
    /**
     * Hours are left out when zero and not wrapped at 24; each single-digit part gets a leading
     * zero. Example: 3725000 ms becomes "1:2:5" and then "01:02:05".
     */
    fun stringForTime(ms: Long):String{
        val totalSeconds = ms / 1000
        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600
        var ss = if(hours==0L) "$minutes:$seconds" else "$hours:$minutes:$seconds"
        ss = ss.split(":")
            .run {
                var ret = ""
                forEachIndexed { index, s ->
                    ret += if(s.length==1) "0$s" else s
                    if(index<size-1) ret += ":"
                }
                ret
            }
        return ss
    }
    fun dateToStamp(s: String?): Long {
        // The text is read in the default time zone; null or unparseable text gives 0.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var date: Date? = null
        var ts: Long = 0
        try {
            date = simpleDateFormat.parse(s)
            ts = date.time
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ts
    }
    /**
     * Receives eq's result. Status 2 means equal text, -2 means a bare "#KEY#", 1 means a full
     * regex match, and 0 means extraction, where the keyword may be null.
     */
    interface EqReturn{
        fun end(keyword:String?,status:Int)
    }

    /**
     * Scans leftward from cutPosition-1 for the nearest character that is neither a newline nor a
     * space, and returns "" when there is none.
     */
    fun LeftGoEmpty(code:String,cutPosition:Int):String{
        var cutP = cutPosition
        while (cutP>0){
            val s = code.substring(cutP-1,cutP)
            if(s!="\n"&&s!=" "){
                return s
            }
            cutP --
        }
        return ""
    }

    /**
     * The scan starts at cutPostion+1, so the character at cutPostion itself is never returned.
     */
    fun RightGoEmpty(code:String,cutPostion:Int):String{
        var i = cutPostion + 1
        while (i<code.length){
            val s = code.substring(i,i+1)
            if(s!="\n"&&s!=" "){
                return s
            }
            i ++
        }
        return ""
    }
    /**
     * The cheap checks run first: exact equality, a bare "#KEY#" and a full regex match each
     * report and stop. Only otherwise is the template rewritten. Example: reg "ep#KEY#.mp4" with
     * keyword "ep12.mp4" becomes "^ep(.*?).mp4$", and the callback gets "12" with status 0.
     */
    fun eq(keyword:String,reg:String,event:EqReturn){
        if(J.empty2(keyword)||J.empty2(reg)) return
        val status:Int
        if(reg==keyword){
            status = 2
        } else if(reg=="#KEY#"){
            event.end(keyword,-2)
            return
        } else if(keyword.matches(Regex(reg))){
            event.end(keyword,1)
            return
        } else{
            var p = reg
            val pFirst = p.substring(0,1)
            // The pattern is anchored at both ends, and the trailing "$" also guarantees a
            // character after "#KEY" for the lookahead.
            if(pFirst!="^"){
                p = "^$p"
            }
            val pEnd = p.substring(p.length-1)
            if(pEnd!="$"){
                p += "$"
            }
            // anfen counts the groups copied before the key, and positionAnfen stores that count
            // so the key's own group can be picked from the match row.
            var anfen = 0
            val sb = StringBuilder()
            var I = 0

            var positionAnfen = 0
            while (p.length>I){
                // 检测是否是有下一个分类，有的话，下一个分类到哪儿结束呢？
                var hasNeAnfen = false
                var nextAnfenPosition = I

                // 匹配key的下一个元素
                val keyNextElementPosition = I+1
                var keyNextElement = p.substring(I,keyNextElementPosition)
                if(keyNextElement=="("){
                    // an escaped bracket is copied as an ordinary character
                    if(isZy(p,I)){
                        sb.append(keyNextElement)
                        I = keyNextElementPosition
                        continue
                    }
                    // Skips any ")" directly preceded by a backslash. The group, from "(" up to
                    // but not including ")", is then copied as one piece, and the ")" is copied on
                    // the next pass.
                    nextAnfenPosition = p.indexOf(")",keyNextElementPosition)
                    while (nextAnfenPosition!=-1){
                        if(p.substring(nextAnfenPosition-1,nextAnfenPosition)!="\\"){
                            hasNeAnfen = true
                            break
                        }
                        nextAnfenPosition = p.indexOf(")",nextAnfenPosition + 1)

                    }
                    if(hasNeAnfen){
                        anfen++
                    }
                }
                // "#KEY" is only recognised when the current character starts it; for a group, the
                // four characters from ")" can never equal "#KEY".
                val keyEndPosition = nextAnfenPosition + 4
                var cutThen = false
                if(keyEndPosition < p.length){
                    keyNextElement = p.substring(nextAnfenPosition,keyEndPosition)
                    if(keyNextElement=="#KEY"){
                        if(isZy(p,nextAnfenPosition)){
                            sb.append(p.substring(I,keyEndPosition))
                            I = keyEndPosition
                            cutThen = true
                        } else {
                            keyNextElement = p.substring(keyEndPosition,keyEndPosition + 1)
                            if(keyNextElement=="#"){
                                // The lazy group makes the key take as little text as the rest of
                                // the pattern allows.
                                sb.append("(.*?)")
                                positionAnfen = anfen
                                anfen++
                                I = keyEndPosition + 1
                                cutThen = true
                            } else if(keyNextElement=="_"){
                                // "#KEY_pattern#": the pattern between "_" and the closing "#"
                                // becomes the key's group, and the closing "#" is skipped.
                                val startPosition = keyEndPosition + 1
                                I = p.indexOf("#",keyEndPosition + 1)
                                while(isZy(p,I)){
                                    I = p.indexOf("#",I+1)
                                }
                                sb.append("(").append(p,startPosition,I).append(")")
                                I++

                                positionAnfen = anfen
                                anfen++
                                cutThen = true
                            } else {
                                // "#KEY" followed by anything other than "#" or "_" is copied
                                // literally, five characters at once.
                                nextAnfenPosition = keyEndPosition
                            }
                        }
                    }
                }
                if(!cutThen){
                    if(!hasNeAnfen){
                        nextAnfenPosition ++
                    }
                    //普通的键
                    sb.append(p.substring(I,nextAnfenPosition))
                    I = nextAnfenPosition
                }
            }

            p = sb.toString()
            val regcon = eqs2(keyword,p)
            // With the template "(a|b)-#KEY#" and keyword "a-7", the row is ["a-7","a","7"] and
            // positionAnfen is 1, so index 2 yields "7".
            if(regcon == null||!(regcon.size>(positionAnfen+1))){
                event.end(null,0)
            }else{
                event.end(regcon[positionAnfen+1],0)
            }

            return
        }
        event.end(keyword,status)
        return
    }

    /**
     * Counts consecutive backslashes just before position, where an odd count means escaped. One
     * backslash before "(" gives true, and two give false.
     */
    fun isZy(code:String,position:Int):Boolean{
        var pos = position
        var n = 0
        pos --
        if(pos<0) return false
        var s = code.substring(pos,pos+1)
        while (s=="\\"){
            n++
            pos --
            if(pos<0) {
                break
            }
            s = code.substring(pos,pos+1)
        }
        return n % 2 == 1
    }
    // 转义
    // 不可使用正则，因为正则本身就明天需要转义，因此无法转义自身
    fun zy(code:String?,zystr:String?):String{
        if(code==null||zystr==null) return ""
        val sb = StringBuilder()
        for(i in 0 until  code.length ){
            val s = code[i].toString()
            if(s==zystr){
                if(!isZy(code,i)){
                    sb.append("\\")
                }
                sb.append(s)
            }else {
                sb.append(s)
            }
        }
        return sb.toString()
    }
    // 查找下一个位置
    // 比如在"aaa\\(bb(b"中。如果查找"("，存在两个括号，但是匹配到的位置是第二个。
    fun getNextWordPosition(code:String,key:String?,fromIndex:Int):Int{
        // Escaped occurrences are skipped by retrying indexOf one character further on, and -1
        // means no unescaped occurrence follows fromIndex.
        var p = code.indexOf(key!!,fromIndex)
        while (p!=-1){
            if(!isZy(code,p)){
                return p
            }
            p = code.indexOf(key,p+1)
        }
        return -1
    }
    // 统计关键词出现的次数
    fun count(text:String,searchT:String):Int{
        // An empty search string occurs nowhere.
        if(searchT.isEmpty()) return 0
        var d = 0
        var call = text.indexOf(searchT)
        while (call!=-1){
            // The search resumes after the whole match, so occurrences do not overlap:
            // count("aaaa","aa") is 2.
            call = text.indexOf(searchT,call+searchT.length)
            d++
        }
        return d
    }
}
