/*
 * Gives empty default handlers for page-level web view events such as loading, scrolling, title,
 * colour and errors, so a subclass overrides only the events it cares about; only onNewUrl returns
 * a value, false.
 */
package cn.nr19.mbrowser.view.main.pageview.web.c

import android.view.View

import cn.wellalix.page.web.c.WebResItem

import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest

open class WebEvent{

    open fun onLoadRes(resItem: WebResItem){}

    open fun scrollToBottom(){}

    open fun scrollToTop(){}

    /**
     * Gets the whole content height and the current scroll position; the default does nothing with
     * them.
     */
    open fun scroll(contentHeight: Float, curPosition: Float){}
    //开始加载
    open fun onStart(){}

    //加载完成
    open fun onFinished(webView: View?,url: String?){}

    open fun onProgressChanged(view: View?, newProgress: Int) {}
    open fun openElementDebugMode(b: Boolean) {

    }
    open fun onInterceptAdSizeChange(size: Int) {

    }

    /**
     * The request and error types come from the Tencent X5 export interfaces, not from
     * android.webkit.
     */
    open fun onReceivedError(view: View?, request: WebResourceRequest?, error: WebResourceError?) {

    }
    open fun onOpenThireApp(url: String){}

    open fun onReceivedTitle(title: String, url: String?) {

    }

    open fun onNewUrl(webView: View?, url: String?, referer: String?): Boolean {
        return false
    }

    open fun colorChanged(type: Int, color: Int) {

    }

}
