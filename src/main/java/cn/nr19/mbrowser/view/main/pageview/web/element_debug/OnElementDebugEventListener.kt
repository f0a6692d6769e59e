/*
 * Callbacks an element-debug view uses to reach its page and ask for exit, full or blocking
 * actions.
 */
package cn.nr19.mbrowser.view.main.pageview.web.element_debug

import cn.wellalix.page.web.WebKt

interface OnElementDebugEventListener {

    val web: WebKt

    val url: String

    fun exit(hideElem: String)

    fun full()

    //屏蔽框架
    fun patent()
    //屏蔽元素
    fun select()
    //屏蔽广告
    fun ad()
}
