/*
 * Runs file downloads. A valid startDownload request is saved as a DownloadSql row, then handed to
 * an OkDownload DownloadTask or, for m3u8 URLs, to an M3u8DownloadTask, and their callbacks write
 * state, offsets and totals back into that row and report it to downStateListener. Running tasks
 * are kept in the in-memory taskList, which pause, resume, remove and 刷新通知栏 all read; a task
 * leaves the list when it completes, fails or is paused. The download notification is rebuilt
 * after each list change and cancelled once the list is empty. inin should run at launch so rows
 * left as 下载中 by an earlier process become 暂停 and can be resumed.
 */
package cn.wellalix.utils

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.DownloadSql
import cn.wellalix.utils.m3u8.M3u8DownloadTask
import cn.wellalix.utils.m3u8.M3u8Utils
import cn.wellalix.utils.m3u8.OnDownloadListener
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import com.liulishuo.okdownload.core.listener.DownloadListener3

import java.io.File

import org.litepal.LitePal

object DownloadUtils{
    
    /**
     * State codes stored in DownloadSql.state. The values 0, 1, 4, 8 and 16 are distinct, so a row
     * matches exactly one state; the setters are private and nothing in this object reassigns
     * them.
     */
    val 等待 = 0
    var 下载中 = 1
        private set
    var 暂停 = 4
        private set
    var 完成 = 8
        private set
    var 失败 = 16
        private set
    
    /**
     * Holds only the tasks that have a live downloader in this process. addTask appends an entry
     * after starting its downloader, and completion, error or pause removes it. It is not
     * persisted, so after a restart it starts empty.
     */
    private val taskList = mutableListOf<DownTask>()
    
    /**
     * Called with the updated row on each progress tick and state change. Progress ticks do not
     * save the row, so the listener can see cur and total values newer than the database.
     */
    var downStateListener:((DownloadSql)->Unit)? = null
    
    /**
     * Created lazily by 刷新通知栏 and set back to null when no task is running, so the channel is set
     * up again on the next notification.
     */
    var notificationManager: NotificationManager? = null
    
    /**
     * 1.设置最大并行下载数
     * 2.更改状态：下载中的任务改为暂停
     *
     * */
    fun inin(aty: Activity){
        // OkDownload runs at most five tasks at once, and any extra enqueued tasks wait in its
        // dispatcher.
        DownloadDispatcher.setMaxParallelRunningCount(5)
        // Rows still marked 下载中 were left by a process that ended before any callback could update
        // them. Marking them 暂停 lets resume pick them up again. The aty parameter is not read.
        LitePal.where("state=?", 下载中.toString()).find(DownloadSql::class.java).forEach {
            it.state = 暂停
            it.save()
        }
    }
    
    /**
     * 1.把任务列表中所有任务的状态改为暂停
     *
     * */
    fun kill(){
        taskList.forEach {
            it.sql.state = 暂停
            it.sql.save()
        }
    }
    
    /**
     * 开始下载
     * @param url 下载地址
     * @param fileName 下载名称
     * @param savePath  默认下载到download目录，自定义目录后添加/结尾即可
     *
     * */
    fun startDownload(url:String, fileName:String, userAgent:String?, mimetype:String?, savePath:String? = null){
        
        if(!url.startsWith("http")){
            DiaUtils.text("下载地址无效：$url")
            return
        }
        Pw(
            {
                // If the callback gets false, only a message is shown and nothing is queued.
                if(!it){
                    App.echo(
                        App.getString(R.string.tips_noFileReadPw)
                    )
                }else{
                    UFile.newDir(AppInfo.downloadPath)
                    // A repeat is matched on both URL and file name, so the same URL under another
                    // name creates a new row.
                    var task = LitePal.where("downloadUrl=? and name=?", url, fileName).findFirst(DownloadSql::class.java)
                    if(task == null){
                        task = DownloadSql()
                    }
                    // downloadId stays 0 until addTask has saved the row, so 0 marks a row that
                    // never ran.
                    if(task.downloadId == 0L){
                        addTask(task, url, fileName, userAgent, mimetype, savePath)
                    }else{
                        // A failed row is removed along with its file and m3u8 temp data, and the
                        // same object is then passed to addTask for a new attempt without asking
                        // the user.
                        if(task.state == 失败){
                            remove(task.id, true)
                            addTask(task, url, fileName, userAgent, mimetype, savePath)
                        }else{
                            // The row is still pending or already finished, so the user decides.
                            // Option index 0 removes the old row and file and restarts; any other
                            // index only reports cancellation.
                            DiaUtils.text2(App.getString(R.string.tips_download_task2), {
                                if(it == 0){
                                    remove(task.id, true)
                                    addTask(task, url, fileName, userAgent, mimetype, savePath)
                                }else{
                                    App.echo(
                                        App.getString(R.string.tips_download_cancel)
                                    )
                                }
                            })
                        }
                    }
                }
            }
            ,Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }
    
    
    /**
     * 工作流
     * 1.若文件后缀为 m3u8 则使用 m3u8下载器
     * 2.若文件存在老任务，则使用老任务的数据库修修补补
     *
     * */
    public fun addTask(sql:DownloadSql, url:String, fileName:String, userAgent: String? = null, mimetype:String? = null, savePathDir:String? = null){
        
        // A null savePathDir falls back to AppInfo.downloadPath. Paths are built later as sql.dir
        // + name, so a custom directory must end with a separator, e.g. "/sdcard/x/" + "a.mp4".
        val dirPath:String = if(savePathDir == null){
            AppInfo.downloadPath
        }else{
            savePathDir
        }
        
        sql.dir = dirPath
        sql.name = fileName
        sql.state = 下载中
        sql.downloadUrl = url
        sql.userAgent = userAgent ?: ""
        sql.mimetype = mimetype ?: ""
        // The first save assigns sql.id. downloadId is then copied from it and saved again, which
        // is the nonzero value that startDownload checks.
        sql.save()
        sql.downloadId = sql.id
        sql.save()
        
        val taskItem = DownTask()
        
        taskItem.id = sql.id
        taskItem.sql = sql

        
        val fileExt = UUrl.getFileExt(url)
        
        // Only the exact spellings "m3u8" and "M3U8" pick the m3u8 downloader, so an extension
        // written "M3u8" still goes to OkDownload.
        val okDown = if(fileExt == "m3u8" || fileExt == "M3U8") false else true
        
        if(okDown){
            // The row's name is used instead of the response's, so dir + name always points at the
            // file. A file that is already complete finishes without being fetched again. Progress
            // is reported at most once per second, and callbacks are not posted to the main
            // thread.
            val okTask = DownloadTask.Builder(url, File(dirPath))
                .setFilename(fileName)
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(true)
                .setConnectionCount(AppInfo.downloadThreadSize)
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(1000)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(false)
                .setPriority(0)
                .setReadBufferSize(4 * 1024)
                .setFlushBufferSize(16 * 1024)
                .setSyncBufferSize(64 * 1024)
                .setSyncBufferIntervalMillis(2000)
                .build()
            taskItem.task = okTask
            okTask.enqueue(object: DownloadListener3(){
                override fun warn(task: DownloadTask) {
                    App.log("warn")
                }
                
                // Saving the offset on connect gives a resumed task a stored starting point, even
                // if the process dies before the next save.
                override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
                    sql.state = 下载中
                    sql.cur = currentOffset
                    sql.total = totalLength
                    sql.save()
                }
                
                // Progress only changes the in-memory row. It reaches the database at the next
                // save, for example on completion or error.
                override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) {
                    sql.state = 下载中
                    sql.cur = currentOffset
                    sql.total = totalLength
                    downStateListener?.invoke(sql)
                }
                
                override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                    App.log("retry",cause.toString())
                }
                
                override fun started(task: DownloadTask) {
                    App.log("started")
                }
                
                // The task is dropped from taskList before 刷新通知栏, so the notification count
                // already excludes it.
                override fun completed(task: DownloadTask) {
                    sql.state = 完成
                    sql.save()
                    taskList.remove(taskItem)
                    downStateListener?.invoke(sql)
                    刷新通知栏()
                    // Files under AppInfo.dataPath open right away without a prompt. When dataPath
                    // is null, a fixed fallback prefix is compared instead.
                    if(sql.dir.startsWith(AppInfo.dataPath?:"123456")){
                        App.uiThread {
                            UFile.open(it,sql.dir,sql.name)
                        }
                    }else{
                        DiaUtils.text(
                            task.filename + " 下载完成，是否打开",
                            App.getString(R.string.open),App.getString(R.string.cancel)
                        ){
                            if(it==0){
                                App.uiThread {
                                    UFile.open(it,sql.dir,sql.name)
                                }
                            }
                        }
                    }
                }
                
                // pause is the caller of cancel, and it updates the row and the list itself, so
                // nothing is needed here.
                override fun canceled(task: DownloadTask) {
                }
                
                // Marking 失败 makes a later startDownload with the same URL and name restart
                // without asking the user.
                override fun error(task: DownloadTask, e: Exception) {
                    sql.state = 失败
                    sql.save()
                    taskList.remove(taskItem)
                    downStateListener?.invoke(sql)
                    刷新通知栏()
                }
            })
        }else{
            // The row records which downloader owns it before the download starts.
            sql.isM3u8 = true
            sql.save()
            val okTask = M3u8DownloadTask()
            // m3u8 progress is counted in segments, not bytes: cur is the current ts index and
            // total the segment count, e.g. 12 of 300.
            okTask.onListener = (object : OnDownloadListener {
                // The entry stays in taskList here; pause removes it itself.
                override fun onPause() {
                    sql.state = 暂停
                    sql.save()
                    downStateListener?.invoke(sql)
                }
                
                override fun onComplete() {
                    sql.state = 完成
                    sql.save()
                    downStateListener?.invoke(sql)
                    taskList.remove(taskItem)
                    刷新通知栏()
                    DiaUtils.text(
                        sql.name + " 下载完成，是否打开",App.getString(R.string.open),App.getString(R.string.cancel)
                    ){
                        if(it==0){
                            App.uiThread {
                                AppUtils.openFile(sql.dir+sql.name)
                            }
                        }
                    }
                }
                
                override fun onStart(totalTsSize: Int) {
                    sql.state = 下载中
                    sql.total = totalTsSize.toLong()
                    sql.save()
                    App.log("onstart")
                    downStateListener?.invoke(sql)
                }
                
                override fun onDownloading(curTsIndex: Int, totalTsSize: Int) {
                    sql.state = 下载中
                    sql.cur = curTsIndex.toLong()
                    sql.total = totalTsSize.toLong()
                    downStateListener?.invoke(sql)
                }
                
                override fun onError(msg: String, exception: Exception?) {
                    sql.state = 失败
                    sql.save()
                    taskList.remove(taskItem)
                    downStateListener?.invoke(sql)
                    刷新通知栏()
                }
            })
            taskItem.taskM3u8 = okTask
            // The output path is dir and fileName joined with nothing between them, so dir must
            // end with a separator.
            okTask.start(url,sql.dir+fileName)
        }
        
        // Each task is listed only after its downloader has been started, and the notification
        // count then includes it.
        taskList.add(taskItem)
        刷新通知栏()
    }
    
    /**
     * id下载暂停
     *
     * */
    fun pause(id:Long){
        // The element is removed inside the indexed loop, and the break right after it stops the
        // loop before the changed list is read again.
        for((i,v) in taskList.withIndex()){
            if(v.id == id){
                if(taskList[i].sql == null){
                    break
                }else{
                    // An OkDownload task is cancelled, while an m3u8 task only gets isPause set.
                    if(taskList[i].task != null){
                        taskList[i].task ?: return
                        taskList[i].task!!.cancel()
                    }else if(taskList[i].taskM3u8 != null){
                        taskList[i].taskM3u8 ?: return
                        taskList[i].taskM3u8!!.isPause = true
                    }
                    // Only 下载中 becomes 暂停, so a row that already finished or failed keeps its
                    // state.
                    if(taskList[i].sql.state == 下载中){
                        taskList[i].sql.state = 暂停
                        taskList[i].sql.save()
                    }
                    downStateListener?.invoke(taskList[i].sql)
                    taskList.removeAt(i)
                    刷新通知栏()
                    break
                }
            }
        }
    }
    
    fun resume(id:Long){
        // An id that is already in taskList is running in this process, so returning here avoids a
        // second downloader for the same row.
        for((i,v) in taskList.withIndex()){
            if(v.id == id){
                return
            }
        }
        // A missing row ends silently, and a URL that J.empty2 rejects shows a dialog instead of
        // restarting.
        val sql = LitePal.find(DownloadSql::class.java,id) ?: return
        if(J.empty2(sql.downloadUrl)){
            DiaUtils.text("内容已无效"+(sql.name ?: ""))
            return
        }
        // The stored directory and name are reused, so the download continues into the same file
        // path.
        addTask(sql, sql.downloadUrl, sql.name, sql.userAgent, sql.mimetype, sql.dir)
    }
    
    fun remove(id:Long, deleteFile:Boolean){
        // Pausing first stops the downloader and takes it out of taskList before the row and its
        // files are deleted.
        pause(id)
        val sql = LitePal.find(DownloadSql::class.java,id)?: return
        if(deleteFile){
            UFile.del(sql.dir + sql.name)
            // The m3u8 temp folder is named by Fun.getMD5 of the URL, so it can be found from the
            // row before the row is deleted.
            UFile.del(M3u8Utils.tmpPath + Fun.getMD5(sql.downloadUrl) )
            App.log("del tmppath")
        }
        sql.delete()
        刷新通知栏()
    }
    
    fun 刷新通知栏(){
        // All downloads share notification id 1, which shows one summary with the running count.
        if(taskList.size == 0){
            notificationManager?.cancel(1)
            notificationManager = null
        }else{
            if(notificationManager == null){
                notificationManager = App.ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // From Android O onward, a channel must exist before notifying. Creating one that
                // already exists has no further effect.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel("downloadNotification", "下载通知", NotificationManager.IMPORTANCE_DEFAULT)
                    notificationManager?.createNotificationChannel(channel)
                }
            }
            
            val intent = Intent(App.aty, NotificationBroadcastReceiver::class.java)
            intent.action = "notification_clicked"
            intent.putExtra("itemID",1)

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras.
            val pendingIntent = PendingIntent.getBroadcast(App.aty, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val build =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(App.aty, "downloadNotification") else Notification.Builder(App.aty);
            // setAutoCancel is called twice and the later false wins, so tapping opens the
            // download dialog without dismissing the notification.
            val notification = build.setAutoCancel(true)
                .setContentTitle("下载管理")//设置标题
                .setContentText("有${taskList.size}个任务正在下载中")//设置内容
                .setWhen(System.currentTimeMillis())//设置创建该通知的时间
                .setSmallIcon(R.mipmap.icon)//设置小图标
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
                .setLargeIcon(
                    BitmapFactory.decodeResource(App.ctx.getResources(), R.mipmap.icon)
                )//设置大图标
                .build()
            notificationManager?.notify(1,notification)
        }
    }
    
    /**
     * Pairs a row with the downloader running it. addTask sets exactly one of task and taskM3u8,
     * and id equals sql.id.
     */
    class DownTask{
        var id = 0L //对应 downloadSql的id
        var task: DownloadTask? = null
        var taskM3u8: M3u8DownloadTask? = null
        var sql:DownloadSql = DownloadSql()
    }
    
    /**
     * Receives the notification's tap broadcast and reacts only to the "notification_clicked"
     * action by loading "dia:download".
     */
    class NotificationBroadcastReceiver: BroadcastReceiver() {

        companion object {
            const val TYPE = "type"
        }

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "notification_clicked") {
                Manager.load("dia:download")
            }
        }
    }
    
    /**
     * A one-off save into AppInfo.downloadPath with no row, no taskList entry and no notification.
     * The outcome is only reported through App.echo messages.
     */
    fun a保存图片(url:String, name:String){
        val task = DownloadTask.Builder(url, File(AppInfo.downloadPath))
            .setFilename(name)
            .setFilenameFromResponse(false)
            .setPassIfAlreadyCompleted(true)
            .setConnectionCount(AppInfo.downloadThreadSize)
            .setPreAllocateLength(false)
            .setMinIntervalMillisCallbackProcess(1000)
            .setWifiRequired(false)
            .setAutoCallbackToUIThread(false)
            .setPriority(0)
            .setReadBufferSize(4 * 1024)
            .setFlushBufferSize(16 * 1024)
            .setSyncBufferSize(64 * 1024)
            .setSyncBufferIntervalMillis(2000)
            .build()
        App.echo("已添加保存任务")
        task.enqueue(object: DownloadListener3(){
            override fun warn(task: DownloadTask) {
                App.log("warn")
            }
            
            override fun connected(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) { }
            
            override fun progress(task: DownloadTask, currentOffset: Long, totalLength: Long) { }
            
            override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                App.log("retry",cause.toString())
            }
            
            override fun started(task: DownloadTask) {
                App.log("started")
            }
            
            override fun completed(task: DownloadTask) {
                App.echo("已保存 $name")
            }
            
            override fun canceled(task: DownloadTask) {
            }
            
            override fun error(task: DownloadTask, e: Exception) {
                App.echo("保存图片失败 $name")
            }
        })
    }
}
