/*
 * Shows a page's HTML source as a tree. bindPage stores the sign and reloads at once. Each reload
 * asks PageContentManager for that page's code and hands the parsed result to the list.
 */
package cn.wellalix.page.local

import android.content.Context
import cn.wellalix.utils.PageContentManager
import cn.wellalix.widget.CodeFormat.CodeFormatListView
import cn.wellalix.widget.CodeFormat.CodeFormatUtils

/**
 * Shows the source of the page with the given sign as the collapsible HTML tree.
 */
class CodeLpage(context: Context) : LocalChildPage(context) {

    /**
     * Stays empty until bindPage runs, so an earlier onReload asks for the content of an empty
     * sign.
     */
    private var SIGN = ""
    private val listView = CodeFormatListView(context)

    init {
        listView.inin(CodeFormatListView.HTML)
        addView(listView)
    }

    fun bindPage(sign:String){
        SIGN = sign
        onReload()
    }

    override fun onReload() {
        // The html comes back on the page's script thread, so the tree is set on the UI thread.
        PageContentManager.getContent(SIGN,"code"){
            post { listView.setData(CodeFormatUtils.pHtml(it)) }
        }
    }
}
