/*
 * Presents the open windows in a bottom sheet where the user can add one, switch to one or close
 * one. Rows are rebuilt from the window list that App.uiThread supplies, one row per window in the
 * same order, so a row position is also the window index passed to setCurWindow and delWindow. The
 * list is refilled shortly after each resume. Closing a row removes the row first, then the
 * window, then resets the selection mark.
 */
package cn.wellalix.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.page.Page
import cn.wellalix.utils.PageUtils
import cn.nr19.u.UText
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * 窗口
 */
class WindowDia : BottomSheetDialogFragment() {
    /**
     * Set in onCreateView. delItem, re and setSelected all read it, so none of them may run before
     * the view exists.
     */
    lateinit var mList: IListView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.dia_window,null)
        // Adding opens a new window on the page returned by PageUtils.getHomePage() and closes the
        // sheet.
        root.findViewById<View>(com.wwwie.wow.R.id.buttonAdd).setOnClickListener {  App.uiThread { ctx ->
            ctx.addWindow(PageUtils.getHomePage())
            dismiss()
        } }

        mList = root.findViewById(R.id.list)
        mList.run {
            setIsAutoHideView(false)
            inin(R.layout.item_window_item)
            nAdapter!!.name_notselect_color = App.getColor(R.color.msg)
            nAdapter!!.name_selected_color = App.getColor(R.color.select)
        }
        mList.nAdapter!!.setOnItemClickListener { a, v, i ->

            dismiss()
            // The sheet is dismissed first, then the clicked row position is used directly as the
            // window index.
            App.uiThread { it.setCurWindow(i) }
        }
        mList.nAdapter!!.setOnItemChildClickListener { a, v, i ->
            when(v.id){
                // Only the child with id button reacts, and it closes that window the same way a
                // swipe does.
                R.id.button -> delItem(i)
            }
        }
        mList.overScrollMode = View.OVER_SCROLL_NEVER



        // Drag flags are zero and long-press drag is off, so rows cannot be reordered. onMove only
        // logs and returns false.
        val helper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val dragFlags = 0
                val swipeFlags = ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
                return makeMovementFlags(dragFlags, swipeFlags)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                App.log("onMove", target.adapterPosition, viewHolder.adapterPosition)
                return false
            }

            /**
             * 左右滑动回调
             * @param viewHolder ViewHolder
             * @param direction ItemTouchHelper.LEFT 向左滑动
             * ItemTouchHelper.RIGHT 向右滑动
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                when(direction){
                    // Either swipe direction closes the window at the swiped position.
                    ItemTouchHelper.LEFT , ItemTouchHelper.RIGHT -> delItem(viewHolder.adapterPosition)
                }

            }

            override fun isLongPressDragEnabled(): Boolean {
                return false
            }

            override fun isItemViewSwipeEnabled(): Boolean {
                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {

            }

        })
        helper.attachToRecyclerView(mList)
        return root
    }
    private fun delItem(position: Int){
        // The row is removed first so that size() reflects the removal. With one row left,
        // deleting it gives size 0 and the sheet closes, but the window deletion and reselection
        // are still posted afterwards.
        mList.delItem(position)
        App.log("size",mList.size())
        if(mList.size()==0){
            dismiss()
        }
        App.uiThread {
            it.delWindow(position)
            // The reselection runs after delWindow, so the mark follows whichever index is current
            // once the window is gone.
            setSelected(it.getCurWindowIndex())
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            (view!!.parent.parent.parent as View).fitsSystemWindows = false
            val parent = view!!.parent as ViewGroup
            parent.setBackgroundResource(android.R.color.transparent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * 设置dialog的导航栏为白色
     * @param dialog
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        window?.let {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)
            val dimDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)
            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            // Layer 1, the white rectangle, is inset from the top by the full display height, so
            // it covers only the area below that height, while the uncoloured layer 0 spans the
            // rest.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)
            window.setBackgroundDrawable(windowBackground)
        }
    }

    override fun onResume() {
        super.onResume()
        // Waits 50 ms on a background thread, then re() posts the rebuild to the UI thread.
        App.thread2 {
            Thread.sleep(50)
            re()
        }

    }
    private fun re(){
        App.uiThread {
            // The list is cleared and refilled from winList each time, so the rows match the
            // current windows.
            mList.clear()
            it.winList().forEach { ft ->
                val page = ft.cur()
                // A window with no current page gets a blank row, so row positions stay window
                // indices.
                if(page!=null){
                    mList.add(getItem(page))
                }else mList.add(IListItem())
            }
            setSelected(it.getCurWindowIndex())
        }

    }
    private fun getItem(p: Page): IListItem {
        return IListItem().apply {
            name = p.PAGE_NAME
            msg = p.PAGE_URL
            var first = p.PAGE_URL
            // A URL of exactly m:home gets the bundled home icon. Other URLs starting with http
            // get a favicon address, and anything else gets no image.
            when(first){
                "m:home" -> {
                    imgId = R.mipmap.ic_home_windowdia
                    msg = "m:home"
                }
                else -> {
                    if(first.startsWith("http")){
                        // The address is the result of UText.Left(url, 9, "/") with /favicon.ico
                        // appended, or the whole URL plus /favicon.ico when that call returns
                        // null.
                        img = (UText.Left(p.PAGE_URL,9,"/")?:p.PAGE_URL)+"/favicon.ico"
                    }
                }
            }

        }
    }

    fun setSelected(index: Int){
        App.uiThread {
            // Every row is unmarked first, so at most one row stays selected. An index of -1 or
            // one past the end, such as 3 with three rows, leaves none selected.
            mList.list.forEach { it.select=false }
            if(index!=-1){
                if(index < mList.size()){
                    mList.get(index)!!.select = true
                }
            }
            // Redraws the rows so the changed marks show.
            mList.re()
        }

    }
}
