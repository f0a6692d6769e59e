/*
 * Adapter that shows IListItem rows with one layout per item type. All row binding is handed to
 * upitem from IItemAdatper, which works with the display settings kept in the fields below.
 */
package cn.nr19.u.view.list.f

import android.content.Context
import android.widget.ImageView

import cn.nr19.u.view.list.i.IItemAdatper
import cn.nr19.u.view.list.i.IListItem

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class FListAdapter : BaseMultiItemQuickAdapter<IListItem, BaseViewHolder>, IItemAdatper{
    /**
     * Style i becomes item type i. For example, layouts (a, b) mean items of type 0 use a and
     * items of type 1 use b.
     */
    constructor(data: MutableList<IListItem>, vararg styles: Int) : super(data) {
        this.styles = styles
        for (i in styles.indices) {
            addItemType(i, styles[i])
        }
    }

    override var name_selected_color: Int = 0

    override var name_notselect_color: Int = 0

    override var bk_dw_selected_resId: Int = 0

    override var bk_dw_notselected_resId: Int = 0

    override var fromHtml: Boolean = true

    override var tintColor: Int = 0

    override var viewWidth: Int = 0

    override var style: Int = 0


    override var nChildButton: IntArray? = null

    override var autoHideView: Boolean = false

    override var imgHeight: Int = 0

    override var nOnSwitchCheckedChangeListener: ((isChecked: Boolean, position: Int) -> Unit)? = null

    var styles = intArrayOf()
    override fun convert(helper: BaseViewHolder, item: IListItem) {
        upitem(mContext,helper,item)
    }
}
