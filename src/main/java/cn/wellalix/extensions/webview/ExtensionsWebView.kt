/*
 * A WebView that, each time a page finishes loading, passes its content height to a listener the
 * caller may set.
 */
package cn.wellalix.extensions.webview

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

class ExtensionsWebView(context: Context) : WebView(context) {

    /**
     * When this is null, no height is reported.
     */
    var onHeightChangeListener: ((height: Int) -> Unit)? = null

    init {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                onHeightChangeListener?.invoke(contentHeight)
                super.onPageFinished(view, url)
            }
        }
    }
}
