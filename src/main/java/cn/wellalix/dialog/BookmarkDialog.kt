/*
 * Shows the bookmarks and folders stored under one catalog id as a list dialog, with menus to add,
 * rename, reorder, delete, import and export entries. Setup runs in the create-complete event: the
 * list layout is chosen from the sort mode, click handlers are wired, and rows are loaded on a
 * background thread and drawn on the UI thread. Entries of type 15 are treated as folders, and
 * opening one stacks a new dialog for that catalog. Actions that change the layout or contents
 * either call reload or replace the dialog through reDialog. Listeners are chained between nested
 * dialogs so that closing the innermost one can close the whole stack.
 */
package cn.wellalix.dialog

import android.content.Intent
import android.view.View
import android.widget.ImageView
import cn.wellalix.R
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.BookmarkSql
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.config.type.DataType
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Pw
import cn.wellalix.utils.RecordUtils
import cn.wellalix.widget.FileSelector
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UText
import cn.nr19.u.USystem
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

//书签界面
class BookmarkDialog : DiaPage3() {

    ///当前页面的catalog（父级）信息
    var curPageCatalogId:Int = 0

    /**
     * Assigned only inside the create-complete event, so reload or openItem called before the
     * dialog is created would hit an uninitialized lateinit property.
     */
    private lateinit var mBookList:IListView

    override var diaStyle = R.layout.diapage_bookmark

    //如果打开了文件夹，重新显示父级目录时会设置
    var nExitListener:(()->Unit)? = null

    /**
     * All view work is deferred to onCreateCompleteEvent, because mView and ctx are used here and
     * must exist first.
     */
    init {
        onCreateCompleteEvent = {
            mView.findViewById<ImageView>(R.id.buttonAdd).setOnClickListener { v ->
                DiaUtils.redio_mini(UView.getX(v), UView.getY(v),
                    { index ->
                        when (index) {
                            0 -> {
                                // The first value returned by the input dialog becomes the folder
                                // name, and empty names are rejected before anything is saved.
                                DiaUtils.input(App.getString(R.string.addsort), "name") { td0,td1 ->
                                    if (J.empty2(td0)) {
                                        App.echo(App.getString(R.string.tips_nameNoNull))
                                    } else {
                                        val ms = BookmarkSql()
                                        // Type 15 marks a folder; it is placed in the catalog
                                        // currently shown.
                                        ms.type = 15
                                        ms.catalog = curPageCatalogId
                                        ms.name = td0
                                        ms.save()
                                        // The whole dialog is rebuilt rather than the list being
                                        // updated in place, so the new folder appears in position
                                        // order.
                                        reDialog()
                                    }
                                }
                            }
                            1 -> {
                                // Empty name and url are passed, and the list reloads only when
                                // the callback reports success.
                                RecordUtils.addWebBookmark("","") {
                                    if(it) reload()
                                    else App.echo(App.getString(R.string.tips_error))
                                }
                            }
                            2 -> {
                                importBookmark()
                            }
                            3 -> {
                                echoHtml()
                            }
                        }
                    }, *arrayOf(
                        App.getString(R.string.addsort),
                        App.getString(R.string.addbookmark),
                        App.getString(R.string.nameImport) + App.getString(R.string.bookmark),
                        App.getString(R.string.nameEcho) + "html"
                    )
                )
            }
            mView.findViewById<ImageView>(R.id.buttonSort).setOnClickListener {
                // Toggles between 0 (one-column rows) and 1 (two-column blocks); reDialog is
                // needed because the layout is picked only when the dialog is created.
                if(AppInfo.bookmarkSortMode == 0) AppInfo.bookmarkSortMode = 1
                else AppInfo.bookmarkSortMode = 0
                reDialog()
            }

            mBookList = IListView(ctx)
            //非块模式
            if(AppInfo.bookmarkSortMode == 0){
                // Mode 0 uses one item per row with item_bookmark; any other mode uses two per row
                // with the block layout.
                mBookList.nRowSize = 1
                mBookList.inin(R.layout.item_bookmark)
            }
            else{
                mBookList.nRowSize = 2
                mBookList.inin(R.layout.item_bookmark_block)
            }

            mBookList.setOverScrollMode(View.OVER_SCROLL_NEVER)
            mBookList.nAdapter?.setOnItemClickListener { _, view, position ->
                mBookList.get(position)?.apply {
                    openItem(this)
                }
            }
            mBookList.nAdapter?.setOnItemLongClickListener { _, view, position ->
                mBookList.get(position)?.let {
                    // If the record has already been deleted, the menu is not shown.
                    if(LitePal.find(BookmarkSql::class.java,it.id.toLong()) == null) return@let
                    // The menu is placed at the X where the finger went down and at the Y of the
                    // pressed row.
                    DiaUtils.redio_mini(mBookList.nDownX, UView.getY(view), { index->
                        val item = it
                        when(index){
                            0 -> {
                                // When the item's b flag is set, a child dialog for this item's id
                                // is shown, and its dismiss closes this dialog and passes the
                                // event on to this dialog's own dismiss listener.
                                if(it.b) {
                                    App.uiThread {
                                        BookmarkDialog()
                                            .apply {
                                                nDismissListener = {
                                                    this@BookmarkDialog.dismiss()
                                                    this@BookmarkDialog.nDismissListener?.invoke()
                                                }
                                            }
                                            .sort(item.id)
                                            .show(it.supportFragmentManager,null)
                                    }
                                }
                                else{
                                    openItem(it)
                                }
                            }
                            1 -> {
                                // Folders can only be renamed; any other type goes through the
                                // full bookmark editor.
                                if(it.type2 == 15){
                                    DiaUtils.input(App.getString(R.string.edit), "") {
                                            td0,td1 ->
                                        if (td0 != "" && td0 != it.name) {
                                            it.name = td0
                                            val sql = LitePal.find(BookmarkSql::class.java, it.id.toLong())
                                            if (sql != null) {
                                                sql.name = it.name
                                                sql.save()
                                                // Only the edited row is redrawn.
                                                mBookList.re(position)
                                            }
                                        }
                                    }
                                }
                                else{
                                    RecordUtils.editWebBookmark(it.id){ f ->
                                        if(f){
                                            // After editing, the record is read again so the row
                                            // shows the stored name and url, with msg set to the
                                            // url just as reload sets it.
                                            val sql = LitePal.find(BookmarkSql::class.java, item.id.toLong())
                                            if (sql != null) {
                                                item.name = sql.name
                                                item.url = sql.url
                                                item.msg = sql.url
                                                mBookList.re(position)
                                            }
                                        }
                                    }
                                }
                            }
                            2 -> {
                                App.uiThread {
                                    // Hands the current rows, row size and catalog to
                                    // SortActivity, then closes this dialog.
                                    val intent = Intent(it,SortActivity::class.java)
                                    intent.putExtra("rowSize",mBookList.nRowSize)
                                    intent.putExtra("layout",R.layout.item_i2_block)
                                    intent.putExtra("catalog",curPageCatalogId)
                                    intent.putExtra("type",3)
                                    intent.putExtra("catalog",item.b)
                                    // The list is copied into an ArrayList before it is put into
                                    // the intent.
                                    intent.putExtra("list",ArrayList(mBookList.list))
                                    it.startActivity(intent)
                                    dismiss()
                                }
                            }
                            3 -> {
                                DiaUtils.text2(App.getString(R.string.tips_delete)){
                                    // The action runs only when the confirmation callback reports
                                    // 0.
                                    if(it == 0){
                                        //如果是目录删除对应数据
                                        if(item.type2 == 15){
                                            // For a folder, its child records are removed first,
                                            // then the folder row itself.
                                            RecordUtils.deleteBookamrCatalogChildData(item.id)
                                        }
                                        //如果是书签则不用处理
                                        LitePal.delete(BookmarkSql::class.java,item.id.toLong())
                                        //刷新界面
                                        mBookList.delItem(position)
                                    }
                                }
                            }
                            4 -> {
                                DiaUtils.text2(App.getString(R.string.tips_clear)){
                                    if(it == 0){
                                        //删除当前目录下的数据
                                        RecordUtils.deleteBookamrCatalogChildData(curPageCatalogId)
                                        //刷新界面
                                        mBookList.clear()
                                    }
                                }
                            }
                            5 -> {
                                USystem.copy(ctx,item.url)
                                App.echo(getString(R.string.tips_copycomplete))
                            }
                            6 -> {
                                val sql = HomeItemSql().add()
                                sql.name = item.name
                                sql.url = item.url
                                // A missing image is stored as an empty string.
                                sql.icon = item.img ?: ""
                                AppUtils.editItem(App.getString(R.string.add2home),sql){
                                    App.echo(getString(R.string.tips_addcomplete))
                                }
                            }
                        }
                    },
                        App.getString(R.string.open),
                        App.getString(R.string.edit),
                        App.getString(R.string.sort),
                        App.getString(R.string.delete),
                        App.getString(R.string.clear),
                        App.getString(R.string.name_copy_url),
                        App.getString(R.string.add2home),
                    )
                }
                // Consumed, so lifting the finger does not also open the item.
                true
            }

            var name = App.getString(R.string.bookmark)
            if(curPageCatalogId != 0){
                // The title uses the folder's stored name and falls back to the generic bookmark
                // label if the record or its name is missing.
                LitePal.find(BookmarkSql::class.java,curPageCatalogId.toLong())?.let {
                    name = it.name ?: App.getString(R.string.bookmark)
                }
            }
            setName(name)
            setView(mBookList)
            App.thread {
                reload()
                App.uiThread {
                    mBookList.re()
                }
            }
        }
    }

    /**
     * Sets which catalog the dialog lists; it must be called before the dialog is shown, because
     * the title and reload read it during creation. The default 0 lists entries whose catalog is
     * 0, under the generic title. Returns this so the call can be chained.
     */
    fun sort(id:Int):BookmarkDialog{
        curPageCatalogId = id
        return this
    }

    //更新数据
    fun reload(){
        // Clears the list first so that repeated calls do not duplicate rows.
        mBookList.clear()
        // Rows come only from the current catalog, ordered by their stored position, ascending.
        val sql = LitePal.where("catalog=?",curPageCatalogId.toString())
            .order("position asc")
            .find(BookmarkSql::class.java)

        sql.forEach {
            val item = IListItem()
            item.type2 = it.type
            item.name = it.name
            item.id = it.id
            item.url = it.url
            // Folders show the folder label as their subtitle; bookmarks show their url.
            if(it.type == 15){
                item.msg = App.getString(R.string.folder)
            }
            else{
                item.msg = it.url
            }
            // A stored image takes precedence; otherwise the icon resource for the entry's type is
            // used.
            if(it.img != ""){
                item.img = it.img
            }
            else{
                item.imgId = DataType.getTypeImgResId(it.type)
            }
            mBookList.add(item)
        }
    }

    /**
     * Replaces this dialog with a fresh instance for the same catalog, so that a changed sort mode
     * or content is rebuilt from scratch. Only the dismiss listener is copied to the new instance.
     */
    fun reDialog(){
        App.uiThread {
            dismiss()
            BookmarkDialog()
                .apply {
                    if(this@BookmarkDialog.nDismissListener != null){
                        nDismissListener = this@BookmarkDialog.nDismissListener
                    }
                }
                .sort(curPageCatalogId)
                .show(it.supportFragmentManager,null)
        }
    }

    /**
     * 打开选中项目
     */
    fun openItem(item:IListItem){
        // A folder opens a child dialog on top of this one. The child's exit listener first runs
        // this dialog's exit listener and then dismisses this dialog, so opening a bookmark
        // several levels deep closes every dialog in the chain.
        if(item.type2 == 15){
            App.uiThread {
                BookmarkDialog()
                    .sort(item.id)
                    .apply {
                        nExitListener = {
                            this@BookmarkDialog.nExitListener?.invoke()
                            this@BookmarkDialog.dismiss()
                        }
                    }
                    .show(it.supportFragmentManager,null)
            }
        }
        else{
            // Opening a bookmark notifies the exit listener and then closes this dialog.
            RecordUtils.openBookmark(item.id)
            nExitListener?.invoke()
            dismiss()
        }
    }

    /**
     * 导入书签
     */
    fun importBookmark(){
        // The write-storage permission is requested first, and the callback's boolean decides
        // whether the file picker opens.
        Pw.get({
            if(it){
                FileSelector.show(ctx,"html"){
                    // The chosen html file is read whole into a string and imported into the
                    // current catalog, and the list is then reloaded.
                    val data = UFile.getFile2String(it)
                    RecordUtils.putBookmarkHtml(data,curPageCatalogId)
                    reload()
                }
            }else{
                App.echo("没有文件读写权限！")
            }
        },"android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * 导出当前目录到html
     */
    fun echoHtml(){
        Pw.get({
            if(it){
                // The file name is "bookmark_" followed by the current time formatted with the
                // pattern "YYYYMMdd", placed under the app's output path, so two exports made on
                // the same formatted day share one name.
                val path = AppInfo.outPath + "bookmark_" + UText.getTimeText(System.currentTimeMillis(),"YYYYMMdd") + ".html"
                // Creates the output directory before the write so that the write has a folder to
                // go into.
                UFile.newDir(AppInfo.outPath)
                UFile.writeStringFile(path,RecordUtils.makeBookmarkHtml())
                DiaUtils.text(App.getString(R.string.tips_write_file_complete) + "\n\n" + path)
            }else{
                // Without the permission, nothing is written and only a notice is shown.
                DiaUtils.text(App.getString(R.string.tips_noFileReadPw))
            }
        },"android.permission.WRITE_EXTERNAL_STORAGE")
    }
}
