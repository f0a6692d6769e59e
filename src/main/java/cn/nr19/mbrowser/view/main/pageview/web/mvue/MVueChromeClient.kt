/*
 * Forwards WebView chrome events to the WebKt that owns this client, through its nEventListener,
 * and hands custom views to Manager's full-screen layer. The only state is the web view's
 * CustomViewCallback. It is stored on show and given back once, when Manager reports that the
 * full-screen view is gone.
 */
package cn.nr19.mbrowser.view.main.pageview.web.mvue

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import cn.wellalix.page.web.WebKt
import cn.wellalix.utils.Manager

/**
 * Passes progress and title on to the page's listener, asks the page for its load state at each
 * progress step, and shows a page's full-screen view (video) over the activity.
 */
class MVueChromeClient(webk: WebKt) : WebChromeClient() {

    val mWeb: WebKt = webk

    private var mCustomViewCallback: CustomViewCallback? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        mWeb.nEventListener.onProgressChanged(view, newProgress)
        // The page answers through loadStateChange, which drives onLoadStart / onLoadComplete.
        mWeb.putStateJsCode()
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title becomes an empty string, so the listener always gets text; the url is null
        // when the view is null.
        mWeb.nEventListener.onReceivedTitle(title ?: "", view?.url)
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A null view is ignored, and any callback stored earlier is left in place.
        if (view == null) return
        mCustomViewCallback = callback
        Manager.startFullScreen(view, true) { shown ->
            // Cleared before the call, as the web view may answer with onHideCustomView.
            if (!shown) mCustomViewCallback?.let { mCustomViewCallback = null; it.onCustomViewHidden() }
        }
    }

    override fun onHideCustomView() {
        Manager.closeFullScreen()
    }
}
