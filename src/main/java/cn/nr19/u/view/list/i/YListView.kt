/*
 * Shows a list of IListItem rows side by side through an IListAdapter and keeps one of them marked
 * as selected. inin must run first: the add, delete, move and refresh code calls nAdapter with !!,
 * so it throws while nAdapter is still null. Each edit changes nList in place and then tells the
 * adapter, mostly from a block passed to App.uiThread. The adapter is built over this same list
 * object, so both work on the same rows.
 */
package cn.nr19.u.view.list.i

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.LinearLayoutManager

import cn.wellalix.config.App
import cn.nr19.u.Fun
import cn.nr19.u.view.list.ILinearLayoutManager

/*
* 简单的横向可选列表，不带一些高级功能
* 此列表用于单类型横向可选列表，如tab ，导航等
* */
class YListView:CustomRecyclerView {

    /**
     * Backing rows. The adapter made in inin holds this same list, and getList hands it out, so
     * direct edits through getList need a re() call afterwards to show up.
     */
    private val nList = mutableListOf<IListItem>()
    var nAdapter: IListAdapter? = null

    /**
     * Index of the row whose select flag is set. It starts at 0 even when the list is empty.
     */
    var curSelectPos = 0

    var signt : String? = null
    var sign:Int = 0

    var enableViewPager2 = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {

    }

    /**
     * Sets a horizontal ILinearLayoutManager and a new IListAdapter that uses the given row
     * layout. Calling it again replaces the adapter.
     */
    fun inin(resId:Int){
        val ls = ILinearLayoutManager(context)
        ls.setOrientation(LinearLayoutManager.HORIZONTAL)
        this.layoutManager = ls
        //适配器
        nAdapter = IListAdapter(resId,nList)
        nAdapter!!.bindToRecyclerView(this)
        this.adapter = nAdapter
        nAdapter!!.notifyDataSetChanged()
    }

    /**
     * An out-of-range position still clears the old selection but leaves curSelectPos unchanged.
     * For example, with 3 rows, setSelected(5) unmarks row curSelectPos and then returns.
     */
    fun setSelected(position: Int){
        if (curSelectPos > -1 && curSelectPos < nList.size){
            nList[curSelectPos].select = false
            re(curSelectPos)
        }
        if (nList.size == 0 || position < 0 || position >= nList.size)
            return
        nList[position].select = true
        re(position)

        curSelectPos = position

    }
    fun add(item: IListItem){
        nList.add(item)
        // On the main thread the row is reported as inserted at once. Otherwise the notify is
        // posted, so it runs after the item is added and on the view's thread; the row may be laid
        // out by then, so it is refreshed as changed.
        if (Fun.isMainThread()) {
            nAdapter!!.notifyItemInserted(nList.size-1)
        } else post {
            nAdapter!!.notifyItemChanged(nList.size-1)
        }
    }

    fun addItem2(item: IListItem){
        nList.add(item)
    }

    fun delItem(position: Int){
        nList.removeAt(position)
        App.uiThread {
            nAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Swaps the row with the one before it. For example, [A,B,C] with toLeft(2) becomes [A,C,B].
     * The first row stays where it is.
     */
    fun toLeft(position: Int){
        if (position <0 || position >= nList.size)
            return
        if (position == 0)
            return

        val item = nList[position]
        nList.removeAt(position)
        nList.add(position-1,item)

        re()

    }

    /**
     * Mirror of toLeft: swaps with the next row, and the last row stays put.
     */
    fun toRight(position: Int){
        if (position <0 || position >= nList.size)
            return
        if (position == nList.size - 1)
            return
        val item = nList[position]
        nList.removeAt(position)
        nList.add(position+1,item)

        re()
    }

    fun add(position: Int,item: IListItem){
        nList.add(position,item)
        App.uiThread {
            nAdapter!!.notifyDataSetChanged()
        }
    }

    override fun getAdapter(): IListAdapter? {
        return nAdapter
    }

    fun getList():MutableList<IListItem>{
        return nList
    }

    fun setList(ls:List<IListItem>?){
        // Read before nList is cleared, so getList() itself can be passed.
        val items = ls!!.toList()
        nList.clear()
        nList.addAll(items)
        nAdapter!!.notifyDataSetChanged()
    }

    /**
     * Positions at or past the end give null instead of an item.
     */
    operator fun get(position: Int):IListItem?{
        return if (position < nList.size)
            nList[position]
        else {
            null
        }
    }

    fun getName(position: Int):String?{
        return if (position < nList.size)
            nList[position].name
        else {
            null
        }
    }


    fun re(){
        App.uiThread {
            nAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * The range is checked inside the block, against the list as it is when the block runs.
     */
    fun re(position: Int){
        App.uiThread {
            if (position > -1 && position < nList.size){
                nAdapter!!.notifyItemChanged(position)
            }

        }
    }

    fun clear(){
        nList.clear()
        App.uiThread {
            nAdapter!!.notifyDataSetChanged()
        }
    }

}
