/*
 * Search-suggestion panel that shows one of two child views depending on the keyword. With no
 * keyword it shows a tag list of saved searches, optionally followed by the clipboard text. With a
 * keyword it fills a list from the history, bookmark and search-history tables on a background
 * thread and posts the rows to the UI thread, where nKeyword is used to drop stale results. The
 * click setters wire both child lists at once, and add records a search.
 */
package cn.wellalix.frame.search

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.BookmarkSql
import cn.wellalix.config.sql.HistorySql
import cn.wellalix.config.sql.SearchHistorySql
import cn.wellalix.config.type.DataType
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.view.TagListView
import cn.nr19.u.J
import cn.nr19.u.USystem
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

import java.util.ArrayList

import org.litepal.LitePal

class SearchDataVue: FrameLayout {

    private var nKeyword: String? = null
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){

        // Inflated without a parent, so ininData can attach either this view or the record list as
        // the single child.
        mTabView = inflate(context, R.layout.browser_search_history , null)
        mTabList = mTabView.findViewById(R.id.main_search_history_tablist)
        mTabList.inin(R.layout.item_tag_card)
        mTabClearButton = mTabView.findViewById(R.id.clearButton)
        mTabClearButton.setOnClickListener{
            // The table is emptied and the tags are cleared only when the dialog callback reports
            // 0.
            DiaUtils.text2(App.getString(R.string.tips_clear_all_record)){
                if (it == 0) {
                    LitePal.deleteAll(SearchHistorySql::class.java)
                    mTabList.clear()
                }
            }

        }
        mRecordView = IListView(context)
        mRecordView.inin(R.layout.item_search_data)

    }

    /**
     * Each call replaces the current child. The J.empty2 test on the key picks the tag view or the
     * record list.
     */
    fun ininData(key:String?){
        nKeyword = key
        removeAllViews()
        if (J.empty2(key)){
            addView(mTabView)
            ininData()
        }else{
            addView(mRecordView)
            mRecordView.clear()
            App.thread {
                val rows = ArrayList<IListItem>()
                // Up to 10 history and 10 bookmark rows whose name or url contains the key are
                // added, then up to 10 search-history rows. That gives at most 30 rows, in that
                // order.
                if (AppInfo.searchBookmarkRecord){
                    LitePal.where("name like ? or url like ? ","%$key%" , "%$key%")
                            .limit(10).find(HistorySql::class.java).forEach {
                                val item = IListItem(it.id , it.name , it.url)
                                item.type2 = DataType.history
                                item.imgId = DataType.getTypeImgResId(it.type)
                                rows.add(item)
                            }
                    LitePal.where("name like ? or url like ? ","%$key%" , "%$key%")
                            .limit(10).find(BookmarkSql::class.java).forEach {
                                val item = IListItem(it.id , it.name , it.url)
                                item.type2 = DataType.bookmark
                                item.imgId = DataType.getTypeImgResId(it.type)
                                rows.add(item)
                            }
                }
                LitePal.where("value like ?" , "%$key%")
                        .limit(10).find(SearchHistorySql::class.java).forEach {
                            // Search-history rows use a fixed label as their second text in place
                            // of a url.
                            val item = IListItem(it.id , it.value , "历史搜索")
                            item.imgId = R.mipmap.ic_search
                            rows.add(item)
                        }

                App.uiThread {
                    // A later ininData, even for the same text, has cleared the list for its own rows.
                    if (nKeyword !== key) return@uiThread
                    rows.forEach { mRecordView.add2(it) }
                    mRecordView.re()
                    mRecordView.scrollToPosition(mRecordView.size()-1)
                }

            }

        }
    }

    /**
     * Rebuilds the tag list from scratch. Saved searches come first, oldest first, and then the
     * clipboard text with id -1 unless J.empty(text) holds.
     */
    private fun ininData(){
        mTabList.clear()
        getHistory().forEach {
            mTabList.add(it)
        }
        if (AppInfo.displayWindowNum){

        }
        if (AppInfo.displaySystemCopyContent){
            val text = USystem.getCopyText(context)
            if (!J.empty(text)){
                mTabList.add(IListItem(-1, text))
            }
            // One tag or none hides the clear button. This check only runs when clipboard display
            // is on; otherwise the button keeps its previous visibility.
            if (mTabList.getList().size <= 1){
                mTabClearButton.visibility = View.GONE
            }else{
                mTabClearButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Takes the 20 newest rows and inserts each one at index 0, which reverses them. Times 300,
     * 200, 100 become 100, 200, 300, so the newest ends up last.
     */
    private fun getHistory():List<IListItem>{
        val list = ArrayList<IListItem>()
        LitePal.order("time desc").limit(20).find(SearchHistorySql::class.java).forEach {
            if (list.size> 20) return list
            list.add(0 , IListItem(it.id , it.value))
        }
        return list
    }

    internal lateinit var mRecordView:IListView
    //选项卡
    private lateinit var mTabView:View
    lateinit var mTabList: TagListView
    private lateinit var mTabClearButton:View

    /**
     * Setting this rewires both the tag list and the record adapter. Record clicks are wired only
     * if nAdapter exists at that moment, and a null value turns both handlers into no-ops.
     */
    var onItemClickListener: ((IListItem, pos:Int) -> Unit)? = null
        set(value) {
            field = value
            mTabList.setOnItemClickListener { list, pos, item ->
                value?.invoke(item, pos)
            }
            mRecordView.nAdapter?.setOnItemClickListener { adapter, view, pos ->
                if (value != null) {
                    mRecordView[pos]?.let { value(it, pos) }
                }
            }
        }

    /**
     * Only the tag list gets long clicks; the record list is not wired.
     */
    var onItemLongClickListener: ((IListItem, pos:Int) -> Unit)? = null
        set(value) {
            field = value
            mTabList.setOnItemLongClickListener { list, pos, item ->
                value?.invoke(item, pos)

            }
        }

    /**
     * Runs its query and save on the calling thread. A repeated keyword only has its time updated,
     * keeping its old searchEngineId and adding no second tag. A new keyword is saved and appended
     * as a tag.
     */
    public fun add(searchEngineId:Int,keyword: String?){
        val deleteHistory = LitePal.where("value=?" , keyword).findFirst(SearchHistorySql::class.java)
        if (deleteHistory != null){
            deleteHistory.time = System.currentTimeMillis()
            deleteHistory.save()
        }else{
            val item = SearchHistorySql()
            item.value = keyword
            item.time = System.currentTimeMillis()
            item.searchEngineId = searchEngineId
            item.save()
            mTabList.add(IListItem(keyword))
        }
    }
}
