/*
 * Shows the debug data of an element picked in a web page, either as raw text or as a parsed HTML
 * or JSON tree, and turns chosen nodes into element-hiding rules. The init block inflates the
 * layout, binds the click handlers and starts in HTML mode. The one-letter label on buttonType is
 * the shared mode flag. It decides which view is visible, which long-press actions are offered,
 * whether makeAdRule runs and how setData parses. Rules built from a long press or from buttonAd
 * go through TextEditor into addAdRule, which applies them and collects them for nListener.exit.
 */
package cn.wellalix.widget.elemDebug

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HtmlUtils
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdUtils
import cn.wellalix.widget.CodeFormat.CodeFormatListNode
import cn.wellalix.widget.CodeFormat.CodeFormatListView
import cn.wellalix.widget.CodeFormat.CodeFormatUtils
import cn.wellalix.widget.TextEditor
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.mbrowser.view.main.pageview.web.element_debug.OnElementDebugEventListener
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.u.USystem
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import kotlinx.android.synthetic.main.page_web_element_debug.view.*

class ElemDebugView constructor(context: Context, val nListener:OnElementDebugEventListener) : FrameLayout(context) {

    // Only setPatent writes this, and nothing in the class reads it.
    private var patentElementCode = ""
    // Grows with every rule accepted by addAdRule, each followed by ";\n\n", and is handed to
    // nListener.exit when the exit button is pressed.
    private var newHideElemRule = ""

    init {
        View.inflate(context,R.layout.page_web_element_debug,this)

        ButterKnife.bind(this,this)

        // The label is the mode flag: "H" is the HTML tree, "T" is raw text and "J" is the JSON
        // tree.
        findViewById<TextView>(R.id.buttonType).text = "H"
        listElem.inin(CodeFormatListView.HTML)
        // A long press selects the row and opens a small menu at the touch point. The two copy
        // entries are always offered. Edit HTML, hide and hide+ are added only in "H" mode.
        listElem.getNAdapter()?.setOnItemLongClickListener { _, view, i ->
            listElem.selectItem(i)
            val nItems = ArrayList<IListItem>()
            nItems.add(IListItem(App.getString(R.string.name_copy_free)))
            nItems.add(IListItem(App.getString(R.string.name_copy_tag)))
            if ( findViewById<TextView>(R.id.buttonType).text.toString() == "H" ){
                nItems.add(IListItem(App.getString(R.string.edit) + "HTML"))
                nItems.add(IListItem(App.getString(R.string.adblock_hide_elem)))
                nItems.add(IListItem(App.getString(R.string.adblock_hide_elem) + "+") )
            }
            DiaUtils.redio_mini(listElem.nDownPositonX,UView.getY(view),nItems) { i2: Int ->
                listElem[i]?.let { node ->
                    when (nItems[i2].name ) {
                        App.getString(R.string.name_copy_free) -> {
                            listElem.startCopy(i)
                        }
                        App.getString(R.string.name_copy_tag) -> {
                            if ( node.data.sign != null ) {
                                USystem.copy(context,node.data.sign)
                                App.echo("Copy-" + node.data.sign)
                            } else {
                                // With no stored sign on the node, the text is matched against the
                                // pattern "<(\w*)". The second entry of the result is copied, and
                                // only when there is more than one entry.
                                val signs = UText.eqs2(node.text.toString(),"<(\\w*)")
                                if ( signs != null && signs.size > 1 ) {
                                    USystem.copy(context,signs[1])
                                    App.echo("Copy-" + signs[1])
                                }
                            }
                        }
                        App.getString(R.string.edit) + "HTML" -> {
                            TextEditor.show(TextEditor.TIPS_TEXT,null,listElem.getCode(i)) { newCode ->
                                val html = newCode.trim().replace("\n","").replace("\r","")
                                // The edited markup goes inside a double-quoted JavaScript string
                                // literal. Line breaks are stripped from it first.
                                nListener.web.evaluateJavascript("mbrowser_element_editHtml(\"${UText.zy(html,"\"")}\")")
                            }
                        }
                        App.getString(R.string.adblock_hide_elem) -> {
                            listElem[i]?.let {
                                makeAdRule(it.data,false)
                            }
                        }
                        App.getString(R.string.adblock_hide_elem) + "+" -> {
                            listElem[i]?.let {
                                makeAdRule(it.data,true)
                            }
                        }
                    }
                }
            }
            // Drops the row's touch listener once the menu is shown. Returning true consumes the
            // long press.
            view.setOnTouchListener(null)
            true
        }

        // These two lines match the "H" label set above, so the tree view is visible first.
        listElem.visibility = View.VISIBLE
        textElem.visibility = View.GONE
    }

    @OnClick(R.id.buttonFullScreen,R.id.buttonSelete,R.id.buttonPatent,R.id.buttonExit,R.id.buttonAd,R.id.buttonType)
    fun onClick(view:View){
        when (view.id) {
            R.id.buttonFullScreen -> {
                nListener.full()
            }
            R.id.buttonPatent -> {
                nListener.patent()
            }
            R.id.buttonSelete ->{
                nListener.select()
            }
            R.id.buttonExit -> {
                nListener.exit(newHideElemRule)
            }
            R.id.buttonAd -> {
                // A rule can only be built while the web view is in element-debug state. Otherwise
                // a message asks the user to select an element first.
                if ( !nListener.web.isElementDebugState ){
                    App.echo("请先选择需要屏蔽的元素")
                    return
                }
                // The selector comes from the raw text in textElem, whatever mode is showing.
                val cssSelectCode = HtmlUtils.getElementCssSelectCode(textElem.text.toString())
                if ( J.empty(cssSelectCode.trim()) ){
                    App.echo(App.getString(R.string.tips_error))
                    return
                }
                // Rules take the form "|site##selector". With site part S and selector div.ad, the
                // rule is "|S##div.ad". The user can edit it before it reaches addAdRule.
                val code = "|${UUrl.getWebsiteUrl(nListener.url)}##${cssSelectCode}"
                App.uiThread {
                    TextEditor.show(TextEditor.TIPS_AD,"Add AdBlock Rule",code) { rule ->
                        addAdRule(rule)
                    }
                }
            }
            R.id.buttonType -> {
                // Menu indexes 0, 1 and 2 follow the labels "TEXT", "HTML" and "JSON" passed at
                // the end.
                DiaUtils.redio_mini(UView.getX(view), UView.getY(view),  { i: Int ->
                    when (i) {
                        0 -> {
                            buttonType.text = "T"

                            listElem.visibility = View.GONE
                            textElem.visibility = View.VISIBLE
                        }
                        1 -> {
                            listElem.inin(CodeFormatListView.HTML)

                            buttonType.text = "H"
                            listElem.visibility = View.VISIBLE
                            textElem.visibility = View.GONE

                            // Switching to HTML reparses textElem with pHtmlBody, while setData
                            // uses pHtml.
                            listElem.setData(CodeFormatUtils.pHtmlBody(textElem.text.toString()))
                        }
                        2 -> {
                            listElem.inin(CodeFormatListView.JSON)

                            buttonType.text = "J"
                            listElem.visibility = View.VISIBLE
                            textElem.visibility = View.GONE

                            listElem.setData(CodeFormatUtils.pJson(textElem.text.toString()))
                        }
                    }
                } , "TEXT", "HTML", "JSON" )
            }
        }
    }

    /**
     * 添加一个元素屏蔽规则
     */
    fun addAdRule( adRule:String ){
        // Rejected input returns before anything is recorded or parsed.
        if ( J.empty2(adRule) ) {
            return
        }
        // The rule is appended before parsing. Sending it to the page and storing it with
        // AdManager.putCustom happen inside the parse callback, once per value it delivers.
        newHideElemRule += adRule + ";\n\n"
        AdUtils.parserRule(adRule) {
            WebUtils.sengHideElementRule(nListener.web, it)
            AdManager.putCustom(adRule)
        }
    }

    /**
     * 制作屏蔽规则
     */
    fun makeAdRule( node: CodeFormatListNode, adPatentElem:Boolean ){
        // Only "H" mode has HTML nodes to turn into selectors.
        if ( buttonType.text.toString() != "H" ){
            return
        }
        App.uiThread {
            var elemCode = ""
            // With "+", the selector climbs through the parents, joining each one with " > ". It
            // stops at the root or at the first node that yields no selector. For example, a child
            // "a" under a parent "div.x" whose own parent yields nothing gives "div.x > a".
            if ( adPatentElem ){
                var node:CodeFormatListNode? = node
                var ruleForCode = StringBuilder()
                while ( node != null ){
                    val currElemCode = HtmlUtils.getElementCssSelectCode(node.text.toString())
                    if ( !J.empty2(currElemCode)  ){
                        if ( ruleForCode.isNotEmpty() ){
                            ruleForCode.insert(0," > ")
                        }
                        ruleForCode.insert(0,currElemCode)
                        node = node.patent
                    } else {
                        break
                    }
                }
                elemCode = ruleForCode.toString()
            } else {
                // Without "+", an empty selector falls back to the direct parent's selector once.
                elemCode =  HtmlUtils.getElementCssSelectCode(node.text.toString())
                if ( J.empty2(elemCode) && node.patent != null ){
                    elemCode =  HtmlUtils.getElementCssSelectCode(node.patent!!.text.toString())
                }
            }

            if ( J.empty2(elemCode) ){
                App.echo(App.getString(R.string.tips_error))
                // This leaves only the posted block, after showing the error text.
                return@uiThread
            }

            elemCode = "|${UUrl.getWebsiteUrl(nListener.url)}##${elemCode}"

            TextEditor.show(TextEditor.TIPS_AD,"Add AdBlock Rule",elemCode) { rule ->
                addAdRule(rule)
            }
        }
    }

    /**
     * 更新调试的数据
     */
    fun setData(curr: String ) {
        // The raw text is always kept. The list is reparsed only in "H" or "J" mode, so in "T"
        // mode it stays as it was until the mode changes.
        textElem.text = curr
        if ( buttonType.text == "H" ){
            listElem.setData(CodeFormatUtils.pHtml(curr))
        } else if ( buttonType.text == "J" ){
            listElem.setData(CodeFormatUtils.pJson(curr))
        }
    }

    /**
     * 激活或禁用元素选择状态
     */
    fun setSelectButtonState( select:Boolean ) {
        // The colour change is posted to the UI thread, so callers on other threads can use it.
        // The select colour marks the active state.
        App.uiThread {
            if ( !select ){
                UView.setTextColor(buttonSelete, App.getColor(R.color.text))
            } else {
                UView.setTextColor(buttonSelete, App.getColor(R.color.select))
            }
        }
    }

    fun setPatent(text:String) {
        patentElementCode = text
    }
}
