/*
 * Shows JSON or HTML source as a collapsible tree inside a RecyclerView. It flattens
 * CodeFormatListNode trees into a mutable list of CodeFormatListItem rows that the adapter
 * renders. inin must run first to build the adapter and wire up clicks; setData then loads the top
 * nodes and opens the first expandable one. openNode inserts a node's children and an optional end
 * row after it, and colseNode removes them again by matching the path signs stored on each row.
 * Touch hooks keep the last raw touch point for startCopy, and getCode rebuilds indented source
 * text from any row's node.
 */
package cn.wellalix.widget.CodeFormat

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.wellalix.R
import cn.wellalix.utils.TouchEventRunnable
import cn.nr19.u.Fun
import cn.nr19.u.J

import com.chad.library.adapter.base.BaseQuickAdapter

/*
代码格式解析可折叠列表
 */
class CodeFormatListView: RecyclerView {

    /**
     * Type codes accepted by inin to pick the row layout and the indent size.
     */
    companion object {
        const val JSON = 1
        const val HTML = 2

    }

    /**
     * Created by inin; every method below that dereferences it with !! needs inin to have run
     * first.
     */
    private var nAdapter: CodeFormatListAdapter? = null

    /**
     * Raw screen coordinates of the latest touch, written by both touch hooks and read by
     * startCopy.
     */
    @JvmField
    public var nDownPositonX = 0f
    public var nDownPositionY = 0f

    public override fun getAdapter(): CodeFormatListAdapter? {
        return nAdapter;
    }

    public fun getNAdapter(): CodeFormatListAdapter? {
        return nAdapter
    }

    public fun setNAdapter(nAdapter: CodeFormatListAdapter?) {
        this.nAdapter = nAdapter
    }

    /**
     * Flat list of visible rows, shared by reference with the adapter, so each change here must be
     * followed by a notify call.
     */
    private val nList = mutableListOf<CodeFormatListItem>()

    public fun getList(): List<CodeFormatListItem> {
        return nList;
    }

    /**
     * Index of the highlighted row, or -1 when no row has been selected yet.
     */
    public var curSelectPosition = -1

    /**
     * Returns null instead of throwing for a negative or too-large position.
     */
    public operator fun get(position: Int): CodeFormatListItem? {
        return if (position >= 0 && nList.size > position) nList.get(position) else null
    }

    constructor(ctx: Context?):super(ctx!!) {

    }

    constructor(ctx: Context?, attr: AttributeSet?): super(ctx!!,attr) {

    }

    /**
     * type must be JSON or HTML; any other value leaves nAdapter null and the following !! calls
     * throw. JSON rows use 10 dp per indent step, HTML rows 18 dp.
     */
    fun inin(type: Int): Unit {
        when( type ) {
            JSON -> {
                nAdapter = CodeFormatListAdapter(R.layout.codeformat_list_item,nList)
                nAdapter!!.paddingLeftSize = Fun.dip2px(context,10)
            }
            HTML -> {
                nAdapter = CodeFormatListAdapter(R.layout.codeformat_list_item_html,nList)
                nAdapter!!.paddingLeftSize = Fun.dip2px(context,18)
            }

        }

        this.layoutManager = LinearLayoutManager(context)
        this.setAdapter(nAdapter)

        // 子元素点击事件
        nAdapter!!.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>?,
                view: View?,
                i: Int
            ) {
                // A child view click toggles the row without the isNodeStart check that whole-row
                // clicks make.
                val nData = nList.get(i)
                if( nData.isOpen ) {
                    colseNode(i)
                } else {
                    openNode(i)
                }
            }

        })
        // 列表项点击事件
        nAdapter!!.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, i: Int) {
                selectItem(i)
                val nData = nList.get(i)
                // Leaf rows and end rows have isNodeStart false, so a click on them only selects.
                if( nData.isNodeStart == false ) { return }
                if( nData.isOpen ) {
                    colseNode(i)
                } else {
                    openNode(i)
                }
            }

        })

        // 监听触摸事件
        setOnTouchListener(null)
        // Together with the setOnTouchListener(null) call, which installs the recording wrapper,
        // this hook records the point whenever the list checks for interception; returning false
        // leaves the event to the rows.
        addOnItemTouchListener(object :OnItemTouchListener  {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                nDownPositonX = e.rawX
                nDownPositionY = e.rawY
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

        })
    }

    // 选择某项
    fun selectItem(position: Int) {
        // The old row is cleared first; if position is out of range, it stays cleared but
        // curSelectPosition keeps its old index.
        if( curSelectPosition != -1 && curSelectPosition < nList.size) {
            nList.get(curSelectPosition).isSelected = false
            nAdapter!!.notifyItemChanged(curSelectPosition)
        }
        if( position > -1 && position < nList.size) {
            curSelectPosition = position
            nList.get(position).isSelected = true
            nAdapter!!.notifyItemChanged(curSelectPosition)
        }
    }

    // 设置最顶元素数据
    public fun setData(data: List<CodeFormatListNode>?) {
        // Clearing runs before the null check, so setData(null) empties the list without notifying
        // the adapter.
        nList.clear()
        if( data == null ) {return}
        for(node in data) {
            val nItem = CodeFormatListItem()
            nItem.text = node.text
            nItem.data = node
            nItem.isOpen = false
            // A node counts as expandable whenever leaf is non-null, even if leaf is empty.
            nItem.isNodeEnd = if (node.leaf!= null) true else false
            nItem.isNodeStart = if (node.leaf!= null) true else false

            if( node.endText != null ) {
                nItem.text = SpannableStringUtils.hh(node.text, SpannableString("..."), node.endText)
            }
            // Every top row shares sign "1", so siblings at this level are told apart by their
            // data, not their sign.
            nItem.sign = "1"
            nList.add(nItem)
        }
        nAdapter!!.notifyDataSetChanged()
        // 展开第一个可展开的节点
        for( i in 0 until nList.size) {
            val node = nList.get(i)
            if( node.isNodeStart == true ){
                openNode(i)
                break
            }
        }
    }

    // 展开节点
    public fun openNode(nodePosition: Int) {
        val item = nList.get(nodePosition)
        if( item == null) { return }
        // An already open row returns at once, so repeated calls add no duplicate children.
        if( item.isOpen == true ) { return }
        item.isOpen = true
        // Restores the full text in case colseNode replaced it with the collapsed form.
        item.text = item.data.text
        item.isNodeStart = true
        item.isNodeEnd = true
        // An empty or missing leaf list still marks the row open but adds no rows.
        if( item.data.leaf == null || item.data.leaf!!.size == 0 ) { return }
        for(i in 0 until item.data.leaf!!.size ) {
            val nItem = CodeFormatListItem()
            val node = item.data.leaf!!.get(i)
            nItem.text = node.text
            nItem.data = node
            nItem.isOpen = false
            nItem.isNodeEnd = if (node.leaf!= null) true else false
            nItem.isNodeStart = if (node.leaf!= null) true else false
            if( node.endText != null ) {
                nItem.text = SpannableStringUtils.hh(node.text, SpannableString("..."), node.endText)
            }

            // Signs record the path: "1" for top rows, then the child index is appended, so child
            // 2 of "1-0" gets "1-0-2". colseNode relies on this prefix.
            nItem.sign = item.sign + "-" + i
            // Child i goes to nodePosition + i + 1, so for a row at 3 with two children they land
            // at 4 and 5.
            nList.add(nodePosition + i + 1,nItem)
        }
        // 如果是有效文本,则添加一个结束节点
        if( !J.empty(item.data.endText) ) {
            val nItem = CodeFormatListItem()
            nItem.text = item.data.endText
            nItem.data = item.data
            nItem.isOpen = false
            nItem.isNodeEnd = true
            nItem.isNodeStart = false
            nItem.sign = item.sign
            nList.add(nodePosition + item.data.leaf!!.size + 1,nItem)
        }
        reAfter(nodePosition)
    }

    // 关闭节点
    private fun colseNode(nodePosition: Int) {
        val item = nList.get(nodePosition)
        if( item == null) { return }
        if( item.isOpen == false ) { return }
        item.isOpen = false
        // 如果有效文本，则显示结束文本
        if( item.data.endText != null ) {
            // Uses the current item.text, which openNode left as the full node text.
            item.text = SpannableStringUtils.hh(item.text, SpannableString("..."), item.data.endText)
        }
        // 删除下一次元素
        while (nodePosition + 1 < nList.size) {
            val i = nodePosition + 1
            val next = nList.get(i)
            // 当下一项标记以当前标记加 "-" 开头时说明嵌套在其中，需要删除
            if( next.sign.startsWith(item.sign + "-") ) {
                nList.removeAt(i)
            }
            // 否则，如果下一项的标记等于当前标记，如果同标记的是结束节点，则删除它
            else {
                // 到节点第一个结束之前都需要删除
                if( item.sign == next.sign ) {
                    // A row with the same sign that follows the children is the end row added by
                    // openNode when it carries this node's data; a sibling with the same sign stays.
                    if( next.isNodeEnd == true && next.data === item.data) {
                        nList.remove(next)
                    }
                }
                break
            }
        }
        reAfter(nodePosition)
    }


    /**
     * startPosition is not used; the whole list is redrawn.
     */
    fun reAfter(startPosition: Int) {
        nAdapter!!.notifyDataSetChanged()
    }

    fun startCopy(position: Int) {
        // Only a row whose view is currently bound can be found; otherwise the lookup gives null
        // and nothing happens.
        val view = nAdapter!!.getViewByPosition(this,position,R.id.text) as TextView?
        if( view != null) {
            view.setTextIsSelectable(true);
            view.requestFocus()
            view.requestFocusFromTouch()
            // After 50 ms, a TouchEventRunnable is started on a new thread with the last recorded
            // touch point; the next click on the text view clears focus and turns selection off
            // again.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    Thread(
                        TouchEventRunnable(
                            nDownPositonX.toInt(),
                            nDownPositionY.toInt(),
                            true
                        )
                    ).start();
                    view.setOnClickListener(object : OnClickListener {
                        override fun onClick(v: View?) {
                            view.clearFocus()
                            view.setTextIsSelectable(false);
                        }

                    })
                }

            },50);

        }
    }

    fun getCode(position: Int): String {
        var build = StringBuilder()
        // position must name an existing row, since the !! throws for an out-of-range index.
        val item = this.get(position)!!
        if( item.data == null) { return "";}
        var codes = mutableListOf<CodeFormatListNode>()
        codes.add(item.data)
        getCode(build,codes,"")
        return build.toString()
    }

    /**
     * Appends each node's text, then its children four more spaces in, then its endText at the
     * node's own indent; "{" with child "\"a\":1" and end "}" gives "{", "    \"a\":1" and "}" on
     * separate lines.
     */
    fun getCode(builder: StringBuilder,items: List<CodeFormatListNode>,indent: String) {
        for( item in items) {
            builder.append(indent);
            builder.append(item.text)
            builder.append("\n")

            if( item.leaf != null  ) {
                getCode(builder,item.leaf ?: return,indent + "    ")
            }

            if( item.endText != null  ) {
                builder.append(indent);
                builder.append(item.endText)
                builder.append("\n")
            }
        }
    }

    /**
     * Wraps any listener so raw coordinates are recorded first; it always returns false so
     * RecyclerView's own scrolling and clicks still run.
     */
    override fun setOnTouchListener(listener: View.OnTouchListener?) {
        super.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, motionEvent: MotionEvent): Boolean {
                nDownPositonX = motionEvent.rawX
                nDownPositionY = motionEvent.rawY
                listener?.onTouch(view,motionEvent)
                return false
            }

        })
    }
}
