/*
 * Forwards X5 WebView progress and title to the owning WebKt's nEventListener, and asks the page
 * for its load state at every progress step. A custom view is shown through Manager's full-screen
 * layer, and its callback is kept until Manager reports the view gone. The callback is then
 * cleared before onCustomViewHidden is called, so a hide that arrives from that call finds nothing
 * left to answer.
 */
package cn.nr19.mbrowser.view.main.pageview.web.xvue

import android.view.View

import cn.wellalix.page.web.WebKt
import cn.wellalix.utils.Manager

import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

/**
 * The X5 twin of MVueChromeClient: progress, title and full-screen view.
 */
class XKtChromeClient(webk: WebKt) : WebChromeClient() {

    val mWeb: WebKt = webk

    private var mCustomViewCallback: IX5WebChromeClient.CustomViewCallback? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        mWeb.nEventListener.onProgressChanged(view, newProgress)
        mWeb.putStateJsCode()
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        mWeb.nEventListener.onReceivedTitle(title ?: "", view?.url)
    }

    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        if (view == null) return
        mCustomViewCallback = callback
        Manager.startFullScreen(view, true) { shown ->
            if (!shown) mCustomViewCallback?.let { mCustomViewCallback = null; it.onCustomViewHidden() }
        }
    }

    override fun onHideCustomView() {
        Manager.closeFullScreen()
    }
}
