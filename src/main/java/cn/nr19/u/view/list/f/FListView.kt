/*
 * RecyclerView that shows its own list through an FListAdapter created by inin. inin must run
 * before re, clear or delItem, because those methods dereference nAdapter. search filters the list
 * in place and keeps the full contents in searchTmpList until an empty query restores them. add
 * and delItem keep that saved copy in step.
 */
package cn.nr19.u.view.list.f

import android.content.Context
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

import cn.wellalix.config.App
import cn.nr19.u.J
import cn.nr19.u.view.list.ILinearLayoutManager
import cn.nr19.u.view.list.i.IListItem

class FListView : RecyclerView {
    constructor(context: Context):super(context)

    val list = mutableListOf<IListItem>()
    var nAdapter: FListAdapter? = null
    private var searchTmpList: MutableList<IListItem>? = null

    /**
     * The adapter wraps this same list instance, so edits show up once the adapter is notified.
     * The resource ids become item types 0 to n-1.
     */
    fun inin(vararg resids: Int){
        nAdapter = FListAdapter(list, *resids)
        overScrollMode = OVER_SCROLL_NEVER

        adapter = nAdapter
        layoutManager = ILinearLayoutManager(context)

        addOnItemTouchListener(object : OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                // Records the raw screen position of every event seen during interception. It
                // returns false, so the touch is never consumed.
                nDownPositionX = e.rawX
                nDownPositionY = e.rawY
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        })
    }

    /**
     * The adapter is not notified here, so the caller must call re() afterwards.
     */
    fun add(item: IListItem){
        list.add(item)
        // Also kept in the saved search copy, so it remains when the search is cleared.
        searchTmpList?.add(item)
    }

    var nDownPositionX: Float = 0f
    var nDownPositionY: Float = 0f
    /**
     * The first call takes a snapshot of the full list, and every later query filters that
     * snapshot rather than the current result. Matching is a case-sensitive substring test. Items
     * with empty names never match. For example, apple, banana and grape with the query "ap"
     * leaves apple and grape. A null or empty query brings back all three and drops the snapshot.
     */
    fun search(string: String?){
        if( searchTmpList == null ){
            searchTmpList = mutableListOf()
            searchTmpList!!.addAll(list)
        }
        list.clear()
        if( J.empty(string)){
            list.addAll(searchTmpList!!)
            searchTmpList = null
        }else{
            for (i in searchTmpList!!) {
                if( J.empty(i.name) ){
                    continue
                }
                if( i.name.contains(string!!)){
                    list.add(i)
                }
            }
        }
        re()
    }

    fun re(pos:Int){
        // Positions out of range are ignored.
        if( pos < 0 || pos >= list.size)return
        nAdapter!!.notifyItemChanged(pos)
    }

    fun re(){
        nAdapter!!.notifyDataSetChanged()
    }

    /**
     * 清空List列表并刷新UI
     */
    fun clear(){
        list.clear()
        // The saved search copy is emptied too, so clearing the search brings nothing back.
        searchTmpList?.clear()
        // The refresh goes through App.uiThread, unlike re(), which notifies the adapter directly.
        App.uiThread {
            nAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    operator fun get(i:Int): IListItem? {
        return if( i > -1 && i < list.size ){
            list[i]
        }else{
            null
        }
    }

    fun delItem(i:Int){
        // An index of -1 or one at or beyond the size leaves the list unchanged. The removed item
        // is also taken out of the search snapshot, so it does not come back when the search is
        // cleared.
        if( list.size > i && i != -1 ){
            list.removeAt(i).also { searchTmpList?.remove(it) }
            nAdapter!!.notifyDataSetChanged()
        }
    }
}
