/*
 * AdManager keeps the loaded ad-rule files and a shared list of disabled rules, and answers
 * whether a request URL should be blocked or which element rules apply to a page. All of this
 * state is guarded by one reentrant read-write lock. inin fills ruleFileList with one AdFile per
 * source. The import, stop and delete methods keep the database rows, the rule files on disk and
 * that list in step. pUrl and pElemList read under the read lock and look up candidate rules by
 * key type with getUrl. pR then checks each candidate's group flags, host conditions and pattern.
 */
package cn.wellalix.utils.ad

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.MiniRegex
import cn.nr19.u.Fun
import cn.nr19.u.UFile
import cn.nr19.u.UText
import org.litepal.LitePal
import org.litepal.extension.find
import org.litepal.extension.findAll
import org.litepal.extension.findFirst
import java.io.Serializable
import java.util.concurrent.locks.ReentrantReadWriteLock

object AdManager {

    /**
     * pUrl and pElemList check isWriteLocked and return null at once rather than wait, so no match
     * is reported while any writer, such as a file being added, holds this lock.
     */
    internal val readWriteLock = ReentrantReadWriteLock()
    private val readLock = readWriteLock.readLock()
    internal val writeLock = readWriteLock.writeLock()

    /**
     * Holds one AdFile per rule source: ID 0 holds the custom rules, and any other ID is an
     * AdSubscribeSql row id. Reads and writes go through readWriteLock.
     */
    val ruleFileList = mutableListOf<AdFile>()
    /*
    禁用的规则
     */
    var disableList = mutableListOf<AdReg>()

    /**
     * The lock is held only while the reference is fetched, and the caller gets the same list
     * object that putDisableRule and delDisableRule change.
     */
    fun readDisableList():MutableList<AdReg>{
        try {
            writeLock.lock()
            return disableList
        }finally {
            writeLock.unlock()
        }
    }

    /**
     * hasDisableRule takes writeLock again, which works because the lock is reentrant. A duplicate
     * rule is not added, but the finally block still rewrites the file after the lock is released.
     */
    fun putDisableRule(ad: AdReg){
        try {
            writeLock.lock()
            if(hasDisableRule(ad)){
                return
            }
            AdUtils.esPut(disableList, ad)
        }finally {
            writeLock.unlock()
            saveDisableRule()
        }
    }

    /**
     * The whole list is saved again after the lock is released, whether or not anything was
     * removed.
     */
    fun delDisableRule(ad: AdReg){
        try {
            writeLock.lock()
            AdUtils.esDelete(disableList, ad)
        }finally {
            writeLock.unlock()
            saveDisableRule()
        }
    }

    fun hasDisableRule(ad: AdReg):Boolean{
        try {
            writeLock.lock()
            return AdUtils.esAdReg(disableList, ad) != null
        }finally {
            writeLock.unlock()
        }
    }

    /**
     * Writes the entire disabled list as one serialized object. mutableListOf creates an
     * ArrayList, which is Serializable.
     */
    private fun saveDisableRule(){
        val p = AppInfo.adRulePath+"disableRule.txt"
        UFile.saveSerializableObj(p , disableList as Serializable)
    }

    /**
     * Only the clear runs directly here. Each AdFile is then created inside its own App.thread2
     * block while the write lock is held, so matching calls return null while a file is being
     * built.
     */
    fun inin(){
        ruleFileList.clear()
        /*
        自定义广告规则
         */
        App.thread2 {
            try {
                readWriteLock.writeLock().lock()
                ruleFileList.add(AdFile(0))
            }finally {
                readWriteLock.writeLock().unlock()
            }
        }
        /*
        禁用规则
         */
        App.thread2 {
            try {
                writeLock.lock()
                val p = AppInfo.adRulePath+"disableRule.txt"
                if (UFile.has(p)){
                    // Replaces the list reference with the stored one. Without the file,
                    // disableList keeps its current contents.
                    disableList = UFile.readSerializableObj(p) as MutableList<AdReg>
                }
            }finally {
                writeLock.unlock()
            }
        }
        /*
        从订阅列表导入规则
         */
        LitePal.findAll<AdSubscribeSql>().forEach {
            App.thread2 {
                try {
                    readWriteLock.writeLock().lock()
                    ruleFileList.add(AdFile(it.id))
                }finally {
                    readWriteLock.writeLock().unlock()
                }
            }
        }
    }

    /**
     * 查找规则文件
     */
    fun getAdFile(id:Int):AdFile?{
        // The return inside the inline forEach leaves getAdFile itself, and finally still releases
        // the read lock.
        try {
            readLock.lock()
            ruleFileList.forEach {
                if (it.ID == id)return it
            }
        }finally {
            readLock.unlock()
        }
        return null
    }

    /**
     * Concatenates r, wr, e and we in that order into a new list. An unknown id gives an empty
     * list.
     */
    fun getRulstList(id:Int):MutableList<AdReg>{
        val list = mutableListOf<AdReg>()
        getAdFile(id)?.let {
            list.addAll(it.r)
            list.addAll(it.wr)
            list.addAll(it.e)
            list.addAll(it.we)
        }
        return list
    }

    /**
     * Adds to the custom-rule file (ID 0) and returns false in every case.
     */
    fun putCustom(rule:String):Boolean{
            getAdFile(0)?.put(rule)
        return false
    }

    /**
     * The name is rejected only when the file is already on disk and a row with that name exists.
     * sign is the MD5 of the name, and deleteFile later uses it as a folder name. id is set to 0
     * before save so that LitePal assigns the id that the AdFile is keyed by. If the row cannot be
     * saved, the written file is removed again.
     */
    fun importFile(fileName:String , updateUrl:String , ruleCode:String):Boolean{
        val path = AppInfo.adRulePath+fileName
        if (UFile.has(path)) if(LitePal.where("name=?",fileName).findFirst<AdSubscribeSql>() != null){
            DiaUtils.text(App.getString(R.string.tips_fileRepeat) + "\n\n$fileName")
            return false
        }
        UFile.writeStringFile(path,ruleCode).let {
            if (!it)return false
        }
        val sql = AdSubscribeSql().apply {
            name = fileName
            sign = Fun.getMD5(name)
            id = 0
            subscribeTime = System.currentTimeMillis()
            subscribeUrl = updateUrl
            stop = false
        }
        if(!sql.save()){
            UFile.del(path)
            return false
        }
        App.echo("  Loading..")
        val file = AdFile(sql.id)
        try {
            writeLock.lock()
            ruleFileList.add(file)
        }finally {
            writeLock.unlock()
        }
        return true
    }

    /**
     * Uses the file name from the path, or a timestamped name when none can be taken. The update
     * URL is left empty.
     */
    fun importFile(path:String): Boolean {
        if (!UFile.has(path))return false
        val fName = UText.getFileName(path)?: "rule - ${ UText.stringForTime(System.currentTimeMillis())}.txt"
        return importFile(fName,"",UFile.getFile2String(path))
    }

    /**
     * @param id AdSubscribeSql ID
     */
    fun deleteFile(id:Int){
        // Removes the sign-named directory, the rule file, the row and the first loaded AdFile
        // with this ID. If no row is found, nothing happens.
        LitePal.find<AdSubscribeSql>(id.toLong()).also {
            it?.let {
                UFile.del(AppInfo.adRulePath+it.sign+"/")
                UFile.del(AppInfo.adRulePath+it.name)
                it.delete()
                try {
                    writeLock.lock()
                    for (index in ruleFileList.indices){
                        if (ruleFileList[index].ID == id){
                            ruleFileList.removeAt(index)
                            break
                        }
                    }
                }finally {
                    writeLock.unlock()
                }
            }
        }
    }

    /**
     * @param id AdSubscribeSql ID
     */
    fun stopFile(id: Int, stop:Boolean){
        // The flag is saved to the row and also set on the loaded AdFile, so pUrl and pElemList
        // skip the file without a reload.
        LitePal.find<AdSubscribeSql>(id.toLong()).also {
            it?.let {
                it.stop = stop
                it.save()
                try {
                    writeLock.lock()
                    for (index in ruleFileList.indices){
                        if (ruleFileList[index].ID == id){
                            ruleFileList[index].stop = stop
                            break
                        }
                    }
                }finally {
                    writeLock.unlock()
                }
            }
        }
    }

    fun delRule(reg:AdReg){
        // reg.f is taken as the ID of the rule file that owns the rule.
        getAdFile(reg.f)?.del(reg)
    }

    /**
     * Sums AdFile.size() over all loaded files under the read lock, logging each file ID.
     */
    fun size():Int{
        try {
            var size = 0
            readLock.lock()
            App.log("reuleFileList",ruleFileList.size)
            ruleFileList.forEach {
                size += it.size()
                App.log("adFile",it.ID)
            }
            App.log("size")
            return size
        }finally {
            readLock.unlock()
        }
    }

    /**
     * 请注意：
     * 调用时请放到线程执行，避免阻塞
     */
    fun pUrl(url:String , webSite:String):AdReg?{
        if (readWriteLock.isWriteLocked)return null
        try {
            readLock.lock()
            ruleFileList.forEach {
                if (it.stop)return@forEach
                val urlReg = AdUtils.parserUrlRule(url)
                val websiteDomain = AdUtils.getDomainName(webSite)
                val websiteHost = UText.Center(webSite , "://" , "/") ?: UText.Right(webSite,"://")
                // This return null ends the whole call, not just this file's turn.
                if (websiteHost == null || urlReg.dns.size == 0 || webSite == "")return null
                //禁止规则过滤
                if (pUrl(urlReg ,websiteHost ,websiteDomain, disableList) != null) return null
                //免拦截规则过滤
                if (pUrl(urlReg ,websiteHost ,websiteDomain, it.wr) != null) return null
                //拦截判断
                pUrl(urlReg ,websiteHost ,websiteDomain, it.r).also {
                    if (it != null)return it
                }
            }
            return null
        }finally {
            readLock.unlock()
        }
    }

    /**
     * element list
     *
     *
     * 请注意：
     * 调用时请放到线程执行，避免阻塞
     */
    fun pElemList(website:String):MutableList<AdReg>?{
        // Collects element rules from list e of every running file, using the page address both as
        // the URL and as the site. A match in any file's wr discards everything collected so far
        // and returns null.
        if (readWriteLock.isWriteLocked)return null
        try {
            readLock.lock()
            val elist = mutableListOf<AdReg>()
            ruleFileList.forEach {
                if (it.stop)return@forEach
                val urlReg = AdUtils.parserUrlRule(website)
                val websiteDomain = AdUtils.getDomainName(website)
                val websiteHost = UText.Center(website , "://" , "/") ?: UText.Right(website,"://")
                if (websiteHost == null || urlReg.dns.size == 0 || website == "")return null
                //免拦截规则过滤
                if (pUrl(urlReg ,websiteHost ,websiteDomain, it.wr) != null) return null
                elist.addAll(pUrlList(urlReg ,websiteHost ,websiteDomain, it.e))
            }
            return elist
        }finally {
            readLock.unlock()
        }
    }



    /**
     * @see pUrl
     */
    private fun pUrl(urlReg: UrlReg , websiteHost:String, websiteDomain: String, ruleList: MutableList<AdReg>):AdReg?{
        // Candidates are tried in a fixed order: each domain key of the URL, the domain-start key,
        // the start key, the end key, each slash segment, the page-domain key, and then untyped
        // and regex rules. The first rule that passes pR wins. Every lookup is a binary search, so
        // ruleList must be sorted by k in ascending order.
        for (keyDn in urlReg.dns){
            val list = getUrl(ruleList, AdUtils.pDomainKey(keyDn, false))
            for (ruleReg in list) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        // Joins the first domain of the URL with the part of the URL that UText.Right returns
        // after it.
        val keyDnStart = urlReg.dns[0] + UText.Right(urlReg.url,urlReg.dns[0])
        getUrl(ruleList, AdUtils.pDnStartKey(keyDnStart)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        getUrl(ruleList, AdUtils.pStartKey(urlReg.url)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        getUrl(ruleList, AdUtils.pEndKey(urlReg.url)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        for (sm in urlReg.sss) getUrl(ruleList, AdUtils.pSlash(sm)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        getUrl(ruleList, AdUtils.pDomainKey(websiteDomain,true)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))return ruleReg
        }
        //无类型规则过滤 (and the /regex/ rules, kept under 103)
        for (ruleReg in getUrl(ruleList, AdKeyType.TYPE_WX) + getUrl(ruleList, AdKeyType.TYPE_REGEX))
            if (pR(ruleReg , urlReg, websiteHost, websiteDomain))
                return ruleReg
        return null
    }

    /**
     * Uses the same lookup order as pUrl but keeps every rule that passes instead of stopping at
     * the first. TYPE_REGEX rules are not looked up here.
     */
    private fun pUrlList(urlReg: UrlReg , websiteHost:String, websiteDomain: String, ruleList: MutableList<AdReg>):MutableList<AdReg>{
        val elist = mutableListOf<AdReg>()
        for (keyDn in urlReg.dns){
            val list = getUrl(ruleList, AdUtils.pDomainKey(keyDn, false))
            for (ruleReg in list) if (pR(ruleReg , urlReg, websiteHost, websiteDomain)) elist.add(ruleReg)
        }
        val keyDnStart = urlReg.dns[0] + UText.Right(urlReg.url,urlReg.dns[0])
        getUrl(ruleList, AdUtils.pDnStartKey(keyDnStart)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        getUrl(ruleList, AdUtils.pStartKey(urlReg.url)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        getUrl(ruleList, AdUtils.pEndKey(urlReg.url)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        for (sm in urlReg.sss) getUrl(ruleList, AdUtils.pSlash(sm)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        getUrl(ruleList, AdUtils.pDomainKey(websiteDomain,true)).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        //无类型规则过滤
        getUrl(ruleList, AdKeyType.TYPE_WX).let {
            for (ruleReg in it) if (pR(ruleReg , urlReg, websiteHost, websiteDomain))elist.add(ruleReg)
        }
        return elist
    }

    /**
     * Each character of g is a condition, and unknown characters are ignored. "F" rejects the rule
     * when the URL's first domain equals the page domain, and "G" rejects it when they differ.
     * "9", "1", "3", "5" and "D" require ftype to be that value. "A", "2", "4", "6" and "E" reject
     * ftype "9", "1", "3", "5" and "D" in turn. For example, g "G1" passes only for a same-domain
     * request whose ftype is "1".
     */
    @Suppress("SameParameterValue")
    private fun pR(ad: AdReg ,urlReg: UrlReg, websiteHost:String,  websiteDomain: String):Boolean{
        val r = ad.r
        if (ad.g != ""){
            //每个分组字符都是一个条件，全部满足才继续
            for (index in ad.g.indices){
                when(ad.g.substring(index,index+1)){
                    "F" -> if (urlReg.dns[0] == websiteDomain)return false
                    "A" -> if (urlReg.ftype == "9")return false
                    "2" -> if (urlReg.ftype == "1")return false
                    "4" -> if (urlReg.ftype == "3")return false
                    "6" -> if (urlReg.ftype == "5")return false
                    "E" -> if (urlReg.ftype == "D")return false
                    "G" -> if (urlReg.dns[0] != websiteDomain)return false
                    "9" -> if (urlReg.ftype != "9")return false
                    "1" -> if (urlReg.ftype != "1")return false
                    "3" -> if (urlReg.ftype != "3")return false
                    "5" -> if (urlReg.ftype != "5")return false
                    "D" -> if (urlReg.ftype != "D")return false
                }
            }
        }
        if (ad.gn != ""){
            var eg = false
            var plain = false
            // The appended "|" means a single item is still produced when gn has no separator.
            // Empty items are skipped. Every item is read: a "~" item found in the host rejects
            // the rule, and when there are plain items, one of them must be found in the host.
            for (item in (ad.gn+"|").split("|")){
                if (item.isEmpty())continue
                if (item.startsWith("~")){
                    if (websiteHost.contains(item.substring(1))) return false
                }else{
                    plain = true
                    if (websiteHost.contains(item)) eg = true
                }
            }

            // For example, gn "a.com|~b.a.com" with the host "x.b.a.com" fails at the "~" item,
            // while the host "a.com" matches the plain item and goes on.
            if (plain && !eg)return false
        }
        // Regex rules use UText.equals, and untyped rules use MiniRegex.p. Any other k goes to
        // MiniRegex.parser, with the flag set when the first digit of k is 4: a k of 412 passes
        // true, and 203 passes false.
        return when (ad.k) {
            AdKeyType.TYPE_REGEX -> {
                UText.equals(urlReg.url , r)
            }
            AdKeyType.TYPE_WX -> {
                MiniRegex.p(urlReg.url, r, false)
            }
            else -> {
                val digit = UText.toInt(ad.k.toString().substring(0,1))
                MiniRegex.parser(urlReg.url,r, digit == 4)
            }
        }
    }

    /**
     * Returns every entry whose k equals target. Because of || the size check runs first, so an
     * empty list never reaches list[high]. A target of 0, or one above the last k, also returns
     * empty.
     */
    private fun getUrl(list:MutableList<AdReg>,target:Int): MutableList<AdReg> {
        val result = mutableListOf<AdReg>()
        var low = 0
        var high = list.size-1
        if(list.size == 0 || target == 0 || target > list[high].k){
            return result
        }
        while (low <= high) {
            val middle = (low + high) / 2
            // From a hit, the search walks left and then right while k still matches, adding the
            // middle entry last. With k values [1,3,3,3,5] and target 3, middle is 2, and the
            // result holds indexes 1, 3 and 2 in that order.
            if (target == list.get(middle).k) {
                var tm = middle
                while (--tm >= 0){
                    if(list[tm].k == target){
                        result.add(list[tm])
                    }else{
                        break
                    }
                }
                tm = middle
                while (++tm < list.size){
                    if(list[tm].k == target){
                        result.add(list[tm])
                    }else{
                        break
                    }
                }
                result.add(list[middle])
                return result
            }
            else if (list[middle].k < target)
                low = middle + 1
            else if (list[middle].k > target)
                high = middle - 1
        }
        return result
    }
}
