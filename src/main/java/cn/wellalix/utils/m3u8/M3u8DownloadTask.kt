/*
 * Downloads the segments of an m3u8 playlist into a per-URL temp folder and joins them into one
 * file. start leaves the main thread, then parses a cached index or fetches the playlist, and
 * start(m3u8) issues five sendDownload claims. Each claim, under the object's lock, marks one
 * segment as DownloadUtils.下载中 and enqueues it with okdownload. Completion and error callbacks
 * update that segment and claim again, so up to five segments stay in flight. When a scan finds
 * nothing in progress and nothing to claim, M3u8Utils.merge writes the output and the temp folder
 * is deleted.
 */
package cn.wellalix.utils.m3u8

import cn.wellalix.config.App
import cn.wellalix.utils.DownloadUtils
import cn.nr19.u.Fun
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener3
import com.zhy.http.okhttp.OkHttpUtils
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader

/*
    ts下载，包在DownloadTask下封装一层，任务暂停等处理
 */
class M3u8DownloadTask {

    var onListener: OnDownloadListener? = null

    var filePath = ""

    /**
     * Null until a playlist is parsed; sendDownload, onComplete and onFail do nothing while it is
     * null.
     */
    private var nM3u8:M3u8? = null

    /**
     * Sent on the playlist request and on every segment request.
     */
    private var nHeaders: Map<String, String>? = null

    /**
     * M3u8Utils.tmpPath plus the URL's MD5 and a slash; it must match the folder
     * M3u8Utils.getFiles derives from downUrl, or merge finds nothing.
     */
    var tmpPath = ""

    var downUrl = ""

    var completeSize = 0            //ts完成数量

    /**
     * Pausing stops new claims but leaves enqueued downloads running; their callbacks then record
     * the result without claiming more.
     */
    var isPause:Boolean = false     //是否暂停
        set(value) {
            App.log("暂停",value)
            field = value
            // Resuming issues three claims; any other assignment, including clearing it before a
            // playlist is loaded, reports onPause.
            if(!value && nM3u8 != null){
                sendDownload()
                sendDownload()
                sendDownload()
            }else{
                onListener?.onPause()
            }
        }

    /**
     * Set before merging so a later scan under the lock cannot start a second merge; nothing in
     * this class clears it.
     */
    var isMergeing = false

    fun start(url:String, savePath:String, headers:Map<String,String>? = null) {
        // The playlist request and file reads block, so a main-thread call reruns itself on a new
        // thread and returns.
        if(Fun.isMainThread()){
            Thread {
                start(url, savePath, headers)
            }.start()
            return
        }
        // These fields are set before parsing because parserM3u8 saves the index into tmpPath and
        // sends nHeaders.
        downUrl = url
        tmpPath = "${M3u8Utils.tmpPath}${Fun.getMD5(url)}/"
        filePath = savePath
        nHeaders = headers

        UFile.newDir(tmpPath)

        // A saved index from an earlier run is reused, and setPassIfAlreadyCompleted lets
        // okdownload skip segment files that are already finished.
        val m3u8 = if(UFile.has("${tmpPath}index.m3u8")){
            val code = UFile.getFile2String("${tmpPath}index.m3u8")
            if(code == null){
                onListener?.onError("链接服务器失败",null)
                return
            }
            parserM3u8(url, code )
        }else{
            parserM3u8(url)
        }

        // A null result has already been reported through onError.
        if(m3u8 != null){
            start(m3u8)
        }
    }

    /**
     * Every non-tag line becomes a segment, resolved against url and given the latest EXTINF
     * duration; tags other than EXTINF are ignored. The first line ending in "m3u8" abandons this
     * parse and fetches that nested playlist instead.
     */
    private fun parserM3u8(url: String, m3u8code:String):M3u8?{
        val ins: InputStream = ByteArrayInputStream(m3u8code.toByteArray())
        val rd: BufferedReader = BufferedReader(InputStreamReader(ins))
        var line = ""
        var duration = 0.0f

        val m3u8 = M3u8()
        m3u8.url = url

        // readLine returns null at the end; line takes "" first, but the comparison still sees the
        // null and ends the loop.
        while (rd.readLine().also { line = it ?: "" } != null) {
            if (line.startsWith("#")) {
                when {
                    // Text after the 8-character tag up to the comma: "#EXTINF:9.5,Intro" gives
                    // 9.5, applied to following segment lines.
                    line.startsWith("#EXTINF:") -> {
                        var time = line.substring(8)
                        time = time.substringBefore(",")
                        duration = time.toFloat()
                    }
                }
            }else{
                if(line.endsWith("m3u8")){//应对 套 套套
                    return parserM3u8(UUrl.newUrl(line,url))
                }
                m3u8.addTs(M3u8ts( UUrl.newUrl(line,url), duration))
            }
        }
        rd.close()

        // Cached when there is a segment, as the resolved segment URLs: the merge and a
        // restart parse the cache against the outer URL, which a nested playlist's paths are not relative to.
        if(m3u8.tsList.size > 0)UFile.save_text(tmpPath,"index.m3u8",m3u8.tsList.joinToString("\n") { it.url })

        return m3u8
    }

    /**
     * A blocking GET; any exception, including a missing body, is reported through onError and
     * gives null.
     */
    private fun parserM3u8(url: String):M3u8?{
        val get = OkHttpUtils.get().url(url)
        if(nHeaders != null)get.headers(nHeaders)
        try {
            val response = get.build().execute()
            return parserM3u8(url, response.body()!!.string())
        }catch (e: Exception){
            e.printStackTrace()
            onListener?.onError("无法连接到服务器 ",e)
            return null
        }
    }

    /**
     * Five claims give at most five segments downloading at once; onStart receives the segment
     * count.
     */
    private fun start(m3u8:M3u8){
        nM3u8 = m3u8
        onListener?.onStart(m3u8.tsList.size)
        sendDownload()
        sendDownload()
        sendDownload()
        sendDownload()
        sendDownload()
    }

    @Synchronized
    private fun sendDownload(){
        if(nM3u8 == null || isPause)return
        var complete = true
        for (ts in nM3u8!!.tsList){
            if(ts.state == DownloadUtils.等待 || ts.state == DownloadUtils.暂停){
                ts.state = DownloadUtils.下载中
                downTs(ts)
                return
            }else if(ts.state == DownloadUtils.失败){
                // A segment that has failed four times ends the scan here, so segments after it
                // are not claimed and no merge happens.
                if(ts.failSize > 3){
                    return
                }
                ts.state = DownloadUtils.下载中
                downTs(ts)
                return
            }else if (ts.state == DownloadUtils.下载中){
                complete = false
            }
        }
        if(complete && !isMergeing){
            isMergeing = true
            // On failure the temp folder is kept and onComplete is not called.
            if(!M3u8Utils.merge(downUrl,File(filePath))){
                onListener?.onError("合并失败",null)
                return
            }
            onListener?.onComplete()
            UFile.del(tmpPath)
        }
    }

    /**
     * The file is named ts.fileName in tmpPath, the same path getFiles checks. Callbacks run off
     * the UI thread and go into the synchronized onComplete and onFail.
     */
    private fun downTs(ts: M3u8ts){
        val builder = DownloadTask.Builder(ts.url, File(tmpPath))
            .setFilename( ts.fileName )//设置文件重命名
            .setFilenameFromResponse(false)   //服务器返回文件名作为本地文件名
            .setPassIfAlreadyCompleted(true)//如果文件已经下载完成则跳过
            .setPreAllocateLength(false)   //为文件预先占用磁盘空间
            .setMinIntervalMillisCallbackProcess(1000)   //进度监听器回调最小间隔时间（毫秒）
            .setWifiRequired(false)    //只允许wifi下下载
            .setAutoCallbackToUIThread( false)   //是否在主线程中回调结果函数
            .setPriority(0)    //设置优先级
            .setReadBufferSize(4096)
            .setFlushBufferSize(16384)
            .setSyncBufferSize(65536)
            .setSyncBufferIntervalMillis(2000)
        if(nHeaders != null){
            val keys = nHeaders!!.keys
            for (key in keys){
                builder.addHeader(key,nHeaders!![key])
            }
        }
        builder.build().enqueue(object : DownloadListener3(){
            override fun completed(task: DownloadTask) {
                this@M3u8DownloadTask.onComplete(ts )
            }
            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                App.log("retry", "${cause}")
            }

            override fun started(task: DownloadTask) {                                    }
            override fun canceled(task: DownloadTask) {                                 }

            override fun error(task: DownloadTask, e: Exception) {
                this@M3u8DownloadTask.onFail(ts,e)
            }

            override fun connected(task: DownloadTask, blockCount:Int, currentOffset:Long, totalLength:Long ) {}
            override fun progress(task: DownloadTask, currentOffset:Long, totalLength:Long ) {}

            override fun warn(task: DownloadTask) {

            }
        })
    }

    /**
     * Completions arriving while paused are recorded but not reported; resuming claims the rest.
     */
    @Synchronized
    fun onComplete(ts: M3u8ts){
        if(nM3u8 == null)return
        ts.state = DownloadUtils.完成
        completeSize++
        if(isPause)return
        // The first argument is completeSize, a count of finished segments.
        onListener?.onDownloading(completeSize,nM3u8!!.tsList.size)
        // Each completion claims one replacement, which keeps the number in flight steady.
        sendDownload()
    }

    @Synchronized
    fun onFail(ts: M3u8ts,exception: Exception){
        if(nM3u8 == null)return
        // A segment cut off while paused is claimed again on resume.
        if(isPause){
            ts.state = DownloadUtils.暂停
            return
        }
        // failSize values 1 to 3 trigger another claim; the fourth failure reports onError and
        // makes sendDownload stop at this segment.
        ts.state = DownloadUtils.失败
        ts.failSize ++
        if(ts.failSize > 3){
            onListener?.onError("下载失败",exception)
        }else{
            sendDownload()
        }
    }

}
