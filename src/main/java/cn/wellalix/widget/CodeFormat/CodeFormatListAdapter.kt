/*
 * Binds CodeFormatListItem rows into a draggable list: each row shows its text, gets a highlight
 * colour when selected, is indented by a depth read from its dash-separated sign, and shows an
 * open or closed icon only when it starts a node. The icon is registered as a child click view, so
 * taps on it reach the adapter's child-click listener rather than the row click.
 */
package cn.wellalix.widget.CodeFormat

import android.view.View
import android.widget.LinearLayout
import cn.wellalix.R
import cn.wellalix.config.App
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CodeFormatListAdapter(layoutResId: Int, data: List<CodeFormatListItem>?) :
    BaseItemDraggableAdapter<CodeFormatListItem, BaseViewHolder>(layoutResId, data) {

    var paddingLeftSize = 15
    var type = 2

    override fun convert(helper: BaseViewHolder?, item: CodeFormatListItem?) {
        if(helper == null || item == null)return
        helper.setText(R.id.text , item.text)

        if(item.isSelected) {
            helper.setBackgroundColor(R.id.back, App.getColor(R.color.select))
        }else{
            helper.setBackgroundColor(R.id.back, App.getColor(R.color.back2))
        }

        val back = helper.getView<LinearLayout>(R.id.back)
        if( item.sign.contains("-") ){
            // Depth is the number of dash-separated parts minus one; for example sign "1-2-3"
            // splits into 3 parts, giving (3-1)*15 = 30 left padding, while a sign with no dash
            // resets padding to zero for recycled views.
            back.setPadding(( item.sign.split("-").size -1 ) * paddingLeftSize , 0 , 0 , 0)
        }else back.setPadding(0,0,0,0)

        if(item.isNodeStart){
            helper.getView<View>(R.id.icon).visibility = View.VISIBLE
            if(item.isOpen){
                helper.setImageResource(R.id.icon ,R.mipmap.ic_open)
            }else
                helper.setImageResource(R.id.icon , R.mipmap.ic_intend)

            helper.addOnClickListener(R.id.icon)
        }
        else{
            helper.getView<View>(R.id.icon).visibility = View.INVISIBLE
        }
    }
}
