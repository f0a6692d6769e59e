/*
 * Lists EdListItem rows in an EdListAdapter and offers lookups and edits by position or by name.
 * Both constructors run init, which builds the adapter over nList and sets the layout manager, so
 * the !! calls on nAdapter hold unless it is set to null from outside; getAdapter rebuilds it
 * lazily in that case. Stored values live in each item's value field, while getValueTd reads what
 * the row's EditText currently shows. Refreshes are handed to App.uiThread2.
 */
package cn.nr19.u.view.list.list_ed

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

import androidx.recyclerview.widget.RecyclerView

import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.Fun
import cn.nr19.u.view.list.IGridLayoutManager
import cn.nr19.u.view.list.ILinearLayoutManager

// 左边文本，中间编辑框，右边按钮 可设置编辑框类型，，
class EdListView : RecyclerView {

    private val nList: MutableList<EdListItem> = kotlin.collections.mutableListOf()
    var nAdapter: EdListAdapter? = null
    /**
     * Raw screen coordinates of the latest event the touch listener saw. The listener only records
     * them and returns false, so it never takes over a gesture.
     */
    var nDownPositionX = 0f
    var nDownPositionY = 0f



    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs){
        init()
    }

    /**
     * Runs init only when nAdapter is null, since the constructors already run it.
     */
    fun inin(){
        if (this.nAdapter == null)
            init()
    }

    override fun getAdapter(): EdListAdapter? {
        if (nAdapter == null)
            nAdapter = EdListAdapter(nList)
        return nAdapter
    }

    private fun init(){
        nAdapter = EdListAdapter(nList)
        this.setOverScrollMode(OVER_SCROLL_NEVER)
        this.adapter = nAdapter
        this.layoutManager = ILinearLayoutManager(context)

        addOnItemTouchListener(object : OnItemTouchListener{
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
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
    /*
     * 添加一个条目
     * */
    fun add(type: Int,name: String?,value: String?){
        val it = EdListItem()
        it.name = name ?: ""
        it.type = type
        it.value = value ?: ""
        add(it)
    }

    fun setValue(position: Int,value: String?){
        nList[position].value = value ?: ""
        nAdapter!!.notifyItemChanged(position)
    }

    fun add(item: EdListItem){
        nList.add(item)
        // On the main thread the row is reported as inserted at once. From another thread the
        // notify is posted and the row may be laid out by then, so it is refreshed as changed.
        if (Fun.isMainThread()) nAdapter?.notifyItemInserted(nList.size-1)
        else re(nList.size-1)
    }

    fun del(position: Int){
        if (position < 0 || position >= nList.size)
            return

        nList.removeAt(position)
        re()
    }

    operator fun get(position: Int): EdListItem {
        return nList[position]
    }

    fun getName(position: Int): String {
        return this.get(position).name
    }

    fun getValue(position: Int): String {
        val item = this.get(position)
        return item.value
    }

    /**
     * The first item whose name matches wins. No match gives "", the same result as an empty
     * value.
     */
    fun getValue(name: String): String {

        for (item in getList())
            if (item.name == name){
                return item.value
            }

        return ""
    }

    /**
     * Reads the text on screen, which can differ from value until the model is updated. It throws
     * when no EditText with R.id.value is found for the row, since v is forced non-null.
     */
    fun getValueTd(position: Int): String {
        val v = nAdapter!!.getViewByPosition(this,position,R.id.value) as EditText?
        return v!!.text.toString()
    }

    fun getValueTd(name: String): String {

        for ((i, item) in getList().withIndex())
            if (item.name == name){
                return getValueTd(i)
            }

        return ""
    }

    /**
     * Only the first matching item is changed and refreshed. No match does nothing.
     */
    fun setValue(name: String,value: String){
        for ((i, item) in nList.withIndex())
            if (item.name == name){
                item.value = value
                re(i)
                return
            }
    }

    /**
     * Passes the flag to either custom layout manager and also turns nested scrolling on or off.
     */
    fun setScrollEnabled(b: Boolean){
        if (layoutManager is IGridLayoutManager)
            (layoutManager as IGridLayoutManager).setScrollEnabled(b)
        else if (layoutManager is ILinearLayoutManager)
            (layoutManager as ILinearLayoutManager).setScrollEnabled(b)
        isNestedScrollingEnabled = b
    }

    fun getList() :MutableList<EdListItem>{
        return nList
    }

    fun setList(ls: MutableList<EdListItem>){
        // Read before nList is cleared, so the list from getList() can be passed back.
        val items = ls.toList()
        nList.clear()
        nList.addAll(items)
        re()
    }

    fun isNull(position: Int):Boolean{
        if (position < 0 || position >= nList.size)
            return true
        return false
    }

    /**
     * A position of -1 or one past the end is moved to the last row, and an empty list returns at
     * once. For example, with 3 rows, re(5) refreshes row 2.
     */
    fun re(position: Int){
        var position = position
        if (position == -1 || position >= nList.size)
            position = nList.size - 1
        if (position == -1)
            return
        App.uiThread2 {
            nAdapter?.notifyItemChanged(position)
        }
    }

    fun re(){
        App.uiThread2 {
            nAdapter?.notifyDataSetChanged()
        }
    }

    fun clear(){
        nList.clear()
        App.uiThread2 {
            nAdapter?.notifyDataSetChanged()
        }
    }

}
