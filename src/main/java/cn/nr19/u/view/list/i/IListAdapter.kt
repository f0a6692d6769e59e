/*
 * A draggable list adapter that holds the IItemAdatper settings with their defaults and hands each
 * row bind to upitem.
 */
package cn.nr19.u.view.list.i

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

class IListAdapter:BaseItemDraggableAdapter<IListItem,BaseViewHolder>, IItemAdatper {
    constructor(data:List<IListItem>):super(data)
    constructor(layouResId:Int,data:List<IListItem>):super(layouResId,data)

    override var style: Int = 0

    override var tintColor: Int = 0
    override var imgHeight: Int = 0
    override var viewWidth: Int = 0
    /**
     * HTML parsing and auto-hiding start on; every other setting starts at 0 or null, which upitem
     * treats as unset.
     */
    override var fromHtml: Boolean = true
    override var autoHideView: Boolean = true
    override var nChildButton: IntArray? = null
    override var name_selected_color: Int = 0
    override var name_notselect_color: Int = 0
    override var bk_dw_selected_resId: Int = 0
    override var bk_dw_notselected_resId: Int = 0

    override var nOnSwitchCheckedChangeListener: ((checked: Boolean, position: Int) -> Unit)? = null

    override fun getItemId(position: Int): Long {

        // The id follows the item's hashCode; a null entry gives 0.
        return mData[position]?.hashCode()?.toLong() ?:0
    }

    override fun convert(helper: BaseViewHolder?, item: IListItem?) {
        // A null holder or item skips binding, leaving the row as last bound.
        if ( item == null || helper == null ) return

        upitem(mContext,helper,item)
    }


    override fun disableDragItem() {
        super.disableDragItem()
        // After the base call, the stored long-click toggle listener is dropped as well.
        mOnToggleViewLongClickListener = null
    }
}
