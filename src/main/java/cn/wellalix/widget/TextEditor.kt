/*
 * Shows a dialog for editing one text value, with an optional list of snippets that can be
 * inserted, chosen by a tips type. The static show helpers build a TextEditor on the UI thread and
 * defer inin until the dialog reports creation complete, since inin needs mView and ctx. inin
 * inflates the editor body into mRoot, wires the complete and exit buttons, fills the tips list
 * through ininTips and installs mRoot as the dialog content. Completing hands the edited text to
 * the listener, while exiting closes the dialog without calling it.
 */
package cn.wellalix.widget

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.dialog.DiaPage3
import cn.nr19.u.Fun
import cn.nr19.u.UText
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.YListView

/**
 * 文本编辑器
 */
class TextEditor : DiaPage3() {

    companion object {
        /**
         * 高级电子读编辑器
         */
        const val TIPS_E2 = 0
        /**
         * 网址编辑器
         */
        const val TIPS_URL = 1
        /**
         * 文本编辑器
         */
        const val TIPS_TEXT = 2
        /**
         * 广告匹配规则编辑器
         */
        const val TIPS_AD = 3

        /**
         * UA 编辑器
         */
        const val TIPS_UA = 4

        /**
         * JSON解析编辑器
         */
        const val TIPS_JSON = 5

        /**
         * 正则式编辑器
         */
        const val TIPS_REGEX = 6

        /**
         * 显示文本编辑
         */
        fun show( name : String , defaultText : String? , listener : (t:String)->Unit){
            show(TIPS_E2 , name , defaultText , listener)
        }

        /**
         * 显示网址编辑
         */
        fun showUrlEdit( name : String , defaultText : String? , listener : (t:String)->Unit ){
            show(TIPS_URL , name , defaultText , listener)
        }


        /**
         * 显示编辑
         * @param tipsType 提示类型
         * @param name 标题
         * @param defaultText 默认文本
         * @param listener 事件监听
         */
        fun show(
            tipsType: Int,
            name: String?,
            defaultText: String?,
            listener: (t: String) -> Unit
        ) {
            // The lambda receives an activity whose fragment manager hosts the dialog and whose
            // string resources supply the default title when name is null.
            App.uiThread {
                var d = TextEditor()
                d.type(R.layout.diapage_b)
                d.onCreateCompleteEvent = {
                    d.inin(name ?: it.getString(R.string.edit), tipsType, defaultText, listener)
                }
                d.show(it.supportFragmentManager, null)
            }

        }
    }

    lateinit var mRoot: View
    /**
     * 初始化
     * @param type 提示类型
     * @param defaultText 默认文本
     * @param listener 事件监听
     */
    fun inin( name: String, type: Int, defaultText: String?, listener: (t: String) -> Unit) {
        // Both buttons first hide the keyboard for the edit field, but only this one calls the
        // listener, and it does so before dismissing.
        mView.findViewById<TextView>(R.id.buttonComplete).setOnClickListener {
            Fun.系统_隐藏输入法(ctx , mRoot.findViewById(R.id.td) , true)
            listener.invoke(mRoot.findViewById<EditText>(R.id.td).text.toString())
            dismiss()
        }
        mView.findViewById<ImageView>(R.id.buttonExit).setOnClickListener {
            Fun.系统_隐藏输入法(ctx , mRoot.findViewById(R.id.td) , true)
            dismiss()
        }
        // The button handlers above read mRoot only when clicked, so assigning it here is early
        // enough, while ininTips, hideTips and setView below need it already set.
        mRoot = View.inflate(ctx , R.layout.widget_texteditor , null)
        mRoot.findViewById<EditText>(R.id.td).setText(defaultText)
        mRoot.findViewById<YListView>(R.id.listTips).inin(R.layout.item_search_tips)
        // A tapped tip's name and the edit field are passed to UText.insert.
        mRoot.findViewById<YListView>(R.id.listTips).nAdapter?.setOnItemClickListener { adapter, view, position ->
            UText.insert(mRoot.findViewById(R.id.td) , mRoot.findViewById<YListView>(R.id.listTips).get(position)!!.name)
        }
        ininTips(type)
        setName(name)
        setView(mRoot)
    }
    /**
     * 隐藏提示区域
     */
    fun hideTips(){
        mRoot.findViewById<LinearLayout>(R.id.tipsbox).visibility = View.GONE
    }
    // 提示区域
    fun ininTips(tipstype:Int){
        // The tips box is made visible again first because an earlier call could have hidden it.
        mRoot.findViewById<LinearLayout>(R.id.tipsbox).visibility = View.VISIBLE
        var data:Array<String>? = null
        // TIPS_TEXT, TIPS_JSON and any unknown value reach else, which hides the tips box and
        // leaves data null.
        when(tipstype){
            TIPS_E2->{
                data = arrayOf(".",
                    "(",")",",","#", "\$", ".get(",".t()",".c()",".json(",".bt()",".a(",".href()",".byt(",".tz(",".ty(",".z(",".z2(",".i(",".or()",".bt()",".th(##)",".d(",".en(",".ct(")

            }
            TIPS_URL->{
                data = arrayOf("http://" , "https://" , "www." , ".cn" , ".com" , "." , "/" ,"#URL#","#KEY#","#PN#" ,  ".net" , ".xyz" , ".top")
            }
            TIPS_AD -> {
                data = arrayOf("*", "^", "##", "|", "||", "@@","[","]","class","id","=" ,"^","*","~", "\"", "'")
            }
            TIPS_REGEX -> {
                data = arrayOf("\\", "^", "$", ".", "*", "?", "+", "-","|", "[", "]", "(", ")","{", "}",
                        "\\w", "\\n", "\\b", "\\d", "\\D","\\W", "\\f", "\\s", "\\S", "\\num"
                )
            }
            TIPS_UA -> {
                data = arrayOf( "#PC" , "#IE" , "#IOS" )
            }
            else->hideTips()
        }
        // Null means the tips box was hidden, so the tips list is left unchanged.
        if(data == null)return
        var list = ArrayList<IListItem>()
        for( t in data ){
            list.add(IListItem(t))
        }
        mRoot.findViewById<YListView>(R.id.listTips).setList(list)
    }


}
