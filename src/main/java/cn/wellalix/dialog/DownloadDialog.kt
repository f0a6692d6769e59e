/*
 * Shows a download manager dialog with two lists, one for unfinished downloads and one for
 * finished ones, both filled from stored DownloadSql records. upcontent reads every record on a
 * worker thread and passes each one through upitem, which formats a row and, based on the record's
 * state, places it in the matching list. DownloadUtils.downStateListener sends later state changes
 * into upitem on the UI thread, but only for rows still in the unfinished list. Tapping a row
 * opens a rename/open/delete menu through onClickItem, and tapping a row's button pauses, resumes
 * or opens the download. The views exist only after onCreateCompleteEvent has run, and onDismiss
 * detaches the state listener.
 */
package cn.wellalix.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.DownloadSql
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.DownloadUtils
import cn.nr19.u.J
import cn.nr19.u.UApkUtils
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

class DownloadDialog: DiaPage3() {
    /**
     * Set inside onCreateCompleteEvent; as a lateinit field, reading it before that callback has
     * run throws UninitializedPropertyAccessException, and the same holds for both list fields.
     */
    lateinit var mRoot:View
    lateinit var listDownloadIng:IListView
    lateinit var listDownloadComplete:IListView
    init {
        // All view setup lives in this callback rather than in init itself, so upitem and
        // upcontent must not be called before it fires.
        onCreateCompleteEvent = {
            mRoot = View.inflate(ctx,R.layout.dialog_download,null)
            listDownloadIng = mRoot.findViewById(R.id.listDownloading)
            listDownloadComplete = mRoot.findViewById(R.id.listDownloadComplete)
            //初始化列表
            listDownloadIng.inin(R.layout.item_download)
            listDownloadComplete.inin(R.layout.item_download)
            //没有任务占位
            listDownloadIng.nAdapter?.setEmptyView(R.layout.recycler_notask,listDownloadIng)
            listDownloadIng.nAdapter?.setOnItemClickListener { adapter, view, position ->
                var item = listDownloadIng.get(position) ?: return@setOnItemClickListener
                // The menu is placed at the list's recorded touch X and the row's Y, and the
                // callback removes this row if the record is gone or gets deleted.
                onClickItem(
                    item,
                    listDownloadIng.nDownX,
                    UView.getY(view)
                ) {listDownloadIng.delItem(position)}
            }
            listDownloadComplete.nAdapter?.setOnItemClickListener { adapter, view, position ->
                var item = listDownloadComplete.get(position) ?: return@setOnItemClickListener
                onClickItem(
                    item,
                    listDownloadComplete.nDownX,
                    UView.getY(view)
                ) {listDownloadComplete.delItem(position)}
            }
            //子监听
            listDownloadIng.nAdapter?.setOnItemChildClickListener { adapter, view, position ->
                val item = listDownloadIng.get(position)?:return@setOnItemChildClickListener
                // The button's text doubles as its state, so the cases match the same localized
                // strings that upitem writes into item.button.
                val tag = item.button
                when(tag){
                    App.getString(R.string.pause)->{
                        // Only pause changes the button text here; after a resume or retry, the
                        // text stays as it was until the next state callback reaches upitem.
                        DownloadUtils.pause(item.id2)
                        item.button = App.getString(R.string.resume)
                    }
                    App.getString(R.string.retry)->{
                        DownloadUtils.resume(item.id2)
                    }
                    App.getString(R.string.resume)->{
                        DownloadUtils.resume(item.id2)
                    }
                }
                // Redraws the row so the new button text shows at once.
                listDownloadIng.re(position)
            }
            //子监听
            listDownloadComplete.nAdapter?.setOnItemChildClickListener { adapter, view, position ->
                val item = listDownloadComplete.get(position)?:return@setOnItemChildClickListener
                // Finished rows reload their record by id2 before opening; a missing record does
                // nothing.
                App.uiThread() {
                    val sql = LitePal.find(DownloadSql::class.java, item.id2)
                    if(sql!=null)AppUtils.openFile(sql.dir+sql.name)
                }
            }
            // State changes come from download threads; the rows change on the UI thread.
            DownloadUtils.downStateListener = {
                    App.uiThread2 {
                        // The size is read once before the loop; if upitem moves a finished row
                        // out of this list, later indices shift, and a null from get ends the loop
                        // early.
                        val size = listDownloadIng.list.size
                        for (i in 0 until size){
                            val item = listDownloadIng.get(i)?:break
                            // Rows already marked finished (b) are skipped, so each state change
                            // only touches an unfinished row with the same id.
                            if(!item.b && item.id2 == it.id) upitem(i,it)
                        }
                    }
            }
            setView(mRoot)
            setName(App.getString(R.string.download))

            App.thread{
                // Hops from a worker thread back to the UI thread to redraw the finished list;
                // upcontent right after refills both lists.
                App.uiThread {
                    listDownloadComplete.re()
                }
            }

            upcontent()

        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

    }

    /**
     * 更新列表
     */
    fun upitem(index:Int,sql: DownloadSql){
        // pos follows index unless no row is found, in which case a fresh item is built and pos
        // becomes -1, meaning add rather than refresh; upcontent always passes -1.
        var pos = index
        var item = listDownloadIng.get(pos)?: IListItem().also{
            pos = -1
        }
        // Work is skipped when neither the state nor the current progress changed, e.g. a repeat
        // callback with cur 2048 for a row whose t is already "2048"; m3u8 records are always
        // reformatted.
        if(sql.isM3u8 || (item.z!=sql.state || item.t!=sql.cur.toString())) {
                item.id2 = sql.id
                item.name = sql.name
                //m3u8不显示下载大小
                if(sql.isM3u8) item.msg2 = " "+sql.cur.toString()+" / "+sql.total.toString()
                else item.msg2 = getFileSizeText(sql.cur)+"/"+getFileSizeText(sql.total)
                // t and z keep the last progress and state shown, which the test above compares
                // against.
                item.t = sql.cur.toString()
                item.z = sql.state
                // The branches are checked on the state just copied into z; a state matching none
                // of them leaves the row out of both lists.
                when{
                    //完成
                    (item.z == DownloadUtils.完成) -> {
                        // Marks the row finished, so the state listener ignores it from now on.
                        item.b = true
                        //判断是否apk
                        if(UUrl.getFileExt(item.name) == "apk"){
                            // A null APK name sends the row down the same plain-file formatting as
                            // the non-apk branch.
                            var apk = UApkUtils.getApkName(ctx, sql.dir + sql.name)
                            if(apk!=null){
                                item.imgId = 0
                                // The "apk:" prefix in img, with imgId cleared, points the row's
                                // icon at the package file.
                                item.img = "apk:" + sql.dir + sql.name
                                item.name = UApkUtils.getApkName(ctx, sql.dir + sql.name)
                                item.msg = sql.name
                                item.msg2 = null
                            }else{
                                if(LitePal.find(DownloadSql::class.java,item.id2).isM3u8)
                                    item.msg2 = "m3u8"
                                else
                                    item.msg2 = getFileSizeText(sql.total)
                                item.msg = App.getString(R.string.complete)
                            }
                        }else{
                            if(LitePal.find(DownloadSql::class.java,item.id2).isM3u8)
                                item.msg2 = "m3u8"
                            else
                                item.msg2 = getFileSizeText(sql.total)
                            item.msg = App.getString(R.string.complete)
                        }

                        // Finished rows get the open button, which the finished list's child click
                        // handles.
                        item.button = App.getString(R.string.open)

                        // The row leaves the unfinished list only when it was found there; rows
                        // from upcontent go straight into the finished list.
                        if(pos!=-1) listDownloadIng.delItem(pos)
                        listDownloadComplete.add(item)
                    }
                    //暂停
                    (item.z == DownloadUtils.暂停 || item.z == DownloadUtils.等待) -> {
                        // Paused and waiting states look the same: a pause message and a resume
                        // button.
                        item.msg = App.getString(R.string.pause)
                        item.button = App.getString(R.string.resume)

                        if(pos!=-1) listDownloadIng.re(pos)
                        else listDownloadIng.add(item)
                    }
                    //下载中
                    (item.z == DownloadUtils.下载中||item.z == 2) -> {
                        item.msg = "下载中"
                        item.button = App.getString(R.string.pause)

                        if(pos!=-1) listDownloadIng.re(pos)
                        else listDownloadIng.add(item)
                    }
                    //失败
                    (item.z == DownloadUtils.失败) -> {
                        // A retry button, which the child click handler sends to
                        // DownloadUtils.resume.
                        item.button = App.getString(R.string.retry)
                        item.msg = App.getString(R.string.downloadFail)

                        if(pos!=-1) listDownloadIng.re(pos)
                        else listDownloadIng.add(item)
                    }
                }
            }
    }

    /**
     * Menu indexes 0, 1 and 2 map to the rename, open and delete labels passed at the end of the
     * call.
     */
    fun onClickItem(item: IListItem,downX:Float,downY:Float,deleteItemListener:()->Unit){
        DiaUtils.redio_mini(downX, downY, { index ->
                    try {
                        // A missing record drops the row and closes the action without doing
                        // anything else.
                        val sql = LitePal.find(DownloadSql::class.java, item.id2) ?: run {
                            deleteItemListener.invoke()
                            return@redio_mini
                        }

                        when(index){
                            0->{
                                // Rename is allowed only for finished rows; unfinished ones only
                                // get a log line.
                                if(item.b){
                                    DiaUtils.input(App.getString(R.string.rename),"name",sql.name) { newName, _ ->
                                            App.log("td0",newName,sql.name)
                                            // Succeeds only for a non-empty name that differs from
                                            // the current one and when the file rename works;
                                            // afterwards the record is saved and both lists are
                                            // rebuilt from the database.
                                            if(!J.empty2(newName) && newName!=sql.name && UFile.renameFile(sql.dir+"/"+sql.name,sql.dir+"/"+newName)){
                                                sql.name = newName
                                                sql.save()
                                                upcontent()
                                            }else {
                                                App.echo("error")
                                            }
                                    }

                                }else{
                                    App.log("请在下载完成后操作")
                                }

                            }
                            1->{
                                // Open is also limited to finished rows, and runs on the UI
                                // thread.
                                if(item.b){
                                    App.uiThread() { AppUtils.openFile(sql.dir + sql.name) }
                                }else{
                                    App.log("未完成")
                                }
                            }
                            2->{
                                // The confirm dialog has two action buttons: the first calls
                                // remove with true, the second with false, and both then drop the
                                // row; cancel does nothing.
                                DiaUtils.text(App.getString(R.string.delete),
                                    App.getString(R.string.tips_download_delete),
                                    App.getString(R.string.yes),
                                    App.getString(R.string.tips_download_2record),
                                    App.getString(R.string.cancel),
                                    { index ->
                                            when(index){
                                                0 -> {
                                                    DownloadUtils.remove(item.id2,true)
                                                    deleteItemListener.invoke()
                                                }
                                                1 -> {
                                                    DownloadUtils.remove(item.id2,false)
                                                    deleteItemListener.invoke()
                                                }
                                            }
                                    })
                            }
                        }
                    }catch (e:Exception){
                        // Any exception from the lookup or the actions is printed and the menu
                        // action is dropped.
                        e.printStackTrace()
                    }
            },App.getString(R.string.rename),App.getString(R.string.open)
            , App.getString(R.string.delete)
            )
    }

    /**
     * 更新所有下载
     */
    fun upcontent(){
        // Every stored record is read on a worker thread; both lists are then cleared and refilled
        // on the UI thread.
        App.thread {
            // The database is read on the worker thread, and only the UI thread touches the lists.
            val all = LitePal.findAll(DownloadSql::class.java)
            App.uiThread {
                // Both lists are cleared first, so records are never listed twice when this runs
                // again after a rename.
                listDownloadIng.clear()
                listDownloadComplete.clear()
                for (sql in all) upitem(-1,sql)
            }
        }
    }

    /**
     * 获取文件大小
     * */
    private fun getFileSizeText(size: Long): String {
        // Units step by 1024 with two decimals, e.g. 512 gives "512B", 1536 gives "1.50KB" and
        // 5242880 gives "5.00MB"; String.format uses the default locale, so the decimal separator
        // can be a comma.
        when {
            size < 1024 -> return size.toString() + "B"
            size / 1024.0 < 1024 -> return String.format("%.2f", size / 1024.0) + "KB"
            size / 1024.0 / 1024 < 1024 -> return String.format("%.2f", size / 1024.0 / 1024) + "MB"
            else -> return String.format("%.2f", size / 1024.0 / 1024 / 1024) + "GB"
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Clears the shared listener so state changes arriving after dismissal no longer reach
        // these lists.
        DownloadUtils.downStateListener = null
        super.onDismiss(dialog)
    }
}
