/*
 * Connects an Android WebView to a WebKt page. Navigation and each resource request are handed to
 * that page, but some resources are first answered from a local cache, bundled assets or stored
 * scripts. The page's event listener learns when a page finishes, HTTP auth is asked for through a
 * dialog, and SSL errors are accepted or refused by one flag. The WebKt given at construction is
 * the only state the callbacks share.
 */
package cn.nr19.mbrowser.view.main.pageview.web.mvue

import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.text.InputType
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout

import cn.wellalix.config.App
import cn.wellalix.page.web.WebKt
import cn.wellalix.utils.ScriptUtils
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.u.J

import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * webViewclient
 * // todo enableSSLSafeCheup
 * */
class MVueClient(
    webk: WebKt,

): WebViewClient() {

    /**
     * The page that receives navigation, resource and finish events from every callback below.
     */
    val mWeb: WebKt = webk
    //是否严格校验SSL证书（开启后证书错误时取消加载）
    var enableSSLSafeCheup: Boolean = true


    override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest): Boolean {

        val url = request.url.toString()

        // The result goes straight back to WebView, so true from onNewUrl stops WebView loading
        // the URL itself.
        return mWeb.onNewUrl(url,request)

    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

        // Older overload with no request object: passes null for it and an empty string when url
        // is null.
        return mWeb.onNewUrl(url ?: "",null)
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {

        super.onPageStarted(webView, url, favicon)

    }

    override fun onPageFinished(webView: WebView?, url: String?) {

        super.onPageFinished(webView, url)

        App.thread {
            // Handed to App.thread rather than called directly; a null url reaches the listener as
            // an empty string.
            mWeb.nEventListener.onFinished(webView,url?:"")
        }

    }

    override fun shouldInterceptRequest(
        webView: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {

        val url = request.url.toString()

        // The local cache is checked before onLoadRes, so a cached hit is served and never
        // reported to the page.
        getLocalResFile(url)?.also {
            return it
        }

        if(mWeb.onLoadRes(url)){
            // A response with no MIME type, encoding or data, so the resource gets no content
            // instead of loading from the network.
            return WebResourceResponse(null,null,null)
        }

        // Null lets WebView fetch the resource normally.
        return null
    }

    private fun getLocalResFile(url: String): WebResourceResponse? {
        if (J.empty(url))
            return null
        WebUtils.getLocalResCache(url, false)?.also {

            // The cached value begins with a two-letter tag, and its payload starts at index 3,
            // skipping index 2: js means a stored script, as means an asset path and nt means an
            // empty response. Any other tag falls through to null.
            when(it.substring(0, 2)) {
                "js" -> return getWebResourceScript(it.substring(3))
                "as" -> return getWebResourceResponse(it.substring(3))
                "nt" -> return WebResourceResponse(null, null,null)
            }

        }
        return null
    }


    private fun getWebResourceResponse(url: String): WebResourceResponse? {
        try {
            // Every asset is labelled text/javascript in UTF-8, whatever its file type; an
            // IOException returns null, so the request goes to the network.
            val stream = mWeb.ctx.resources.assets.open(url)
            return WebResourceResponse("text/javascript","UTF-8",stream)
        }catch (e: IOException) {

        }
        return null
    }

    /**
     * todo 检查编码为utf-8
     *
     * */
    private fun getWebResourceScript(sign: String): WebResourceResponse? {

        // An unknown sign still gives an empty response, so the request is never sent to the
        // network.
        val item = ScriptUtils.getItem(sign) ?: return WebResourceResponse(null, null,null)

        val stream = ByteArrayInputStream(item.code!!.toByteArray(Charsets.UTF_8))
        return WebResourceResponse("text/javascript","UTF-8",stream)
    }

    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?
    ) {
        // The super call keeps WebView's default of not resending the form; this override only
        // adds a log line.
        super.onFormResubmission(view, dontResend, resend)
        App.log("formResubmission")
    }




    //http认证
    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler,
        host: String?,
        realm: String?
    ) {
        // The dialog is not cancelable, so only the two buttons close it; it is shown only when
        // view is not null.
        App.uiThread {
            val usernameInput = EditText(it)
            usernameInput.hint = "名称"
            val passwordInput = EditText(it)
            passwordInput.hint = "密码"
            passwordInput.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            val container = LinearLayout(it)
            container.orientation = LinearLayout.VERTICAL
            container.addView(usernameInput)
            container.addView(passwordInput)

            val dialog = AlertDialog.Builder(it)
                .setTitle("登录")
                .setView(container)
                .setCancelable(false)
                .setPositiveButton("确定"
                ) { dialog, _ ->
                    handler.proceed(
                        usernameInput.text.toString(),
                        passwordInput.text.toString()
                    )
                    dialog.dismiss()
                }.setNegativeButton("取消") { dialog, _ ->
                    dialog.dismiss()
                    // Cancelling stops the current page load.
                    view!!.stopLoading()
                }
            if(view!=null)
                dialog.show()
        }
    }

    override fun onReceivedLoginRequest(
        view: WebView?,
        realm: String?,
        account: String?,
        args: String?
    ) {
        super.onReceivedLoginRequest(view, realm, account, args)
    }

    override fun onReceivedError(
        webView: WebView?,
        webResourceRequest: WebResourceRequest?,
        webResourceError: WebResourceError?
    ) {
        super.onReceivedError(webView, webResourceRequest, webResourceError)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        //是否允许忽略https证书错误
        if (!enableSSLSafeCheup) {
            handler.proceed()
        } else {
            handler.cancel()
        }
    }

    /**
     * Left empty, so no event is passed on for each resource load.
     */
    override fun onLoadResource(view: WebView?, url: String?) {}

}
