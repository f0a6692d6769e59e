/*
 * Lays out tag items as wrapped rows of inflated child views and keeps track of one highlighted
 * item. inin must run first, because it sets the item layout, the selected and unselected colours
 * and the background drawables. add inflates one view per IListItem, fills its name, msg and img
 * views, stores the view on the item and attaches it. setSelected, cancelSelected and recolor keep
 * mCutSelectItem (-1 for none) in step with each view's text colour, background and optional tint,
 * while del and clear shift or reset that index. onMeasure groups children into lines and records
 * their sizes, and onLayout reads those lines to place each child.
 */
package cn.wellalix.utils.view

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.J
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem

/**
 * 标签列表视图
 */
class TagListView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : ViewGroup(context, attrs, defStyle) {
    /**
     * 列表
     */
    private val mList = ArrayList<IListItem>()
    /**
     * 行子项视图
     */
    private val mLineViews: MutableList<MutableList<View>> = ArrayList()
    /**
     * 行高
     */
    private val mLineHeight: MutableList<Int> = ArrayList()
    /**
     * 行宽
     */
    private val mLineWidth: MutableList<Int> = ArrayList()
    /**
     * 当前选中项
     */
    var mCutSelectItem = 0

    /**
     * 项颜色
     */
    var nColorNotSelected = 0
    /**
     * recolor sets this as the name text colour of the selected item. It is also the image tint
     * when nDrawImageSelectedTind is on. inin loads both colours.
     */
    var nColorSelected = 0
    /**
     * 是否染色选中项的图片
     */
    var nDrawImageSelectedTind = false
    var scroll = false
    /**
     * 标记
     */
    var sign = 0
    /**
     * 列表项布局
     */
    private var nLayout = 0

    /**
     * recolor puts these backgrounds on a child view with id drbk. A value of 0 leaves the
     * background untouched.
     */
    var bk_dw_selected_resId = 0
    var bk_dw_notselected_resId = 0

    /**
     * 初始化，定义项布局/项颜色
     *
     * @param res 项布局
     */
    fun inin(res: Int) {
        // Must run before add, because add inflates nLayout for every item. setTheme calls this
        // again with the stored layout.
        nLayout = res

        nColorSelected = App.getColor(R.color.select)
        nColorNotSelected = App.getColor(R.color.text)
        bk_dw_selected_resId = R.drawable.item_tag_select
        bk_dw_notselected_resId = R.drawable.item_tag
    }

    /**
     * 添加新项
     * @param item 项
     */
    fun add(item: IListItem) {

        // The view is inflated with no parent, so the layout root's own params are dropped and
        // addView below gives it wrap_content FrameLayout params.
        val view = View.inflate(context,nLayout,null)
        if (!J.empty(item.name) && !J.empty(view,R.id.name))
            UView.getTextView(view,R.id.name).text =  item.name

        if (!J.empty(item.msg) && !J.empty(view,R.id.msg))
            UView.getTextView(view,R.id.msg).text =  item.msg

        if (!J.empty(item.imgId) && !J.empty(view,R.id.img))
            UView.getImageView(view,R.id.img).setImageResource(item.imgId)

        // The id is the item's index at insertion. Both click listeners get the item's current
        // index as pos, which shifts when an item before it is deleted.
        view.id = mList.size
        view.setOnClickListener { onItemClickListener?.invoke(view,mList.indexOf(item),item) }
        view.setOnLongClickListener {
            onItemLongClickListener?.invoke(view,mList.indexOf(item),item)
            // Returning true consumes the long click, so no click follows it.
            true
        }
        item.view = view
        mList.add(item)
        // The item is already in mList before this block attaches its view.
        App.uiThread {
            addView(view,FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT))
            postInvalidate()
        }
    }

    fun add(ls: List<IListItem>) {
        ls.forEach { j ->
            add(j)
        }
    }

    /**
     * 设定指定位置的子项高亮
     * @param position
     */
    fun setSelected(position: Int) {
        // An out-of-range position throws inside the try and is only printed. cancelSelected has
        // already run by then, so the old highlight is cleared and nothing new is selected.
        try {
            cancelSelected()
            mList[position].select = true
            mCutSelectItem = position
            recolor(position, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setSelected(item: IListItem) {
        // Items are matched by id, not by reference, and the first match is selected. If nothing
        // matches, the selection stays as it was.
        mList.forEachIndexed { index, infoListItem ->
            if(infoListItem.id == item.id){
                setSelected(index)
                return
            }
        }
    }

    /**
     * 取消当前选中项，用于选择到非列表项
     */
    fun cancelSelected() {
        // mCutSelectItem starts at 0, so the first call recolors item 0, if it exists, as not
        // selected.
        if (mCutSelectItem != -1) recolor(mCutSelectItem, false)
        mCutSelectItem = -1
    }

    /**
     * 对项进行染色
     * @param position
     * @param selected 是否选中
     */
    fun recolor(position: Int, selected: Boolean) {
        // This guard turns -1 or a stale position into a no-op.
        if (position < 0 || position > mList.size - 1) {
            return
        }
        var _color = nColorSelected
        var reID = bk_dw_selected_resId
        if (!selected) {
            _color = nColorNotSelected
            reID = bk_dw_notselected_resId
        }
        UView.getTextView(mList[position].view, R.id.name).setTextColor(_color)
        // The background step is skipped when the resource id is zero or the layout has no drbk
        // view.
        if(reID != 0 && mList[position].view.findViewById<View>(R.id.drbk) != null){
            mList[position].view.findViewById<View>(R.id.drbk).setBackgroundResource(reID)
        }
        //染色图标
        if (nDrawImageSelectedTind) {
            val image_view = mList[position].view.findViewById<View>(R.id.img)
            if (image_view != null && image_view is ImageView) UView.setTint(image_view, _color)
        }
    }

    /**
     * Returns the backing list itself, so later add, del and clear calls show through it.
     */
    fun getList(): List<Any> {
        return mList
    }

    operator fun get(position: Int): IListItem {
        return mList[position]
    }

    fun getView(): View {
        return this
    }

    fun refresh() {}
    fun setTheme(themeId: Resources.Theme?) {
        // Reloads the colours and drawables. Items already shown keep their old colours until
        // recolor runs for them.
        inin(nLayout)
    }

    private var onItemClickListener:((view:View,pos:Int,item:IListItem)->Unit)? = null
    fun setOnItemClickListener(listener:(view:View,pos:Int,item:IListItem)->Unit){
        onItemClickListener = listener
    }

    private var onItemLongClickListener:((view:View,pos:Int,item:IListItem)->Unit)? = null
    fun setOnItemLongClickListener(listener:(view:View,pos:Int,item:IListItem)->Unit){
        onItemLongClickListener = listener
    }

    fun refresh(position: Int) {
        if (position < 0 || position >= mList.size) {
            return
        }
        // Only the name text is refreshed; msg and img stay as they were inflated.
        if (UView.getTextView(mList[position].view, R.id.name) != null) {
            UView.getTextView(mList[position].view, R.id.name).text = mList[position].name
        }
    }

    /**
     * 删除指定项
     * @param position
     */
    fun del(position: Int) {
        if (position > -1 && position < mList.size) {
            // The view and the item are removed together, and the selection index follows its item.
            removeView(mList[position].view)
            mList.removeAt(position)
            // Example: with item 3 selected, deleting 1 moves the selection to 2, deleting 3 sets
            // it to -1, and deleting 5 leaves it at 3.
            if (position < mCutSelectItem) mCutSelectItem-- else if (position == mCutSelectItem) mCutSelectItem = -1
        }
    }
    fun clear() {
        // mList is emptied before cancelSelected runs, so its recolor call fails the range check
        // and returns, and only the index is reset to -1.
        mList.clear()
        removeAllViews()
        cancelSelected()
    }

    /**
     * 测量校正自己的大小，计算行高，行宽
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 父容器的大小
        var sizeWidth = MeasureSpec.getSize(widthMeasureSpec)
        // 模式（只测量，精确，最多）
        val modeWidth = MeasureSpec.getMode(widthMeasureSpec)
        val sizeHeight = MeasureSpec.getSize(heightMeasureSpec)
        val modeHeight = MeasureSpec.getMode(heightMeasureSpec)

        // 之前遗留的数据要清空
        mLineHeight.clear()
        // These lists are rebuilt on each measure pass and onLayout reads them, so layout uses the
        // grouping from the latest measure.
        mLineViews.clear()
        mLineWidth.clear()

        // 所有行的总高度
        var totalHeight = 0
        // 1.测量子view
        for (i in 0 until getChildCount()) {
            // Every child must carry MarginLayoutParams, which add supplies through
            // FrameLayout.LayoutParams. A child with plain LayoutParams makes the casts here and
            // in onLayout fail.
            val childView = getChildAt(i)
            measureChild(childView, widthMeasureSpec, heightMeasureSpec) // 测量子view的宽和高
            val widthSize = childView.measuredWidth
            val heightSize = childView.measuredHeight
            // 得到子view的MarginLayoutParams(包含外边框的距离)
            val lp = childView.layoutParams as MarginLayoutParams
            // childView的外边框宽
            val childWidth = widthSize + lp.leftMargin + lp.rightMargin
            var lineIndex = -1
            // 2.1挑选合适位置，找一行，行能放得下此view
            for (j in mLineWidth.indices) {
                // The free width leaves out horizontal padding. The test is strict, so a child
                // that would fill a line exactly starts a new one.
                val viewMaxWidth = sizeWidth - paddingLeft - paddingRight
                // 如果当前行的宽度加上childView的宽度小于viewMaxWidth的话就是一行
                if (mLineWidth[j] + childWidth < viewMaxWidth) {
                    lineIndex = j
                    break
                }
            }

            // 2.2 新建一行，把该item放在新的一行
            var childViews: MutableList<View>
            // When no existing line fits, or none exists yet, a new line opens. A child wider than
            // the free width still gets a line of its own, which then exceeds that width.
            if (lineIndex == -1) {
                childViews = ArrayList()
                // 新开辟一行, 把childView加进一个新行里
                childViews.add(childView)
                mLineViews.add(childViews)
                mLineWidth.add(0)
                mLineHeight.add(0)
                lineIndex = mLineViews.size - 1
            } else {
                // 2.3 放在历史的index上
                childViews = mLineViews[lineIndex];
                childViews.add(childView)
            }

            // 不断的叠加当前的mLineWidth[lineIndex]
            mLineWidth[lineIndex] = (mLineWidth[lineIndex] + widthSize + lp.rightMargin + lp.leftMargin);
            // 比较mLineHeight[lineIndex]和heightSize+上下边框
            mLineHeight[lineIndex] = Math.max(mLineHeight[lineIndex], heightSize + (lp.bottomMargin + lp.topMargin));
        }

        // 所有子view摆放完毕后实际也就得到了整个容器的高,最大的记录宽，最后把当前容器重新设置Measured view的宽和高
        totalHeight = (totalHeight + paddingTop + paddingBottom
                +mLineHeight.sum())

        // 2.4 宽度模式不是精确时以内边距为初始宽度，再取最宽的行
        if (modeWidth != MeasureSpec.EXACTLY) {
            // Line widths do not include padding. For a non-exact mode the result is the larger of
            // the padding sum and the widest line: with padding 8+8 and lines of 120 and 90, the
            // width is 120. With EXACTLY the spec size is kept unless some line is wider.
            sizeWidth = 0 + paddingLeft + paddingRight
        }
        for (lineWidth in mLineWidth) {
            if (sizeWidth < lineWidth) {
                sizeWidth = lineWidth;
            }
        }

        // The height is the vertical padding plus the summed line heights, whatever the height
        // spec's mode or size.
        setMeasuredDimension(sizeWidth, totalHeight);
    }

    /**
     * 按行摆放所有子view
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed from the lines built in onMeasure, and l, t, r, b are not used. Each
        // line starts at paddingLeft, and its children share the top curT plus their own top
        // margin.
        var curL = paddingLeft
        var curT = paddingTop

        for (i in mLineHeight.indices) {
            val lineHeight = mLineHeight[i]
            // 当前行的views和高度
            val childViews = mLineViews[i]
            // 遍历当前行中的view
            for (j in childViews.indices) {
                val childView = childViews[j]
                val lp = childView.layoutParams as MarginLayoutParams
                // 当前childView左上角的位置
                val lc = curL + lp.leftMargin
                val tc = curT + lp.topMargin
                // 当前childView右下角的位置
                val rc = lc + childView.measuredWidth
                val bc = tc + childView.measuredHeight
                childView.layout(lc, tc, rc, bc)
                // 行不断的把前一个childView的宽度加上
                curL += lp.leftMargin + childView.measuredWidth + lp.rightMargin
            }
            // l刷新, 把当前行的高度加上
            curL = paddingLeft
            // The next line starts lower by this line's height, which already includes the tallest
            // child's vertical margins.
            curT += lineHeight
        }
    }

}
