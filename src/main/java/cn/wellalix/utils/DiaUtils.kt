/*
 * Builds and shows the app's dialogs: text prompts with up to three buttons, item lists, one- to
 * three-field input forms and bottom sheets. Almost every builder runs inside App.uiThread and
 * uses the activity that callback passes in as the dialog's context. The list and input builders
 * hand their inflated view to newView and attach click handlers only in its callback, once the
 * dialog exists to dismiss. Results come back through listener lambdas as a button index, a list
 * position or the typed strings.
 */
package cn.wellalix.utils

import android.content.Context
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.App
import cn.nr19.u.FloatLabeledEdit.FloatLabeledEditText
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UDialog
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import com.google.android.material.bottomsheet.BottomSheetDialog

object DiaUtils {

    /**
     * Wraps any view in a bare AlertDialog and gives the caller the dialog and the
     * BrowserActivity, so the caller can wire buttons that dismiss it.
     */
    fun newView(v: View,listener:(a:Dialog,activity: BrowserActivity)->Unit){
        App.uiThread { ctx ->
            val dialog = AlertDialog.Builder(ctx).create()
            // show() must come first. AlertDialog installs its own layout on show, so content set
            // earlier would be replaced.
            dialog.show()
            dialog.window!!.setContentView(v)
            val d2w = dialog.window
            dialog.setOnDismissListener {
            }
            // AlertDialog sets this flag when its content has no focusable input, which keeps the
            // soft keyboard hidden. Clearing it lets EditText fields in custom views open the
            // keyboard.
            d2w!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)

            // Runs after show and setContentView, so the listener's view lookups and click
            // handlers act on the live dialog.
            listener(dialog,ctx)
        }
    }

    fun text(s:String){
        text(s,{})
    }

    fun text(s:String,listener: (Int) -> Unit){
        // The single button is labelled with R.string.yes and reports index 0.
        text(s,App.getString(R.string.yes),listener)
    }

    fun text2(s:String,listener: (Int) -> Unit){
        // Adds a cancel button, so the listener gets 0 for yes and 1 for cancel, as in
        // text2("Delete?") { if (it == 0) ... }.
        text(null,s,App.getString(R.string.yes),App.getString(R.string.cancel),listener)
    }
    fun text2(name:String,s:String,listener: (Int) -> Unit){
        text(name,s,App.getString(R.string.yes),App.getString(R.string.cancel),listener)
    }

    fun text(s:String,bt0:String,l:(a:Int)->Unit){
        text(null,s,bt0,null,l)
    }

    fun text(s:String,bt0:String,bt1:String,l:(a:Int)->Unit){
        text(null,s,bt0,bt1,l)
    }

    /**
     * Button indices are fixed by role: positive reports 0 and negative reports 1. The negative
     * button is added only when bt1 is non-null, and the title only when name is non-null.
     */
    fun text(name:String?,s:String,bt0:String?,bt1:String?,listener: (Int) -> Unit){
        App.uiThread {aty->
            val build = AlertDialog.Builder(aty)
            if(name!=null) {
                build.setTitle(name)
            }
            build.setMessage(s)
            build.setPositiveButton(bt0){ dialog: DialogInterface, which: Int ->
                listener(0)
            }
            if(bt1!=null)
                build.setNegativeButton(bt1){ dialog: DialogInterface, which: Int ->
                    listener(1)
                }
            build.show()
        }
    }

    /**
     * Three-button variant: bt1 reports 0 (positive), bt2 reports 1 (negative) and bt3 reports 2
     * (neutral). AlertDialog dismisses itself after any of them.
     */
    fun text(name:String,s:String,bt1:String,bt2: String,bt3: String, listener: (Int) -> Unit){
        App.uiThread {
            val build = AlertDialog.Builder(it)
            build.setTitle(name)
            build.setMessage(s)
            build.setPositiveButton(bt1){ dialog: DialogInterface, which: Int ->
                listener(0)
            }
            build.setNegativeButton(bt2){ dialog: DialogInterface, which: Int ->
                listener(1)
            }
            build.setNeutralButton(bt3){ dialog: DialogInterface, which: Int ->
                listener(2)
            }
            build.show()
        }
    }

    /**
     * Converts the touch coordinates to Float and wraps each string in an IListItem. Listener
     * positions follow the vararg order.
     */
    fun redio_mini(downX:Int, downY:Int, listener: (Int) -> Unit, vararg dataList: String){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        redio_mini(downX.toFloat(), downY.toFloat(),list1,listener)
    }

    fun redio_mini(downX:Float, downY:Float, listener: (Int) -> Unit, vararg dataList: String){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        redio_mini(downX, downY,list1,listener)
    }
    /**
     * Passes both the clicked position and the name of the IListItem at that position, read back
     * from list1.
     */
    fun redio_mini2(downX:Float, downY:Float, listener: (Int,String) -> Unit, vararg dataList: String){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        redio_mini(downX, downY,list1){
            listener(it,list1[it].name)
        }
    }
    fun redio_mini2(downX:Float, downY:Float, listener: (Int) -> Unit, dataList: Array<String>){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        redio_mini(downX, downY,list1,listener)
    }
    fun redio_mini_strs(downX:Float, downY:Float, dataList: List<String>, listener: (Int) -> Unit){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        redio_mini(downX, downY,list1,listener)
    }

    fun redio_mini(downX:Float, downY:Float, dataList: List<IListItem>, listener: (Int) -> Unit){
        // Default popup width is 120 dp, with no long-click handler.
        redio_mini(120,downX, downY,dataList,listener,null)
    }

    /**
     * width is in dp and is converted to pixels by Fun.dip2px. downX and downY go to UDialog.show
     * as the popup position, with the height wrapping its content.
     */
    fun redio_mini(width:Int,downX:Float, downY:Float, dataList: List<IListItem>, listener: (Int) -> Unit,onLongClickListener:((Int)->Unit)?){
        App.uiThread {
            val dia = UDialog(it)
            val view = IListView(it)
            view.setBackgroundColor(it.getColor(R.color.back))
            view.inin(R.layout.item_tt_center)
            view.setList(dataList)
            // The listener runs before dismiss here, unlike list(), which dismisses first.
            view.nAdapter?.setOnItemClickListener { any, view, i ->
                listener(i)
                dia.dismiss()
            }
            if(onLongClickListener!=null)
                // The long-click handler is attached only when one is given. It also closes the
                // popup after reporting the position.
                view.nAdapter?.setOnItemLongClickListener { any, view, i ->
                    onLongClickListener(i)
                    dia.dismiss()
                    false
                }
            dia.show(view,Fun.dip2px(it,width),ViewGroup.LayoutParams.WRAP_CONTENT,downX,downY)
        }
    }

    fun list(dataList: Array<String>, listener: (Int) -> Unit){
        val list1 = ArrayList<IListItem>()
        for (s in dataList){
            list1.add(IListItem(s))
        }
        list(list1,listener)
    }

    /**
     * Shows the list inside newView's AlertDialog. The click handler is set in newView's callback
     * because it needs that dialog to dismiss.
     */
    fun list(list1: List<IListItem>,listener: (Int) -> Unit){
        App.uiThread {
            val view = IListView(it)
            view.inin(R.layout.item_tt_center)
            view.setList(list1)
            newView(view) { dialog, _ ->
                view.nAdapter?.setOnItemClickListener { any, view, i ->

                    dialog.dismiss()
                    listener(i)
                }
            }
        }
    }

    /**
     * 弹窗列表,带标题
     */
    fun list(title: String, list1: List<IListItem>,listener: (Int) -> Unit){
        App.uiThread {
            // Inflates a layout with a title TextView above the IListView. The rest matches the
            // untitled list().
            val view = View.inflate(it, R.layout.utils_dialog_list, null)
            view.findViewById<TextView>(R.id.ttTitle).text = title
            val list = view.findViewById<IListView>(com.wwwie.wow.R.id.listView)
            list.inin(R.layout.item_tt_center)
            list.setList(list1)
            newView(view) { dialog, _ ->
                list.nAdapter?.setOnItemClickListener { _, _, i ->
                    dialog.dismiss()
                    listener(i)
                }
            }
        }
    }

    /**
     * Single text field: no second hint, no default texts, default button labels.
     */
    fun input(title:String? ,hint:String?,listener: (String, String) -> Unit) {
        input(title,hint,null,null,null,null,null,InputType.TYPE_CLASS_TEXT, listener)
    }

    fun input(title:String?,hint:String?,s:String,listener: (String, String) -> Unit){
        // s becomes text0, pre-filling the first field. hint1 is null and text1 is "".
        input(title,hint,null,s,"",null,null,InputType.TYPE_CLASS_TEXT, listener)
    }

    /**
     * Three text fields plus a catalog picker. The listener receives the three field texts and the
     * catalog id chosen last.
     */
    fun  input_catalog(
        title: String?,
        hint0: String?,
        hint1: String?,
        hint2: String?,
        text0: String?,
        text1: String?,
        text2: String?,
        catalogId:Int,
        catalogName:String,
        bt0:String?,
        bt1:String?,
        catalogButtonClickListener:(v: View, id: Int, name: String, listener: (id: Int, name: String) -> Unit)->Unit,
        listener: (String, String, String, Int) -> Unit){
        App.uiThread {
            val view = View.inflate(it, R.layout.widget_dia_input2catalog, null)
            //设置标题
            view.findViewById<TextView>(R.id.title).text = title
            //0
            view.findViewById<FloatLabeledEditText>(R.id.ft0).hint = hint0
            // The same text0 is set again after the line and input-type changes below.
            view.findViewById<EditText>(R.id.td0).setText(text0)
            view.findViewById<EditText>(R.id.td0).isSingleLine = false
            view.findViewById<EditText>(R.id.td0).setHorizontallyScrolling(false)
            view.findViewById<EditText>(R.id.td0).inputType = InputType.TYPE_CLASS_TEXT
            view.findViewById<EditText>(R.id.td0).setText(text0)
            //1
            if(hint1!=null) {
                view.findViewById<FloatLabeledEditText>(R.id.ft1).hint = hint1
                view.findViewById<EditText>(R.id.td1).setText(text1)
                view.findViewById<EditText>(R.id.td1).isSingleLine = false
                view.findViewById<EditText>(R.id.td1).setHorizontallyScrolling(false)
                view.findViewById<EditText>(R.id.td1).inputType = InputType.TYPE_CLASS_TEXT
            }else
                view.findViewById<FloatLabeledEditText>(R.id.ft1).visibility = View.GONE
            if(hint2!=null) {
                view.findViewById<FloatLabeledEditText>(R.id.ft2).hint = hint2
                view.findViewById<EditText>(R.id.td2).setText(text2)
                view.findViewById<EditText>(R.id.td2).isSingleLine = false
                view.findViewById<EditText>(R.id.td2).setHorizontallyScrolling(false)
                view.findViewById<EditText>(R.id.td2).inputType = InputType.TYPE_CLASS_TEXT
            }else
                view.findViewById<FloatLabeledEditText>(R.id.ft2).visibility = View.GONE
            //目录
            var Ccid:Int = catalogId
            view.findViewById<TextView>(R.id.textCatalog).text = catalogName
            view.findViewById<LinearLayout>(R.id.buttonCatalog).setOnClickListener {
               // Gives the caller the button view, the current id and the label's current text,
               // plus a callback for the new selection. The callback changes the label and Ccid
               // only when J.empty2(name) is false, so a rejected name keeps the previous catalog.
               catalogButtonClickListener(view.findViewById<LinearLayout>(R.id.buttonCatalog),Ccid,view.findViewById<TextView>(R.id.textCatalog).getText().toString()){ id:Int, name:String ->
                   if(!J.empty2(name)){
                       view.findViewById<TextView>(R.id.textCatalog).text = name
                       Ccid = id
                   }
               }
            }
            //确定按钮
            view.findViewById<TextView>(R.id.enter).text = bt0?:it.getString(R.string.yes)
            view.findViewById<TextView>(R.id.cancel).text = bt1?:it.getString(R.string.cancel)
            newView(view) { dialog, _ ->
                view.findViewById<TextView>(R.id.cancel).setOnClickListener { v->
                    Fun.系统_隐藏输入法(it, v, true)
                    dialog.dismiss()
                }
                view.findViewById<TextView>(R.id.enter).setOnClickListener { v->
                    Fun.系统_隐藏输入法(it, v, true)
                    dialog.dismiss()
                    val s0 = view.findViewById<EditText>(R.id.td0).text.toString()
                    // td1 and td2 are read even when their containers are GONE, so hidden fields
                    // report whatever text the layout left in them.
                    val s1 = view.findViewById<EditText>(R.id.td1).text.toString()
                    val s2 = view.findViewById<EditText>(R.id.td2).text.toString()
                    listener(s0,s1,s2,Ccid)
                }
            }
        }
    }

    fun  input_num(title:String?,hint:String?,listener: (String, String) -> Unit){
        // Same as the single-field input, but the EditText uses the numeric input type. The result
        // still arrives as a String.
        input(title,hint,null,null,null,null,null,InputType.TYPE_CLASS_NUMBER, listener)
    }

    /**
     * 输入框
     * 参数一：标题
     * 参数二：输入框1提示文字
     * 参数三：输入框2提示文字
     * 参数四：输入框1默认文字
     * 参数五：输入框2默认文字
     * 参数六：确定按钮文字
     * 参数七：取消按钮文字
     * 参数八：输入类型
     * 参数九：完成
     */
    fun input(title:String? ,hint0:String?,hint1: String?,text0:String?,text1:String?,bt0:String?,bt1:String?,inputType:Int,listener: (String, String) -> Unit){
        App.uiThread {
            val view = View.inflate(it, R.layout.dia_utils_input, null)
            view.findViewById<TextView>(R.id.title).text = title
            //0
            view.findViewById<FloatLabeledEditText>(R.id.ft0).hint = hint0
            view.findViewById<EditText>(R.id.td0).setText(text0)
            view.findViewById<EditText>(R.id.td0).isSingleLine = false
            view.findViewById<EditText>(R.id.td0).setHorizontallyScrolling(false)
            view.findViewById<EditText>(R.id.td0).inputType = inputType
            //1
            if(!J.empty(hint1)) {
                view.findViewById<FloatLabeledEditText>(R.id.ft1).hint = hint1
                view.findViewById<EditText>(R.id.td1).setText(text1)
                view.findViewById<EditText>(R.id.td1).isSingleLine = false
                view.findViewById<EditText>(R.id.td1).setHorizontallyScrolling(false)
                view.findViewById<EditText>(R.id.td1).inputType = inputType
            }else
                view.findViewById<FloatLabeledEditText>(R.id.ft1).visibility =
                    View.GONE
            view.findViewById<TextView>(R.id.enter).text = bt0?:it.getString(R.string.yes)
            view.findViewById<TextView>(R.id.cancel).text = bt1?:it.getString(R.string.cancel)
            newView(view) { dialog, _ ->
                view.findViewById<TextView>(R.id.cancel).setOnClickListener { v->
                    Fun.系统_隐藏输入法(it, v, true)
                    dialog.dismiss()
                }
                view.findViewById<TextView>(R.id.enter).setOnClickListener { v->
                    Fun.系统_隐藏输入法(it, v, true)
                    // The dialog is dismissed before the listener runs, so the listener cannot
                    // read the dialog's state through newView.
                    dialog.dismiss()
                    val s0 = view.findViewById<EditText>(R.id.td0).text.toString()
                    val s1 = view.findViewById<EditText>(R.id.td1).text.toString()
                    listener(s0,s1)
                }
            }
        }
    }





    /**
     * Places v inside the frame of a shared bottom-sheet layout whose exit button dismisses the
     * sheet. The sheet is shown before it is returned, so callers get a dialog that is already
     * visible.
     */
    fun newBottomSheetDialog(ctx: Context,v:View): BottomSheetDialog {
        val v2 = View.inflate(ctx,R.layout.widget_dialog_bottom_frame,null)
        (v2.findViewById<View>(R.id.frame) as FrameLayout).addView(v)

        val dia = BottomSheetDialog(ctx)
        dia.setContentView(v2)
        v2.findViewById<View>(com.wwwie.wow.R.id.buttonExit).setOnClickListener{
            dia.dismiss()
        }
        dia.show()
        return dia;
    }


    /**
     * 设置全面屏底部导航栏颜色
     */
    fun setDialogNavigationBarColor(dialog: Dialog, colorInt: Int) {
        // Does nothing when the dialog has no window.
        val window = dialog.window
        if (window != null){
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            window.windowManager.defaultDisplay.getMetrics(dm)
            // top is an uncoloured GradientDrawable, so it draws nothing. It only fills layer
            // index 0 so that the coloured layer sits at index 1.
            val top = GradientDrawable()
            val bottom = GradientDrawable()
            bottom.shape = GradientDrawable.RECTANGLE
            bottom.setColor(colorInt)
            val layerDrawable = LayerDrawable(arrayOf(top, bottom))
            // Pushes the coloured layer down by the display height in dm. Only the part of the
            // window below that height is painted. For example, a reported height of 2200 px on a
            // 2340 px window colours the bottom 140 px.
            layerDrawable.setLayerInsetTop(1, dm.heightPixels)
            window.setBackgroundDrawable(layerDrawable)
        }
    }
}
