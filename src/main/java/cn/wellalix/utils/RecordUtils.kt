/*
 * Records browsing history and manages bookmarks stored with LitePal, opens either kind of record,
 * and converts the bookmark tree to and from bookmark HTML. Bookmarks form a tree in one table:
 * rows of type DataType.catalog are folders, and each row's catalog field holds its parent folder
 * id, with 0 meaning top level. selectBookmarkSort is the folder picker used by both the add and
 * edit dialogs. Export recurses from catalog 0 through makeBookmarkHtml, import walks a Jsoup body
 * through putBookmarkHtml, and deletion recurses through child folders.
 */
package cn.wellalix.utils

import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.BookmarkSql
import cn.wellalix.config.sql.HistorySql
import cn.wellalix.config.type.DataType
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.litepal.LitePal

object RecordUtils {

    /**
     * 添加历史记录到数据库
     */
    fun addHistory(web: WebPage){
        val title = web.getTitle()
        val url = web.getUrl()
        // An existing row with both the same url and the same name is reused, so revisiting a page
        // only refreshes its time instead of adding a duplicate row.
        val data:HistorySql = LitePal.where("url=? and name=?",url,title).findFirst(HistorySql::class.java)
            ?: HistorySql()
        data.apply {
            name = title
            type = DataType.website
            // The local val url shadows the property inside apply, so the receiver must be named;
            // a plain url = url would target the read-only local.
            this@apply.url = url
            time = System.currentTimeMillis()
        }.save()
    }

    /**
     * 选择收藏夹分类
     */
    fun selectBookmarkSort(buttonView: View,catalogID:Int,name:String,modifyListenrer:(id:Int,name:String)->Unit){
        val list = ArrayList<IListItem>()

        // The first entry is the folder being browsed, so picking it selects this level; at top
        // level it is id 0 with the default bookmark label.
        if (catalogID == 0)
            list.add(IListItem(0,App.getString(R.string.bookmark)))
        else
            list.add(IListItem(catalogID, name))

        // Only direct child folders of catalogID are listed, because the type filter excludes
        // website rows.
        LitePal.where("catalog=? and type=?",catalogID.toString(),DataType.catalog.toString()).find(BookmarkSql::class.java).forEach {
            if (catalogID == 0){
                list.add(IListItem(it.id, it.name))
            }
            else
                list.add(IListItem(it.id, it.name))
        }
        // The id -1 marks the add-folder entry, which the click handler checks before treating the
        // choice as a folder.
        list.add(IListItem(-1,App.getString(R.string.addsort)))

        val x = UView.getX(buttonView)
        val y = UView.getY(buttonView)
        DiaUtils.redio_mini(x, y, list) { it ->
            if (list[it].id == -1){
                // The new folder is created under catalogID and is passed straight to the listener
                // as the chosen folder.
                DiaUtils.input(App.getString(R.string.addsort),"") { str, _ ->
                    if (J.empty2(str))
                        App.echo(App.getString(R.string.tips_nameNoNull))
                    else
                        BookmarkSql().apply {
                            catalog = catalogID
                            type = DataType.catalog
                            this.name = str
                            save()
                            modifyListenrer.invoke(this.id,this.name)
                        }
                }
            }
            else{
                // Picking another folder that has its own subfolders reopens the picker one level
                // deeper with that folder first. Example: at top level, picking folder 5 that has
                // children reopens the list with 5 first, and picking 5 there passes it to the
                // listener. Picking the first entry or a folder without subfolders ends the
                // selection.
                if (list[it].id != catalogID && LitePal.where("catalog=? and type=?",list[it].id.toString(),DataType.catalog.toString()).count(BookmarkSql::class.java) > 0)
                    selectBookmarkSort(buttonView,list[it].id,list[it].name,modifyListenrer)
                else
                    modifyListenrer.invoke(list[it].id,list[it].name)
            }
        }
    }

    /**
     * 添加一个网页到书签
     */
    fun addWebBookmark(name:String,url:String,event:(Boolean)->Unit){
        // The icon is prefilled from what UText.Left returns for the url, 9 and "/", or the whole
        // url if that is null, followed by /favicon.ico. The folder starts at 0 with the default
        // name, and the picker always starts at top level.
        DiaUtils.input_catalog(App.getString(R.string.addbookmark),App.getString(R.string.title),App.getString(R.string.url),App.getString(R.string.icon),name,url,(UText.Left(url,9,"/")?:url) + "/favicon.ico",0,App.getString(R.string.name_default),App.getString(R.string.add),App.getString(R.string.cancel),
            {buttonView:View,catalogId:Int,curCatalogName:String,modifyListenrer:(id:Int,name:String)->Unit->
                selectBookmarkSort(buttonView,0,"",modifyListenrer)

            },
            {td0,td1,td2,id->
                App.log("td2",td2,td1)
                // Title and url must be non-empty; an empty icon is accepted.
                if (J.empty2(td0) || J.empty2(td1))
                    App.echo(App.getString(R.string.tips_null2title2url))
                else
                    addBookmark2(id,td0,td1,td2,event)

            })
    }

    /**
     * 编辑网页书签
     * @param bookmarkId 书签id
     * @param event 编辑是否完成
     */
    fun editWebBookmark(bookmarkId:Int,event: (Boolean) -> Unit){
        // An unknown id returns without showing a dialog and without calling event.
        val data = LitePal.find(BookmarkSql::class.java,bookmarkId.toLong())
        data?:return
        // The current folder name is looked up from the parent row; top-level bookmarks, or a
        // parent that is missing, fall back to the default name.
        DiaUtils.input_catalog(App.getString(R.string.addbookmark),App.getString(R.string.title),App.getString(R.string.url),App.getString(R.string.icon),
            data.name,data.url,data.img,data.catalog,LitePal.where("id="+data.catalog).findFirst(BookmarkSql::class.java)?.name?:App.getString(R.string.name_default),App.getString(R.string.add),App.getString(R.string.cancel),
            {buttonView:View,_:Int,_:String,modifyListenrer:(id:Int,name:String)->Unit->
                selectBookmarkSort(buttonView,0,"",modifyListenrer)
            },
            {td0,td1,td2,id->
                if (J.empty2(td0) || J.empty2(td1))
                    App.echo(App.getString(R.string.tips_null2title2url))
                else{
                    // Setting the same catalog again would move a bookmark at position 0 to the end.
                    if (data.catalog != id) data.catalog = id
                    data.name = td0
                    data.url = td1
                    data.img = td2
                    // The caller learns through event whether the save succeeded.
                    event(data.save())
                }

            })
    }

    /**
     * 添加一个书签到数据库
     */
    fun addBookmark2(catalogid:Int,name:String,url:String, img: String, listener: (Boolean) -> Unit){
        // New bookmarks get a timestamp, and listener receives the Boolean result of save().
        val data = BookmarkSql()
        data.apply {
            this.name = name
            type = DataType.website
            this.url = url
            catalog = catalogid
            this.img = img
            time = System.currentTimeMillis()
        }.save().apply (listener)
    }

    /**
     * 打开历史记录
     */
    fun openHistory(qlId:Int){
        val history = LitePal.find(HistorySql::class.java,qlId.toLong())

        // A missing record shows a notice dialog and stops there.
        history?:run{
            DiaUtils.text(App.getString(R.string.tips_data2null))
            return
        }

        // Only website entries are opened; other types are ignored.
        when(history.type){
            DataType.website -> {
                val url = history.url
                Manager.load(url)
            }
        }
    }

    /**
     * 打开书签
     */
    fun openBookmark(qlId:Int){
        val bookmark = LitePal.find(BookmarkSql::class.java,qlId.toLong())
        bookmark?:run{
            DiaUtils.text(App.getString(R.string.tips_data2null))
            return
        }
        // As with history, only website bookmarks open anything.
        when(bookmark.type){
            DataType.website -> {
                Manager.load(bookmark.url)
            }
        }
    }

    /**
     * 生成书签html
     */
    fun makeBookmarkHtml():String{
        // The recursive output for the top level, catalog 0, is wrapped in a title, a heading and
        // one outer dl.
        return "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n" +
            "<TITLE>Bookmarks</TITLE>\n" +
            "<H1>Bookmarks</H1>\n" +
            "<dl>\n"
            // 生成
            .plus(
                makeBookmarkHtml(0)
            )
            // 完整html结构
            .plus("\n</dl>\n")
    }

    /**
     * Children are emitted in ascending position order. A folder becomes a dt holding an h3 and a
     * nested dl filled by recursing on its id, and a website becomes a dt holding a link. Nesting
     * depth follows folder depth.
     */
    fun makeBookmarkHtml(catalog: Int):String{
        return StringBuilder().apply {
            LitePal.order("position asc").where("catalog="+catalog).find(BookmarkSql::class.java).forEach {
                when (it.type) {
                    DataType.catalog -> {
                        append("<dt>")
                        append("<h3>")
                        append(escapeHtml(it.name))
                            .append("</h3>")
                            .append("\n")
                            .append("<dl>")
                            .append(makeBookmarkHtml(it.id))
                            .append("</dl>")
                            .append("\n")
                            .append("</dt>")
                    }
                    else -> {
                        append("<dt>")
                            .append("<a href=\"")
                            .append(escapeHtml(it.url))
                            .append("\" ")
                            .also { a -> if (it.img!="") a.append(" icon=\"").append(escapeHtml(it.img)).append("\" ") }
                            .append(" >")
                            .append(escapeHtml(it.name))
                            .append("</a></dt>")
                    }
                }
            }
        }.toString()
    }

    private fun escapeHtml(s: String?): String {
        // The ampersand is replaced first so that entities produced by the later replacements are
        // not escaped again. Example: "a<b" becomes "a&lt;b"; if & were replaced last, the result
        // would be "a&amp;lt;b".
        return s.toString()
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }

    /**
     * 将书签html写入软件书签
     */
    fun putBookmarkHtml(code:String,catalogId:Int){
        val doc = Jsoup.parse(code)
        // Only the body's children are walked, starting under the given folder.
        putBookmarkHtml(doc.body(),catalogId)
    }

    fun putBookmarkHtml(element:Element, catalogId:Int){
        // catalogid follows the latest h3 folder seen at this level, so a sibling dl after it is
        // imported into that folder. The dt branch still uses the caller's catalogId.
        var catalogid = catalogId
        element.children().forEach {
            when(it.tagName()){
                "dl" -> {
                    putBookmarkHtml(it, catalogid)
                }
                "h3" -> {
                    // Toolbar-folder headings create no folder, so the list that follows stays in
                    // the current folder.
                    if (it.attr("PERSONAL_TOOLBAR_FOLDER") == "true") return@forEach
                    // 准备创建新的分类
                    var catalog =
                        LitePal.where("catalog=? and type=? and name=?",catalogId.toString(),DataType.catalog.toString(),it.text()).findFirst(BookmarkSql::class.java)
                        catalog?:run {
                            // 该分类未在数据库创建
                            catalog = BookmarkSql().apply {
                                this.catalog = catalogId
                                name = it.text()
                                type = DataType.catalog
                            }
                            // save assigns the id that is then used as the parent for the
                            // following dl.
                            catalog!!.save()
                        }
                    // 分类id更改为最新创建的分类
                    catalogid = catalog!!.id
                }
                "dt" -> {
                    // A dt without children is skipped, and only its first child decides the
                    // branch. A heading dt recurses on the same element, so its h3 and sibling dl
                    // are handled one level down.
                    if (it.children().size > 0) {
                        when (it.children().first()!!.tagName()) {
                            "h3" -> {
                                putBookmarkHtml(it, catalogId)
                            }
                            "a" -> {
                                val name = it.children().first()!!.text()
                                val url = it.children().first()!!.attr("href")
                                val img = it.children().first()!!.attr("icon")
                                // 避免多次导入重复应该判断在内一致的是否一致
                                val value = LitePal.where("catalog=? and url=? and name=?",
                                    catalogId.toString(),url,name).findFirst(BookmarkSql::class.java)
                                // A link whose parent, url and name all match an existing row is
                                // skipped, which keeps repeated imports from adding duplicates.
                                if (value == null) {
                                    BookmarkSql().apply {
                                        type = DataType.website
                                        this.name = name
                                        this.url = url
                                        this.img = img
                                        this.catalog = catalogId
                                    }.save()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 删除指定分类下所有子数据
     */
    fun deleteBookamrCatalogChildData(catalogId:Int){
        // Only ids are selected, since the recursion needs nothing else.
        val res = LitePal.select("id")
            .where("type=? and catalog=?",DataType.catalog.toString(),catalogId.toString())
            .find(BookmarkSql::class.java)
        // 遍历寻找子目录，递归删除
        res.forEach {
            // Child folders are emptied depth-first before this level is removed.
            deleteBookamrCatalogChildData(it.id)
        }
        // This deletes every row whose parent is catalogId. The folder row for catalogId itself is
        // left in place.
        LitePal.deleteAll(BookmarkSql::class.java,"catalog=?",catalogId.toString())
    }

}
