/*
 * Rebuilds the list of downloaded segment files for a playlist URL and joins them, in playlist
 * order, into one file. getFiles finds the same MD5 folder that M3u8DownloadTask uses and reads
 * its index.m3u8 with a parser that rejects nested playlists. It keeps only the segment files that
 * exist, and merge streams each of them into the target.
 */
package cn.wellalix.utils.m3u8

import cn.wellalix.config.AppInfo
import cn.nr19.u.Fun
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import org.apache.commons.io.IOUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader

object M3u8Utils {

    /**
     * Root for the per-URL folders; M3u8DownloadTask appends the URL's MD5 and a slash to it.
     */
    var tmpPath = "${AppInfo.downloadPath}tmp/"

    /*
        获取下载的所有文件
     */
    fun getFiles(url: String): ArrayList<String>? {
        val path = "${tmpPath}${Fun.getMD5(url)}/"
        if(!UFile.has(path))return null
        // A folder with fewer than two entries (the index and a segment) counts as no download.
        if((File(path).listFiles()?.size ?: 0) < 2 )return null
        //解析index
        val code = UFile.getFile2String("${path}index.m3u8") ?: return null
        val m3u8  = parserM3u8(url,code) ?: return null
        val list = arrayListOf<String>()

        for (ts in m3u8.tsList){
            val ts_path = "${path}${ts.fileName}"
            if(UFile.has(ts_path))list.add(ts_path)
        }

        return  list
    }

    /**
     * Parses the same way as the download task's parser, but returns null at a nested playlist
     * line instead of fetching it.
     */
    private fun parserM3u8(url: String, m3u8code:String):M3u8? {
        val ins: InputStream = ByteArrayInputStream(m3u8code.toByteArray())
        val rd: BufferedReader = BufferedReader(InputStreamReader(ins))
        var line = ""
        var duration = 0.0f

        val m3u8 = M3u8()
        m3u8.url = url

        while (rd.readLine().also { line = it ?: "" } != null) {
            if (line.startsWith("#")) {
                when {
                    line.startsWith("#EXTINF:") -> {
                        var time = line.substring(8)
                        time = time.substringBefore(",")
                        duration = time.toFloat()
                    }
                }
            }else{
                if(line.endsWith("m3u8")){//应对 套 套套
                    return null
                }
                m3u8.addTs(M3u8ts( UUrl.newUrl(line,url), duration))
            }
        }
        rd.close()

        return m3u8
    }

    /**
     * Returns true whenever getFiles gives a list, even an empty one; FileOutputStream replaces
     * any existing saveFile, and I/O exceptions are not caught here.
     */
    fun merge(url: String , saveFile: File):Boolean{
        val files = getFiles(url)
        if(files!= null){
            FileOutputStream(saveFile).use { outputStream ->
                for (file in files){
                    FileInputStream(File(file)).use { IOUtils.copyLarge(it,outputStream) }
                }
            }
            return true
        }
        return false
    }
}
