/*
 * Lets the user reorder a list of items by long-press dragging in a grid, then saves the new
 * order. onCreate sets up the IListView from the "rowSize" and "layout" extras and attaches an
 * ItemTouchHelper. It then fills the list according to the "type" extra: 14 comes from MenuUtils,
 * 15 from the ExtensionsSql table in position order, and any other type from a serialized "list"
 * extra. Each drag step reorders mList.list in place, and when a drag ends updata writes that
 * order to the storage chosen by the same "type".
 */
package cn.wellalix.activity

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.BookmarkSql
import cn.wellalix.config.sql.ExtensionsSql
import cn.wellalix.utils.Configs
import cn.wellalix.utils.MenuUtils
import cn.nr19.u.UColor
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar

import java.util.Collections

import me.imid.swipebacklayout.lib.app.SwipeBackActivity
import org.litepal.LitePal

class SortActivity : SwipeBackActivity() {

    lateinit var mList:IListView

    /**
     * Drives long-press dragging on mList; it is created and attached in onCreate.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    /**
     * Items loaded in onCreate and passed to mList.setList; later reordering goes through
     * mList.list.
     */
    private var nList: List<IListItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sort)
        findViewById<View>(R.id.btReturn).setOnClickListener { finish() }
        // The status and navigation bar icons turn dark when UColor.isDarkFont judges R.color.back
        // to need dark icons.
        val font = UColor.isDarkFont(getColor(R.color.back))
        ImmersionBar.with(this)
                .navigationBarDarkIcon(font)
                .statusBarDarkFont(font)
                .fitsSystemWindows(false)
                .navigationBarColorInt(getColor(R.color.back))
                .init()

        mList = findViewById<View>(R.id.list) as IListView

        // Defaults to one column when the caller passes no rowSize.
        mList.nRowSize = intent.getIntExtra("rowSize", 1)

        mList.inin(intent.getIntExtra("layout", R.layout.item_card_block))
        mList.setPadding(0, 0, 0, 100)

        // A plain tap reorders nothing; it only repeats the long-press drag hint.
        mList.nAdapter?.setOnItemClickListener { adapter, view, position ->
            App.echo("长按需要移动的项目1秒后即可进行拖动换位")
        }

        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                //首先回调的方法 返回int表示是否监听该方向
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT  //拖拽
                // Dragging is allowed in all four directions, so items can move across columns as
                // well as rows; the swipe flags are 0, so no item can be swiped away.
                return makeMovementFlags(dragFlags, 0)
            }

            //滑动事件
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            // 判断是否可以左右滑动
            override fun isItemViewSwipeEnabled(): Boolean {
                return false
            }

            // 判断是否可以拖动
            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            // ItemTouchHelper calls this each time the dragged view crosses another one; both
            // adapter positions are read before notifyItemMoved, so they still hold the pre-move
            // indexes.
            override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                //拖动事件
                //源ViewHolder;  拖拽到的目标ViewHolder
                var fromPosition = source.adapterPosition//得到拖动ViewHolder的position
                val toPosition = target.adapterPosition //得到目标ViewHolder的position

                //  更新UI
                if (Math.abs(fromPosition - toPosition) == 1) {
                    // Neighbouring positions need a single swap; longer jumps go through the loops
                    // below.
                    Collections.swap(mList.list, fromPosition, toPosition)// 是相邻的两个item交换
                } else if (fromPosition > toPosition) {
                    // Walks the dragged item toward the start one swap at a time, so each item in
                    // between moves one place later. Example: from 4 to 1 swaps (4,3), (3,2),
                    // (2,1); the item ends at 1 and the old items 1 to 3 end at 2 to 4.
                    while (fromPosition > toPosition) {
                        Collections.swap(mList.list, fromPosition, fromPosition - 1)// 不是相邻的两个item交换
                        fromPosition--;
                    }
                } else if (fromPosition < toPosition) {
                    // Mirror case for dragging toward the end; equal positions match no branch and
                    // leave the list unchanged.
                    while (fromPosition < toPosition) {
                        Collections.swap(mList.list, fromPosition, fromPosition + 1)// 不是相邻的两个item交换
                        fromPosition++;
                    }
                }
                //两个ViewHolder交换
                mList.nAdapter?.notifyItemMoved(source.adapterPosition, target.adapterPosition);
                // Returning true tells ItemTouchHelper that the move was applied.
                return true;//返回true表示执行拖动
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
            }

            // clearView runs once the drag interaction is over, so storage is written once per
            // drag rather than on every move step.
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                // 停止拖动后保存
                updata()
                super.clearView(recyclerView, viewHolder)
            }
        })
        // Attaching enables long-press dragging on mList's rows.
        itemTouchHelper!!.attachToRecyclerView(mList)

        // 14：菜单排序，15：扩展排序
        nList = when (intent.getIntExtra("type",0)) {
            14 -> {
                MenuUtils.getItemList()
            }
            15 -> {
                // Loads only id and name, sorted by the saved position column, so the list opens
                // in the order updata last stored.
                LitePal.select("id","name").order("position asc").find(ExtensionsSql::class.java).map { IListItem(it.id,it.name) }
            }
            else -> {
                // Every other type, 0 and 3 included, expects the items as a serializable "list"
                // extra. If the extra is missing or has the wrong type, the cast throws, an error
                // toast is shown and the screen closes before any list is set.
                try {
                    intent.getSerializableExtra("list") as MutableList<IListItem>
                }catch (e:Exception){
                    App.echo("加载列表失败")
                    finish()
                    return
                }
            }
        }

        mList.setList(nList)

        App.echo("长按需要移动的项目1秒后即可进行拖动换位。")
    }

    /**
     * Writes the current order of mList.list to the store picked by the intent's type; clearView
     * calls it after every drag.
     */
    private fun updata(){
        val type = intent.getIntExtra("type",0)
        // Type 0 has nothing to persist. Type 14 saves the menu order, type 3 the bookmark order,
        // type 15 the extension order.
        if(type == 0) return
        when(type){
            // Rows whose id matches no BookmarkSql record get null from find and are skipped.
            3->{
                // Each bookmark row takes its list index as its position.
                mList.list.forEachIndexed { i, item ->
                    LitePal.find(BookmarkSql::class.java, item.id.toLong())?.apply { position = i; save() }
                }
            }
            14->{
                // The menu order is stored under "menuList" as a JSON array of item names in list
                // order, such as ["A","B"].
                val strings = mutableListOf<String>()
                mList.list.forEach {
                    strings.add(it.name)
                }
                Configs.set("menuList",Gson().toJson(strings))
            }
            15->{
                // Works like type 3 but on ExtensionsSql, so the next type-15 load, ordered by
                // position, shows this order.
                mList.list.forEachIndexed { i, item ->
                    LitePal.find(ExtensionsSql::class.java, item.id.toLong())?.apply { position = i; save() }
                }
            }
        }
    }

    override fun finish() {
        super.finish()
    }

}
