/*
 * Binds one IListItem into a recycled list row. upitem looks up each optional child view by id and
 * fills, tints, shows or hides it, so a layout only needs the views it uses. Image strings go
 * through setImageView, which picks a loader by the string's prefix. Both methods read the mutable
 * settings declared here, which the implementing adapter holds. The checked-change callbacks and
 * the style 2 bitmap callback write back into the item (select, imgWidth, imgHeight) and into
 * viewWidth, so later binds reuse those values.
 */
package cn.nr19.u.view.list.i

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.nr19.u.J
import cn.nr19.u.UApkUtils
import cn.nr19.u.UText
import cn.nr19.u.UView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Implementers only hold the state below; the default methods do the work, so an adapter just
 * calls upitem from its bind step.
 */
interface IItemAdatper {

    var style:Int               // 2 时网络图片按视图宽度缩放显示

    var tintColor: Int          // 着色
    var imgHeight: Int
    /**
     * Target width in pixels for style 2 images; while 0, the first loaded image sets it from
     * AppInfo.width, and it stays set for all later rows.
     */
    var viewWidth: Int

    var fromHtml: Boolean       // 标题与msg是否来自html
    var autoHideView: Boolean   // 自动隐藏没用的view

    /**
     * The ids are passed to addOnClickListener on every bind, so the adapter's child-click
     * callback fires for them.
     */
    var nChildButton: IntArray? // 监听子view 的点击事件

    var name_selected_color:Int     // 标题的颜色-选中时
    var name_notselect_color:Int    // 标题的颜色-未选中时

    var bk_dw_selected_resId:Int     // 可拖动的背景图片-选中时
    var bk_dw_notselected_resId:Int     // 可拖动的背景图片-未选中时

    /**
     * Called with the new checked state and the row's layout position when a switch1 or check view
     * is toggled; when null, no change listener is installed on those views.
     */
    var nOnSwitchCheckedChangeListener: ((checked:Boolean, position:Int) -> Unit) ?

    fun upitem(context: Context, helper: BaseViewHolder ,item: IListItem) {

        // 标题--------------
        if ( helper.getView<View>(R.id.name) != null ){
            // A null or empty name counts as absent: the view is then hidden only when
            // autoHideView is set, otherwise it keeps whatever a previous binding left in it.
            if ( item.name != null && item.name!!.isNotEmpty() ){
                if ( fromHtml ){
                    helper.setText(R.id.name,Html.fromHtml(item.name))
                }else helper.setText(R.id.name,item.name)
                // Made visible explicitly because a recycled row may have hidden it for an item
                // without a name.
                helper.getView<View>(R.id.name).visibility = View.VISIBLE

                // 着色------
                if ( item.color != 0 )
                    // The item's own color takes precedence; tintColor applies only when the
                    // item's color is 0.
                    helper.setTextColor(R.id.name, item.color)
                else if ( tintColor != 0 ) helper.setTextColor(R.id.name, tintColor)
                // --------

                // 颜色
                if ( name_selected_color != 0 ){
                    // Set after the colors above, so a non-zero name_selected_color overrides both
                    // the item color and tintColor.
                    if ( item.select ) (helper.getView<View>(R.id.name) as TextView).setTextColor(name_selected_color)
                    else (helper.getView<View>(R.id.name) as TextView).setTextColor(name_notselect_color)
                }
            }else{
                if (autoHideView)
                helper.getView<View>(R.id.name).visibility = View.GONE
            }
        }


        // msg-------------
        if ( helper.getView<View>(R.id.msg) != null )
            // msg and msg2 follow the same rules as the name, without any coloring.
            if ( item.msg != null && item.msg!!.isNotEmpty() ){
                if ( fromHtml ){
                    helper.setText(R.id.msg,Html.fromHtml(item.msg))
                }else helper.setText(R.id.msg,item.msg)
                helper.getView<View>(R.id.msg).visibility = View.VISIBLE
            }else{
                if (autoHideView)
                helper.getView<View>(R.id.msg).visibility = View.GONE
            }

        // msg2---------------
        if ( helper.getView<View>(R.id.msg2) != null )
            if ( item.msg2 != null && item.msg2!!.isNotEmpty() ){
                if ( fromHtml ){
                    helper.setText(R.id.msg2,Html.fromHtml(item.msg2))
                }else helper.setText(R.id.msg2,item.msg2)
                helper.getView<View>(R.id.msg2).visibility = View.VISIBLE
            }else{
                if (autoHideView)
                helper.getView<View>(R.id.msg2).visibility = View.GONE
            }

        // 图片 -------------------
        helper.getView<ImageView>(R.id.img)?.let {
            val imgUrl = item.img
            // A recycled row drops the load started for its previous item and shows the image view
            // again in place of a text placeholder; the tag lets a late load see it is stale.
            Glide.with(context).clear(it)
            it.setTag(R.id.img, item)
            it.visibility = View.VISIBLE
            helper.getView<View>(R.id.textimg)?.visibility = View.GONE
            // Source order: a drawable resource id wins, then the image string; only when both are
            // absent does the text placeholder apply.
            if ( item.imgId != 0){
                it.setImageResource(item.imgId)
            }else if ( imgUrl != null ){
                setImageView(context, item, it, imgUrl)
            }else{

                // 有些没有图片，直接用文字模拟图片
                val textImg = helper.getView<TextView>(R.id.textimg)
                // The placeholder needs both a textimg view and a name that J.empty2 does not
                // reject; otherwise the image view is hidden only under autoHideView.
                if (textImg != null && !J.empty2( item.name )){
                    it.setVisibility(View.GONE)
                    textImg.setVisibility(View.VISIBLE)

                    textImg.setText(UText.Left( item.name!!,1  ))
                }else if (autoHideView){
                    it.setVisibility(View.GONE)

                }


            }

            // 着色------
            if ( tintColor != 0 ) {
                // Inside the tintColor guard a non-zero item color still wins, so an item color
                // alone does not tint the image while tintColor is 0.
                if (item.color != 0) {
                    UView.setTint(it,item.color)
                }
                else UView.setTint(it,  tintColor)
            }
            // --------

        }

        // 按钮 -----------------
        var view:View?=helper.getView<View>(R.id.button)
        if ( view != null ){
            // Hidden when the item has neither a button string nor a button2 resource id.
            if ( autoHideView && item.button == null && item.button2 == 0 ){
                if (autoHideView)
                    view.visibility = View.GONE
            }else{
                // An ImageView button shows button2 as a resource first, else loads button through
                // setImageView with a null item, so style 2 scaling never applies to it; a
                // TextView button shows the button string.
                if ( view is ImageView ){
                    if ( item.button2 != 0 ){
                        view.setImageResource(item.button2)
                    } else if (item.button != null)
                        setImageView(context, null, view, item.button!!)
                }else if ( view is TextView ){
                    view.setText(item.button)
                }
                view.visibility = View.VISIBLE
            }


            // banClick 时，按钮不使用点击事件
            if ( item.banClick ){
                // Cleared on each bind so a row reused from a clickable item does not keep a click
                // listener.
                helper.getView<View>(R.id.button).setOnClickListener(null)
            }else{
                helper.addOnClickListener(R.id.button)
            }
        }

        nChildButton?.let {
            // Spread as varargs; every id in the array is registered again on each bind.
            helper.addOnClickListener(*it)
        }

        // switch -----------------
        if ( helper.getView<View>(R.id.switch1) != null ){
            val swi = helper.getView<View>(R.id.switch1) as Switch
            // The previous binding's listener is taken off first, so the state set below is not
            // reported as a change.
            swi.setOnCheckedChangeListener(null)
            swi.setChecked(item.select)
            nOnSwitchCheckedChangeListener?.let {
                helper.setOnCheckedChangeListener( R.id.switch1 ,
                    object : CompoundButton.OnCheckedChangeListener{
                        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                            // The item keeps the new state, so binding it again shows it.
                            // layoutPosition is read when the change fires, not at bind time, so
                            // moved rows report their current position.
                            item.select = isChecked
                            nOnSwitchCheckedChangeListener?.invoke(isChecked,helper.layoutPosition)
                        }
                    })
            }
        }

        // check -----------------
        if ( helper.getView<View>(R.id.check) != null ){
            val view = helper.getView<View>(R.id.check) as CheckBox
            // Same sequence as the switch: detach the listener, set the state from item.select,
            // then attach a new one.
            view.setOnCheckedChangeListener(null)
            view.setChecked(item.select)
            nOnSwitchCheckedChangeListener?.let {
                helper.setOnCheckedChangeListener( R.id.check ,
                    object : CompoundButton.OnCheckedChangeListener{
                        override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                            item.select = isChecked
                            nOnSwitchCheckedChangeListener?.invoke(isChecked,helper.layoutPosition)
                        }
                    })
            }
        }

        // radio -----------------
        if ( helper.getView<View>(R.id.radio) != null ){
            val swi = helper.getView<View>(R.id.radio) as RadioButton
            // The radio mirrors item.select, but no checked-change listener is set and this code
            // does not change item.select for it; taps reach the adapter's child-click callback
            // registered next.
            swi.setChecked(item.select)
            helper.addOnClickListener(R.id.radio)
        }


        // 可拖动的背景
        if ( bk_dw_selected_resId != 0 && helper.getView<View>(R.id.drbk) != null ){
            // Both branches run on every bind so a recycled row never keeps the other state's
            // background.
            if ( item.select ){
                helper.getView<View>(R.id.drbk).setBackgroundResource(bk_dw_selected_resId)
            }else{
                helper.getView<View>(R.id.drbk).setBackgroundResource(bk_dw_notselected_resId)
            }
        }
    }

    /**
     * Dispatches on the string's prefix; the first match wins and a string matching none leaves
     * the view as it is. item is needed only on the style 2 network path.
     */
    fun setImageView(context: Context, item: IListItem?, imageView: ImageView, imgUrl:String ) {

        if ( imgUrl.startsWith("m:") ){
            Glide.with(context)
                .load( "file:///android_asset/png/"+imgUrl.substring(2)+".png" )
                .into(imageView)
        }else if ( imgUrl.startsWith("file") ){
            Glide.with(context)
                .load( imgUrl )
                .into(imageView)
        }else if ( imgUrl.startsWith("data:image/png;base64,") ){
            try {
                // substring(22) drops exactly the 22-character "data:image/png;base64," prefix;
                // decoding runs on the calling thread, and a failure is only printed, leaving the
                // view without a new image.
                val encodeByte = Base64.decode(imgUrl.substring(22), Base64.DEFAULT)
                val bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
                imageView.setImageBitmap(bitmap)
            }catch ( e:Exception){
                e.printStackTrace()
            }
        }else if ( imgUrl.startsWith("http") ){
            // Scaling needs both style 2 and a known item; otherwise Glide loads straight into the
            // view.
            if ( style == 2 && item != null ){
                Glide.with(context)
                    .asBitmap().load(imgUrl)
                    .into(object :SimpleTarget<Bitmap>(){
                        override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                            // The row was bound to another item since the load started.
                            if (imageView.getTag(R.id.img) !== item) return
                            // The scaled size is stored on the item as well as applied to the
                            // view.
                            item.imgHeight = bitmap.height
                            item.imgWidth = bitmap.width
                            if ( viewWidth  == 0 ) viewWidth = AppInfo.width

                            // The scale keeps the aspect ratio: an 800x600 bitmap with viewWidth
                            // 1080 gives bl 1.35, height 810 and width 1080.
                            val bl = viewWidth.toDouble() / item.imgWidth

                            item.imgHeight = (item.imgHeight * bl).toInt()
                            item.imgWidth = viewWidth

                            val params = imageView.layoutParams
                            params.width = item.imgWidth
                            params.height = item.imgHeight

                            // FIT_XY fills the computed box, whose ratio already matches the
                            // bitmap's up to rounding.
                            imageView.scaleType = ImageView.ScaleType.FIT_XY
                            imageView.layoutParams = params
                            imageView.setImageBitmap(bitmap)
                        }
                    })
            }else {
                Glide.with(context)
                    .load(imgUrl)
                    .into(imageView)
            }
        }else if ( imgUrl.startsWith("apk:") ){
            App.log("imgurl",imgUrl.substring(4))

            // The text after "apk:" is handed to UApkUtils.getApkIcon, called directly rather than
            // through Glide.
            val drawable = UApkUtils.getApkIcon(context,imgUrl.substring(4))
            imageView.setImageDrawable(drawable)
        }
    }

}
