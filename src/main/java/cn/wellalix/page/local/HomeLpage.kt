/*
 * Shows a home page grid of saved shortcut tiles loaded from the LitePal table `HomeItemSql`, with
 * an extra add tile appended last, plus an optional logo and background image taken from
 * `AppInfo`. `HomeItemAdapter.mode` is the shared switch between normal use (0), where a tap opens
 * a tile's URL, and edit mode (1), where tiles can be edited, deleted and dragged. The
 * `ItemTouchHelper` callback reorders `nList` in memory during a drag and writes the new order
 * back to each row's `position` when the drag ends. `dispatchTouchEvent` watches vertical swipes
 * in normal mode, fading the content as the finger travels; a long enough swipe up or down opens
 * the bookmark or search page, and `resu` restores the views afterwards.
 */
package cn.wellalix.page.local

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.ItemTouchHelper

import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.activity.ScanActivity
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.config.type.DataType
import cn.wellalix.dialog.AddHomeItemDialog
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.Pw
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UView
import cn.nr19.u.view.list.IGridLayoutManager

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.Collections

import kotlinx.android.synthetic.main.lpage_home.view.*

import org.litepal.LitePal

/**
 * `onReload` runs both from `init` and from every `onResume`, so the grid is rebuilt from the
 * database each time the page returns.
 */
class HomeLpage(context: Context):LocalChildPage(context) {

    /**
     * Backing list shared with `nAdapter`; after `onReload` its last element is always the
     * synthetic add tile with `position == -1`.
     */
    var nList = mutableListOf<HomeItemSql>()
    var nAdapter = HomeItemAdapter(R.layout.item_home_item,nList)
    /**
     * Alpha that `resu` restores on the list, logo and search bar after a swipe gesture ends.
     */
    var defaultAlpha = 0.95f
    /**
     * Set at the end of `init` to `AppInfo.height / 30`; `dispatchTouchEvent` divides swipe
     * distance by it to count blocks.
     */
    private var touchBlockHeight = 0 // 每个滑动区块的高度

    init {
        View.inflate(context, R.layout.lpage_home,this)
        ButterKnife.bind(this, this)
        listView.layoutManager = IGridLayoutManager(context,5)
        listView.adapter = nAdapter
        listView.overScrollMode = View.OVER_SCROLL_NEVER
        // Tap handling depends on both the tile and the mode: the add tile opens the add dialog,
        // normal mode loads the URL, and edit mode opens the editor.
        nAdapter.setOnItemClickListener { adapter, view, position ->
            var item = nList[position]
            if (item.position == -1) {
                App.uiThread {
                    val m = AddHomeItemDialog()
                    m.show(it.supportFragmentManager,"addhomeitem")
                    // Reloading when the dialog is dismissed lets a newly added row show up in the
                    // grid.
                    m.nDismissListener = { onReload() }
                }
            } else {
                if (nAdapter.mode == 0) {
                    Manager.load(item.url)
                } else {
                    // This one hard-coded URL is refused editing with a notice, and the delete
                    // handler below refuses it in the same way.
                    if (item.url == "http://a.sponsor.example/home.html") {
                        DiaUtils.text("唯一赞助商链接，不支持编辑，其它标签均可编辑删除，谢谢理解。")
                        return@setOnItemClickListener
                    }
                    AppUtils.editItem(App.getString(R.string.edit),item) {
                        onReload()
                    }
                }
            }
        }
        // A long press switches normal mode to edit mode; returning false leaves the event
        // unconsumed.
        nAdapter.setOnItemLongClickListener { adapter, view, position ->
            if (nAdapter.mode == 0)
                setMode(1)
            false
        }
        // The delete button only gets a click listener in edit mode (see `convert`), so this fires
        // only there.
        nAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.btnDelete) {
                var sql = nList[position]
                if (sql.url == "http://a.sponsor.example/home.html") {
                    DiaUtils.text("唯一赞助商链接，暂不支持删除，其它标签均可编辑删除，谢谢理解。")
                    return@setOnItemChildClickListener
                }
                // Removes the database row first, then the list entry; the full refresh re-binds
                // every tile after the index shift.
                sql.delete()
                nList.removeAt(position)
                nAdapter.notifyDataSetChanged()
            }
        }
        // Long-press dragging is on and swiping is off, so tiles can only be reordered, never
        // swiped away.
        var touch = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun isLongPressDragEnabled(): Boolean {
                return true;
            }

            override fun isItemViewSwipeEnabled(): Boolean {
                return false;
            }

            override fun getMovementFlags(
                recyclerView: androidx.recyclerview.widget.RecyclerView,
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder
            ): Int {
                val position = viewHolder.adapterPosition
                // The add tile and every tile in normal mode get zero flags, which makes them
                // impossible to drag.
                return if (nAdapter.mode == 0 || nList[position].position == -1)
                    makeMovementFlags(0, 0)
                else
                    makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0);
            }

            // Moves the dragged item to the target index by shifting the items in between. For
            // example, m=4 and e=1 swaps (4,3), (3,2) and (2,1), so the item lands at 1 and items
            // 1–3 move down one place.
            override fun onMove(
                recyclerView: androidx.recyclerview.widget.RecyclerView,
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
                target: androidx.recyclerview.widget.RecyclerView.ViewHolder
            ): Boolean {
                App.log("onMove",target.adapterPosition,viewHolder.adapterPosition)
                var m = viewHolder.adapterPosition
                var e = target.adapterPosition
                // Refusing the add tile as a target keeps it fixed at the end of the grid.
                if (nList[e].position == -1)
                    return false
                var me = Math.abs(m - e)
                if (me == 1) {
                    Collections.swap(nList,m,e)
                } else if (me > 1) {
                    if (m > e) {
                        while (m > e) {
                            Collections.swap(nList,m,--m)
                        }
                    } else if (m < e) {
                        while (m < e) {
                            Collections.swap(nList,m,++m)
                        }
                    }
                }
                nAdapter.notifyItemMoved(
                    viewHolder.adapterPosition,
                    target.adapterPosition
                );
                return true
            }

            override fun onSwiped(
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
                direction: Int
            ) {
            }

            override fun onSelectedChanged(
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder?,
                actionState: Int
            ) {

            }

            // Runs once the drag is released. It renumbers every real tile by its list index and
            // saves it, so the next `onReload` (which orders by position) shows the same order.
            override fun clearView(
                recyclerView: androidx.recyclerview.widget.RecyclerView,
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder
            ) {
                super.clearView(recyclerView, viewHolder)
                nAdapter.notifyDataSetChanged()
                // `i` counts the add tile too, but that tile is always last, so real tiles get 0,
                // 1, 2 and so on. For [A, B, add], A gets 0 and B gets 1.
                var i = 0;
                // 移动完成后的保存排序
                nList.forEach {
                    if (it.position != -1) {
                        it.position = i;
                        it.save()
                    }
                    i++;
                }
            }
        });
        touch.attachToRecyclerView(listView)
        btnComplete.visibility = View.GONE
        resu(1)
        onReload()
        touchBlockHeight = AppInfo.height / 30
    }

    /**
     * Both search-bar targets open the search page, the complete button leaves edit mode, and scan
     * opens the scanner.
     */
    @OnClick(R.id.btnInputback,R.id.btnInputSearchIcon,R.id.btnScan,R.id.btnComplete)
    fun onClick(view: View){
        when(view.id) {
            R.id.btnInputback,R.id.btnInputSearchIcon -> {
                App.uiThread {
                    it.showSearch()
                }
            }
            R.id.btnComplete -> {
                setMode(0)
            }
            R.id.btnScan -> {
                // `Pw` is handed the camera permission and a callback taking a Boolean; the
                // scanner is started for a result only when that Boolean is true.
                Pw({
                    if (it) {
                        App.uiThread {
                            it.startActivityForResult(Intent(context, ScanActivity::class.java),DataType.ACTIVITY_SCAN)
                        }
                    }
                }, Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * Queries rows on a background thread ordered by `position` ascending, then replaces `nList`
     * on the UI thread with those rows plus a fresh add tile.
     */
    override fun onReload() {
        App.thread {
            // 加载 DB 中的快捷方式数据
            var list = LitePal.order("position asc").find(HomeItemSql::class.java)
            // 加载额外添加按钮
            var sql = HomeItemSql()
            sql.position = -1
            sql.icon = "m:item_add"
            // The grid reads nList on the UI thread, so it is changed there.
            App.uiThread {
                nList.clear()
                nList.addAll(list)
                nList.add(sql)
                nAdapter.notifyDataSetChanged()
            }
        }
        // The logo and background updates run on the calling thread, so they can finish before the
        // list swap posted above.
        if (!J.empty(AppInfo.homeLogo)) {
            AppUtils.setImageView(context,imgLogo,AppInfo.homeLogo)
            imgLogo.visibility = View.VISIBLE
        } else
            imgLogo.visibility = View.GONE

        if (!J.empty(AppInfo.homeBackImage)) {
            imageBack.visibility = View.VISIBLE
            AppUtils.setImageView(context,imageBack,AppInfo.homeBackImage)
        } else {
            imageBack.visibility = View.GONE
        }
    }

    /**
     * Binds one tile: either an image icon, or a coloured card showing the first character of the
     * name, plus a delete button that is visible only in edit mode.
     */
    class HomeItemAdapter(layoutResId: Int, data: MutableList<HomeItemSql>) : BaseItemDraggableAdapter<HomeItemSql, BaseViewHolder>(layoutResId, data) {

        /**
         * 0 is normal mode and 1 is edit mode; `setMode` writes it and the click, drag and touch
         * code all read it.
         */
        var mode = 0;

        override fun convert(helper: BaseViewHolder, item: HomeItemSql) {
            var back = helper.getView<CardView>(R.id.imgback)
            helper.setText(R.id.name,item.name)
            // An empty icon or one starting with `#` means a colour tile, where the icon string is
            // used as the card colour.
            if (item.icon == "" || item.icon.startsWith("#")) {
                helper.getView<View>(R.id.img).visibility = View.GONE
                helper.getView<View>(R.id.textimg).visibility = View.VISIBLE
                // If `UText.Left` returns null, the tile shows "M" instead.
                helper.setText(R.id.textimg,UText.Left(item.name,1)?:"M")
                var list = arrayOf("#F09C9C9C","#F0913F84","#F0DF294F","#F0FEAB45","#F0FE844F","#F08F8AF3"
                    ,"#F00086F1","#F0BB683C","#F0D9AF6C","#F0828EBA")
                back.visibility = View.VISIBLE
                // An empty icon gets a random colour from the list, and that colour is saved, so
                // the tile keeps the same colour on later binds.
                if (!item.icon.startsWith("#")) {
                    item.icon = list[Fun.随机数(0,list.size-1)]
                    item.save()
                }
                // If the stored colour cannot be parsed, a fixed fallback colour from the list is
                // used instead; this fallback is not saved.
                try {back.setCardBackgroundColor(Color.parseColor(item.icon))}catch (e:Exception) {item.icon = "#F08F8AF3";back.setCardBackgroundColor(Color.parseColor(item.icon))};
            } else {
                helper.getView<View>(R.id.img).visibility = View.VISIBLE
                helper.getView<View>(R.id.textimg).visibility = View.GONE
                back.visibility = View.GONE
                // When `setImageView` reports failure, the tile falls back to the text tile.
                // Because the icon string then does not start with `#`, it is replaced by a random
                // colour and saved, and later binds take the colour branch directly.
                if (!AppUtils.setImageView(mContext,helper.getView(R.id.img),item.icon)) {
                    helper.getView<View>(R.id.img).visibility = View.GONE
                    helper.getView<View>(R.id.textimg).visibility = View.VISIBLE
                    helper.setText(R.id.textimg,UText.Left(item.name,1)?:"M")
                    var list = arrayOf("#F09C9C9C","#F0913F84","#F0DF294F","#F0FEAB45","#F0FE844F","#F08F8AF3"
                        ,"#F00086F1","#F0BB683C","#F0D9AF6C","#F0828EBA")
                    back.visibility = View.VISIBLE
                    if (!item.icon.startsWith("#")) {
                        item.icon = list[Fun.随机数(0,list.size-1)]
                        item.save()
                    }
                    try {back.setCardBackgroundColor(Color.parseColor(item.icon))}catch (e:Exception) {item.icon = "#F08F8AF3";back.setCardBackgroundColor(Color.parseColor(item.icon))};
                }
            }

            // Views are recycled, so the delete button visibility is set on every bind rather than
            // only when it should be shown.
            if (mode == 1) {
                if (item.position != -1) {
                    helper.getView<View>(R.id.btnDelete).visibility = View.VISIBLE
                    helper.addOnClickListener(R.id.btnDelete)
                } else
                    helper.getView<View>(R.id.btnDelete).visibility = View.GONE
            } else
                helper.getView<View>(R.id.btnDelete).visibility = View.GONE
        }

    }

    /**
     * Refreshes all tiles so delete buttons appear or disappear, and shows the complete button
     * only in edit mode.
     */
    fun setMode(mode:Int) {
        nAdapter.mode = mode
        nAdapter.notifyDataSetChanged()
        if (mode == 1) {
            btnComplete.visibility = View.VISIBLE
        } else {
            btnComplete.visibility = View.GONE
        }
    }

    private var touchSlideBlockSize = 0 // 滑动经过的区块数
    private var downY = 0f // touch down 时Y坐标
    private var downX = 0f
    /**
     * Once `touchType` is -1, every event is ignored until the next `ACTION_DOWN` resets it.
     */
    private var touchType = 0; // 0默认，1需要切换到书签，2需要切换到建议页 -1不再动作
    /**
     * Only observes touches: it always passes the event on to `super`, so the grid and child views
     * still receive every touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.apply {
            // touch 仅在非编辑模式下生效
            if (nAdapter.mode != 0 || (touchType == -1 && action != MotionEvent.ACTION_DOWN)) {
                return@apply
            }
            when(action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = rawX
                    downY = rawY
                    touchType = 0
                    touchSlideBlockSize = 0
                }
                MotionEvent.ACTION_MOVE -> {
                    // A positive value means the finger has moved up since `downY`.
                    var space = downY - rawY
                    // 处理滑动，touchtype 不为0表示已被接管处理，不再判断
                    when(touchType) {
                        0 -> {
                            // The first vertical move of more than 15 px picks the direction, and
                            // `downY` is then reset so later distances are measured from that
                            // point.
                            if (Math.abs(space) > 15) {
                                if (space > 0)
                                    touchType = 1
                                else
                                    touchType = 2
                                // 滑动规则接收后，将其坐标初始化。
                                downY = rawY
                                return@apply
                            }
                            // 同时取消垂直滑动，不影响原有body的滑动操作。
                            if (Math.abs(rawX - downX) > 15) {
                                touchType = -1
                            }
                        }
                        else -> { // 拉起显示书签，放下显示建议
                            // `m` is the distance travelled in the captured direction, clamped to
                            // 0 when the finger goes back past the capture point.
                            var m = if (touchType == 1) { // 上划
                                if (space < 0) 0f else space
                            } else // 下划
                                if (space > 0) 0f else Math.abs(space)
                            // Counts the blocks swiped. For example, with `touchBlockHeight` 60
                            // and `m` 330, `k` is 5, which fully fades the views and meets the
                            // release threshold.
                            var k = (m / touchBlockHeight).toInt()
                            // Any move where the block count drops below the last recorded value
                            // sets it to 0, so releasing right after pulling back triggers
                            // nothing; a later move sets it to the current count again.
                            touchSlideBlockSize = if (k >= touchSlideBlockSize) { k } else { 0 }
                            // The fade is capped at 5 blocks, so alpha goes from 1 down to 0 in
                            // steps of 0.2.
                            var x = (if (k > 5) 5 else k)
                            UView.setAlphaAllView(listView,1 - x / 5f)
                            UView.setAlphaAllView(imgLogo,1 - x / 5f)
                            // 向上滑时淡化搜索栏，向下滑时调整其底部边距。
                            if (touchType  == 1)
                                UView.setAlphaAllView(frameSearchdiv,1 - x / 5f)
                            else {
                                var layout = frameSearchdiv.layoutParams as RelativeLayout.LayoutParams
                                // For example, `m` = 100 gives a bottom margin of 10 dp minus 20
                                // px, so the bar's bottom margin shrinks as the finger travels
                                // down.
                                layout.bottomMargin = Fun.dip2px(context,10) - m.toInt() / 5
                                frameSearchdiv.layoutParams = layout
                            }
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // A release with no counted blocks leaves the views as they are, since nothing
                    // was faded.
                    if (touchSlideBlockSize == 0) {
                        return@apply
                    }
                    // Five or more blocks opens search for a downward swipe, or the bookmark page
                    // for an upward one, and delays the restore to 500 ms; a shorter swipe
                    // restores after 10 ms.
                    if (touchSlideBlockSize >= 5) {
                        if (touchType == 2) { // 向下
                            App.uiThread {
                                it.showSearch()
                            }
                        } else { // 向上
                            Manager.load("dia:bookmark")
                        }
                        resu(500)
                    } else {
                        resu(10)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Posts the restore with a delay of `time` ms: alpha goes back to `defaultAlpha` and the
     * search bar's bottom margin to 0. `init` calls it with 1 so the starting alpha is
     * `defaultAlpha` rather than 1.
     */
    fun resu(time:Int) {
        postDelayed({
            UView.setAlphaAllView(listView,defaultAlpha)
            UView.setAlphaAllView(imgLogo,defaultAlpha)
            UView.setAlphaAllView(frameSearchdiv,defaultAlpha)
            var layout = frameSearchdiv.layoutParams as RelativeLayout.LayoutParams
            layout.bottomMargin = Fun.dip2px(context,0)
            frameSearchdiv.layoutParams = layout
        },time.toLong())
    }

    /**
     * Back first leaves edit mode and consumes the press; in normal mode it returns false, leaving
     * the press unhandled.
     */
    override fun onBack(): Boolean {
        if (nAdapter.mode != 0) {
            setMode(0)
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        onReload()
    }

}
