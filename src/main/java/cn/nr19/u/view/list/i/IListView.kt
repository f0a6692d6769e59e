/*
 * Shows a list of IListItem rows through an IListAdapter that inin creates and attaches to this
 * RecyclerView. Callers change the rows through the add, del, set, move and search methods. Each
 * method changes nList and then, in most cases, posts an adapter notification through
 * App.uiThread; the methods ending in 2 do not notify. inin must run before setEmptyCon,
 * notifyInserted, setList and kill, because they dereference nAdapter with !!. While a search
 * filter is active, searchTmpList holds the full list and nList holds only the matches.
 */
package cn.nr19.u.view.list.i

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.view.list.IGridLayoutManager
import cn.nr19.u.view.list.ILinearLayoutManager

/**
 * ListView 的衍生用法
 */
class IListView: RecyclerView {

    /**
     * A null context throws at the !!. Both constructors run init, which sets a single-column
     * IGridLayoutManager until inin replaces it.
     */
    constructor(context: Context?) : super(context!!) { init() }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) { init() }

    /**
     * Stays null until inin runs and becomes null again after kill. getAdapter returns this field,
     * not the adapter stored by the superclass.
     */
    var nAdapter: IListAdapter? = null

    /**
     * Is handed to IListAdapter in inin. Changes to it appear on screen only after the adapter is
     * notified.
     */
    private val nList: MutableList<IListItem> = ArrayList()

    /** 是否禁止点击item */
    var banClickItem: Boolean = false

    /**
     * 空布局
     */
    private var mEmptyView: View? = null


    /**
     * 触屏点
     */
    var nDownX = 0f
    /**
     * Updated with raw screen coordinates on every touch event the item touch listener sees, not
     * only on presses.
     */
    var nDownY = 0f

    /** 是否到头部 */
    var _isTop = false

    /**
     * 页面样式
     * 2：瀑布流
     */
    private var mStyle = 0

    /**
     * 配置可视的行数量
     */
    var nRowSize = 1

    var sign = 0


    /** 请求加载更多 */
    var isLoadMore = false

    var isEmptyBack = false

    /**
     * 手势忽略
     */
    private var autoHideView = true

    /**
     * 是否到底部
     */
    var _isFoot = false

    /**
     * Like _isTop and _isFoot, this is set only by the listener that addOnScrollListener()
     * installs, and only when the layout manager is an ILinearLayoutManager.
     */
    var _firstPosition = 0

    override fun getAdapter(): IListAdapter? {
        return nAdapter
    }


    /**
     * Only the two custom layout managers have isScrollEnabled. With the staggered layout from
     * style 2, only nested scrolling is toggled.
     */
    fun setScrollEnabled(b: Boolean) {
        if ( layoutManager is IGridLayoutManager ) {
            ( layoutManager as IGridLayoutManager ).isScrollEnabled = b
        } else if ( layoutManager is ILinearLayoutManager ) {
            ( layoutManager as ILinearLayoutManager ).isScrollEnabled = b
        }
        isNestedScrollingEnabled = b
    }

    /**
     * Non-null only while a search filter is active. It then holds every row, and nList holds only
     * the rows that match.
     */
    private var searchTmpList: MutableList<IListItem>? = null

    /**
     * 操作
     */
    interface Listener {
        fun onClick(v: View, position: Int, item: IListItem)
        fun startLoadMore(adapter: IListAdapter)
    }

    private fun init() {
        /** 设置布局管理器 */
        this.layoutManager = IGridLayoutManager(context,1)
        // Returns false, so the listener only records the coordinates and never takes the gesture
        // from the list.
        addOnItemTouchListener(object : OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                nDownX = e.rawX
                nDownY = e.rawY
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Resets the view to one column but leaves nAdapter and nList untouched.
     */
    fun init2(){
        removeAllViews()
        this.layoutManager = IGridLayoutManager(context,1)
    }

    /**
     * @param i
     * @param style 样式
     */
    @JvmOverloads
    fun inin(i: Int, style: Int = 1) {
        /** 如果列队为0，或为负数，使用默认1 */
        if ( nRowSize < 1 ) {
            // Guards against a zero or negative nRowSize. Example: a value of 0 becomes one column
            // instead of crashing both layout managers.
            nRowSize = 1
        }
        mStyle = style
        // Style 2 selects a staggered grid, and any other value selects a regular grid. Both use
        // nRowSize spans.
        if ( mStyle == 2 ) {
            /** 瀑布流 */
            val manager = StaggeredGridLayoutManager(nRowSize, StaggeredGridLayoutManager.VERTICAL)
            manager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
            layoutManager = manager
            // Each inin call with style 2 adds another listener. Whenever the scroll state
            // changes, it makes the manager reassign items to columns.
            addOnScrollListener(object : OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // 重新分配各项所在的列
                    manager.invalidateSpanAssignments()
                }
            })
        } else {
            layoutManager = IGridLayoutManager(context, nRowSize)
        }

        /** 清除内边距 */
        setPadding(0, 0, 0, 0)
        // Turning off change animations means notifyItemChanged redraws a row in place, with no
        // cross-fade.
        val itemAnimator = getItemAnimator()
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.supportsChangeAnimations = false
        }
        // Each call builds a new adapter over nList and replaces the previous one.
        nAdapter = IListAdapter(i, nList)
        nAdapter?.removeAllHeaderView()
        nAdapter?.style = mStyle
        /** 设置瀑布流的宽度  */
        if (mStyle == 2) {
            // Integer division. Example: a width of 1080 with 3 columns gives 360 per column.
            nAdapter?.viewWidth = AppInfo.width / nRowSize
        }
        nAdapter?.bindToRecyclerView(this)
        setAdapter(nAdapter)
        nAdapter?.notifyDataSetChanged()
        // Copied here so that a setIsAutoHideView call made before inin still takes effect.
        nAdapter?.autoHideView = autoHideView
        overScrollMode = View.OVER_SCROLL_NEVER


    }

    /**
     * Must be called explicitly. canScrollVertically(-1) returning false means the list cannot
     * move up, so it is at the top; +1 is checked the same way for the foot.
     */
    fun addOnScrollListener() {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                _isTop = !canScrollVertically(-1)
                _isFoot = !canScrollVertically(1)
                val manager = recyclerView.layoutManager
                if (manager is ILinearLayoutManager) {
                    _firstPosition = manager.findFirstVisibleItemPosition()
                }

            }
        })
    }

    /**
     * 设置空布局提醒
     *
     * @param con 显示文本
     */
    fun setEmptyCon(con: String?) {
        setEmptyCon(con,null)
    }

    /**
     * The empty view is inflated once. Later calls only change its text. The listener is set on
     * the msg view, and a null listener keeps any listener set earlier.
     */
    fun setEmptyCon(con: String?, listener: View.OnClickListener?) {
        if (mEmptyView == null) {
            mEmptyView =inflate(context, R.layout.emptyview, null)
            nAdapter!!.setEmptyView(mEmptyView)
            nAdapter!!.notifyDataSetChanged()
        }
        val textView =
            mEmptyView!!.findViewById<View>(R.id.msg) as TextView
        textView.text = con
        if (listener != null) {
            mEmptyView!!.findViewById<View>(R.id.msg)
                .setOnClickListener(listener)
        }
    }

    /**
     * 是否显示底部加载更多
     *
     * @param b true 开启
     */
    fun setIsLoadMore(b: Boolean) {
        isLoadMore = b
        nAdapter?.setEnableLoadMore(b)
    }

    /**
     * 是否允许手势隐藏
     * @param b
     */
    fun setIsAutoHideView(b: Boolean) {
        autoHideView = b
        nAdapter?.autoHideView = autoHideView
    }

    fun size(): Int {
        return nList.size
    }

    /**
     * 清空
     */
    fun clear() {
        // Clears the search snapshot as well, so clearing the filter does not bring old rows back.
        nList.clear()
        // A cleared list stays cleared when a search filter on it is cleared.
        searchTmpList?.clear()
        App.uiThread { nAdapter?.notifyDataSetChanged() }
    }

    /**
     * 清空选择
     *
     * @param defaultColor
     */
    fun clearSelect(defaultColor: Int) {
        // A defaultColor of 0 leaves each row's colour unchanged and only clears selection.
        for (item in nList) {
            if (defaultColor != 0) {
                item.color = defaultColor
            }
            item.select = false
        }
        re()
    }

    /**
     * Asks the parent not to intercept touches whether b is true or false.
     */
    override fun setNestedScrollingEnabled(b: Boolean) {
        super.setNestedScrollingEnabled(b)
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true)
    }

    /**
     * 添加
     *
     * @param item
     */
    fun add(item: IListItem) {
        nList.add(item)
        searchTmpList?.add(item)
        // On the main thread the adapter is told at once that a row was inserted. Otherwise the
        // notification is posted to the UI thread, where the row may already have been laid out,
        // so that row is refreshed as changed.
        if (Fun.isMainThread()) {
            notifyInserted(nList.size - 1)
        } else {
            App.uiThread { nAdapter?.let { it.notifyItemChanged(nList.size - 1 + it.headerLayoutCount) } }
        }
    }

    /**
     * Always posts its notification, and unlike add(item), it does not add the item to the search
     * snapshot.
     */
    fun add(item: IListItem, position: Int) {
        nList.add(position, item)
        App.uiThread { notifyInserted(position) }
    }

    /**
     * Notifies on the calling thread.
     */
    fun add2(item: IListItem, position: Int) {
        nList.add(position, item)
        notifyInserted(position)
    }

    /**
     * A row inserted at [position] of nList sits after any header; the first row may take the
     * empty view's place, so the whole list is refreshed for it.
     */
    private fun notifyInserted(position: Int) {
        // Example: with one header, inserting at list index 2 notifies adapter position 3.
        if (nList.size == 1) nAdapter!!.notifyDataSetChanged()
        else nAdapter!!.notifyItemInserted(position + nAdapter!!.headerLayoutCount)
    }

    /**
     * Sends no notification, so call re() after a batch of these adds.
     */
    fun add2(item: IListItem) {
        nList.add(item)
    }

    /**
     * @param itemIndex 项的位置
     * @param position  1：下;-1：上
     */
    fun changePosition(itemIndex: Int, position: Int) {
        // Position values other than -1 and 1 do nothing. Moves are not sent to the adapter, so
        // call re() afterwards.
        if (itemIndex < 0) return
        if (itemIndex >= nList.size) return
        val item = nList[itemIndex]
        if (position == -1) {
            if (itemIndex == 0) {
                return
            }
            nList.removeAt(itemIndex)
            nList.add(itemIndex - 1, item)
        } else if (position == 1) {
            if (itemIndex == nList.size - 1) {
                return
            }
            nList.removeAt(itemIndex)
            nList.add(itemIndex + 1, item)
        }
    }

    /**
     * 移除行
     *
     * @param i
     */
    fun delItem(i: Int) {
        // Index -1 and indices at or past the size are ignored. The removed row is also dropped
        // from the search snapshot.
        if (nList.size > i && i != -1) {
            nList.removeAt(i).also { searchTmpList?.remove(it) }
            App.uiThread { nAdapter?.notifyDataSetChanged() }
        }
    }

    /**
     * Unlike delItem, this notifies nothing and leaves the search snapshot untouched.
     */
    fun delItem2(i: Int) {
        if (nList.size > i && i != -1) {
            nList.removeAt(i)
        }
    }

    fun setName(i: Int, name: String?) {
        if (nList.size < 1) return
        if (nList.size > i) {
            nList[i].name = name
            // re(i) refreshes adapter position i, with no header offset added.
            re(i)
        }
    }

    /**
     * 获取标题
     *
     * @param i
     * @return
     */
    fun getName(i: Int): String? {
        if (nList.size < 1) return null
        return if (nList.size > i) {
            nList[i].name
        } else null
    }

    /**
     * 获取地址
     *
     * @param i
     * @return
     */
    fun getUrl(i: Int): String? {
        if (nList.size < 1) return null
        return if (nList.size > i) {
            nList[i].url
        } else null
    }

    /**
     * Returns null for any index outside 0 until size, where getName and getUrl check only the
     * upper bound.
     */
    operator fun get(i: Int): IListItem? {
        return if (i > -1 && i < nList.size) {
            nList[i]
        } else null
    }

    /**
     * 获取行列表
     *
     * @return List<IListItem>
     */
    val list:MutableList<IListItem> get() {
        // Returns the live list. Edits made through it bypass every notification.
        return nList
    }

    /**
     * 将外部的列表赋值到当前列队中【更新列队】
     *
     * @param list
     */
    fun setList(list: List<IListItem>) {
        // The elements are copied into nList, so later changes to the passed list are not
        // reflected. They are read before nList is cleared, so the list itself can be passed.
        val items = list.toList()
        // Replaces nList only. An active search snapshot keeps its old rows.
        nList.clear()
        nList.addAll(items)
        App.uiThread { nAdapter!!.notifyDataSetChanged() }
    }

    fun getNames(): List<String> {
        val names: MutableList<String> = ArrayList<String>()
        for (item in nList) {
            val name: String = item.name
            names.add(name)
        }
        return names
    }

    /**
     * The first call saves the full list. When J.empty(string) is true, that list is restored and
     * the snapshot dropped. Otherwise the rows whose names contain the string are kept, and the
     * match is case-sensitive, so "Ap" does not match "apple".
     */
    fun search(string: String?) {
        if (searchTmpList == null) {
            searchTmpList = ArrayList<IListItem>()
            searchTmpList?.addAll(nList)
        }
        nList.clear()
        if (J.empty(string)) {
            nList.addAll(searchTmpList!!)
            searchTmpList = null
        } else {
            for (item in searchTmpList!!) {
                if (J.empty(item.name)) continue
                val name: String = item.name
                if (name.contains(string!!))
                    nList.add(item)
            }
        }
        re()
    }

    /**
     * 适配器刷新
     */
    fun re() {
        // Every row is rebound, so scroll-independent state such as selection is redrawn.
        App.uiThread { nAdapter?.notifyDataSetChanged() }
    }

    /**
     * 刷新行
     *
     * @param itemPostion 要刷新的postion
     */
    fun re(itemPostion: Int) {
        // Takes an adapter position, so with headers the caller must add the header count.
        App.uiThread { nAdapter?.notifyItemChanged(itemPostion) }
    }

    /**
     * Returns false for the first row. Otherwise it swaps the row with the one above and refreshes
     * both rows.
     */
    fun toPrev(position: Int): Boolean {
        if (position < 1) return false
        val item = nList[position]
        nList.removeAt(position)
        nList.add(position - 1, item)
        re(position)
        re(position - 1)
        return true
    }

    fun toNext(position: Int): Boolean {
        // Example: with 5 rows, position 3 moves down to 4, while position 4 returns false because
        // 4 > 3.
        if (position > nList.size - 2) return false
        val item = nList[position]
        nList.removeAt(position)
        nList.add(position + 1, item)
        re(position)
        re(position + 1)
        return true
    }


    override fun setOnTouchListener(listener: OnTouchListener) {
        super.setOnTouchListener(listener)
    }

    /**
     * Detaches the adapter's listeners and drops it. Methods that use nAdapter?. then do nothing,
     * and those that use !! throw.
     */
    fun kill() {
        nAdapter!!.onItemClickListener = null
        nAdapter!!.setOnLoadMoreListener(null)
        nAdapter!!.onItemLongClickListener = null
        nAdapter = null
        removeAllViews()
    }
}
