/*
 * Caches text per url as a .tmp file named by the url's MD5 under a subfolder of
 * AppInfo.cachePath, with a CacheSql row matched by sign (the MD5) and sort (the subfolder name).
 * The row holds save time in milliseconds and lifetime in seconds. put writes the file then the
 * row; getCode checks lifetime before reading.
 */
package cn.wellalix.utils

import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.CacheSql
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import java.io.File
import org.litepal.LitePal

class CacheUtils {

    private val nPathSign:String;
    private val nPath:String;

    /**
     * nPathSign is both the folder name and the sort value that keeps rows of different instances
     * apart.
     */
    constructor(nPathSign:String) {
        this.nPathSign = nPathSign;
        nPath = AppInfo.cachePath + nPathSign + "/";
        UFile.newDir(nPath);
    }

    companion object {
        fun get(key:String):CacheUtils {
            var cacheUtils = CacheUtils(key);
            if(!UFile.has(AppInfo.cachePath)) {
                UFile.newDir(AppInfo.cachePath);
            }
            return cacheUtils;
        }
    }

    /**存入一条缓存，不过期*/
    fun put(url:String?,code:String?):Boolean {
        return put(url, -1,code);
    }

    /**
     * Returns the file deletion's result; any exception gives false.
     */
    fun del(url:String?):Boolean {
        try {
            var md5 = Fun.getMD5(url);
            LitePal.deleteAll(CacheSql::class.java,"sign=? and sort=?",md5,nPathSign);
            return UFile.del(File(nPath + md5 + ".tmp"))
        }catch (e:Exception){ }
        return false;
    }

    /**
     * 存入缓存
     *  @param
     *      saveTime 设置缓存过期时间 秒，-1 为一直有效
     *      code 需要缓存的代码
     * */
    fun put(url:String?,saveTime:Int,code:String?):Boolean {

        try {
            //无效
            if (J.empty(url)) return false;

            var md5 = Fun.getMD5(url);

            // The row is updated only when the write succeeds, so a failed write leaves any older
            // row as it was.
            var r = UFile.writeStringFile(File(nPath + md5 + ".tmp"), code);

            if (r) {
                // Reuses the first matching row, so repeated puts refresh time and stime.
                val get = LitePal
                    .where("sign=? and sort=?", md5, nPathSign)
                    .findFirst(CacheSql::class.java)
                    ?: CacheSql().also {
                        it.sign = md5
                        it.sort = nPathSign;
                    };

                get.time = System.currentTimeMillis();
                get.stime = saveTime;
                get.save()
            }

            return r;
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false;
    }
    /**
     * 首先查找本地是否有缓存，
     * 如果没有则发起一次 http 网络连接，
     * 返回获取到的文本，长度大于 100 时存入缓存
     * */
    fun getCode2(url:String?):String? {
        //从本地查找
        val get = getCode(url);
        // The fetched text is returned either way but cached without expiry only above 100
        // characters.
        if(get==null) {

            val code = HttpUtils.getCode(url);
            if(code!=null&&code.length>100) {
                put(url, code);
            }
            return code;

        }
        return get;
    }

    /**
     * 获取一条缓存
     * 返回
     *  null :缓存不存在或已失效
     * */
    fun getCode(url:String?):String? {

        if(url==null) return null;

        var md5 = Fun.getMD5(url);

        //查找数据库
        var get = LitePal
            .where("sign=? and sort=?", md5, nPathSign)
            .findFirst(CacheSql::class.java)
            ?:return null;

        //判断是否过期
        if(get.stime!=-1&&get.time+get.stime*1000<System.currentTimeMillis()){
            // Example: time 1000000 with stime 60 expires once the clock passes 1060000; stime -1
            // never expires.
            get.delete();
            return null;
        }

        try {
            var str = nPath + Fun.getMD5(url) + ".tmp";
            if(UFile.has(str)) {
                return UFile.getFile2String(str);
            }
        }catch (e:Exception){

        }
        return null;
    }
    fun getCacheTime(url:String?):Long {
        var md5 = Fun.getMD5(url);
        var get = LitePal
            .where("sign=? and sort=?", md5, nPathSign)
            .findFirst(CacheSql::class.java)
        if(get!=null) {
            // Returns the save time even for an expired entry; 0 when no row matches.
            return get.time;
        }
        return 0L;
    }

}
