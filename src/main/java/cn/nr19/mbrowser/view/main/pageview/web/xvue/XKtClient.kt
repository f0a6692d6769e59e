/*
 * Connects a Tencent smtt WebView to the WebKt host passed in, which owns the navigation
 * decisions, the page-finish listener and the choice of which resources to block. Each resource
 * request is answered first from a local cache, where a two-letter kind picks a stored script, an
 * app asset or an empty body. HTTP authentication is answered through a login dialog.
 */
package cn.nr19.mbrowser.view.main.pageview.web.xvue

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Message
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import cn.wellalix.config.App
import cn.wellalix.page.web.WebKt
import cn.wellalix.utils.ScriptUtils
import cn.nr19.mbrowser.view.main.pageview.web.WebUtils
import cn.nr19.u.J

import com.tencent.smtt.export.external.interfaces.HttpAuthHandler
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class XKtClient(webk: WebKt): WebViewClient() {
    val mWeb: WebKt = webk

    /**
     * The host's onNewUrl decides navigation, and returning true stops the WebView from loading
     * the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return mWeb.onNewUrl(url,request)
    }

    /**
     * This is the string-only callback. A null URL becomes an empty string, and onNewUrl gets null
     * for the request because there is none.
     */
    override fun shouldOverrideUrlLoading(view:WebView?,url: String?): Boolean {
        return mWeb.onNewUrl(url?:"",null);
    }

    override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)
    }

    override fun onPageFinished(webView: WebView?, url: String?) {
        super.onPageFinished(webView, url)
        // The finish event goes to the host's listener through App.thread rather than being called
        // directly here.
        App.thread {
            mWeb.nEventListener.onFinished(webView,url?:"");
        }
    }


    /**
     * Order matters here. A cache hit wins, then onLoadRes may block the URL, and returning null
     * lets the WebView fetch it normally. For example, an uncached URL for which onLoadRes returns
     * true gets a response with no type, encoding or body.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        val websp = getLocalResFile(url)
        if(websp != null) return websp
        if( mWeb.onLoadRes(url)){
            return WebResourceResponse(null,null,null)
        }
        return null
    }

    /**
     * An empty URL or a cache miss gives null, so shouldInterceptRequest goes on to ask onLoadRes.
     */
    private fun getLocalResFile(url:String): WebResourceResponse? {
        if( J.empty(url)){
            return null
        }
        val b = WebUtils.getLocalResCache(url,false)
        if( b != null ){
            // the first two characters tell the kind of cached entry, the rest starts after a separator
            return when(b.substring(0,2)){
                "js"->{
                    // substring(3) drops the two-letter kind and its separator, and what remains
                    // is the key of a stored script.
                    getWebResourceScript(b.substring(3))
                }
                "as"->{
                    // What remains is an asset path. If it cannot be opened, the result is null
                    // and the request falls through to onLoadRes.
                    getWebResourceResponse(b.substring(3))
                }
                "nt"->{
                    WebResourceResponse(null,null,null)
                }
                else->{
                    null
                }
            }
        }
        return null
    }
    /**
     * Every asset is served as UTF-8 JavaScript, whatever its type. Any IOException, such as a
     * missing asset, is swallowed and yields null.
     */
    private fun getWebResourceResponse(url:String): WebResourceResponse? {
        var open: InputStream? = null
        try {
            open = mWeb.ctx.resources.assets.open(url)
            return WebResourceResponse("text/javascript","UTF-8",open)
        } catch (e: IOException) {
        }
        return null
    }

    /**
     * The script's code is served from memory. An unknown key still gets an empty response, so a
     * cached js entry never reaches the network.
     */
    private fun getWebResourceScript(sign:String): WebResourceResponse? {
        val js = ScriptUtils.getItem(sign);
        if( js != null ){
            val stream: InputStream = ByteArrayInputStream(js.code!!.toByteArray())
            return WebResourceResponse("text/javascript", "UTF-8", stream)
        }else{
            return WebResourceResponse(null, null, null);
        }

    }

    override fun onFormResubmission(
        view: WebView?,
        dontResend: Message?,
        resend: Message?
    ) {
        super.onFormResubmission(view, dontResend, resend)
        App.log("formResubmission")

    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler,
        host: String?,
        realm: String?
    ) {
        // The dialog is built inside App.uiThread using the context it supplies. The password
        // field combines the text class with the password variation, so its input is masked.
        App.uiThread {
            val userNameEdit = EditText(it)
            userNameEdit.hint = "名称";
            val pwdEdit = EditText(it)
            pwdEdit.hint = "密码";
            pwdEdit.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

            val linearLayout = LinearLayout(it);
            linearLayout.orientation = LinearLayout.VERTICAL

            linearLayout.addView(userNameEdit)
            linearLayout.addView(pwdEdit)

            // The dialog is not cancelable, so the user must pick a button. Confirm passes both
            // typed fields to handler.proceed, and cancel stops the page load.
            val builder = AlertDialog.Builder(it)
                .setTitle("登录")
                .setView(linearLayout)
                .setCancelable(false)
                .setPositiveButton("确定"){
                    dialog,_->
                        handler.proceed(userNameEdit.text.toString(),pwdEdit.text.toString())
                        dialog.dismiss()
                }.setNegativeButton("取消"){
                    dialog,_->
                        dialog.dismiss()
                    view!!.stopLoading()
                }
            if(view != null){
                builder.show()
            }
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
}
