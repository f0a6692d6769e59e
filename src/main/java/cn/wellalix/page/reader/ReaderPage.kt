/*
 * Shows cached page content in a reader view. A MWebKt web view loads the read.html asset as its
 * document, using the cached "url" value as base URL. Each time a load finishes, loadData fetches
 * the cached "code" HTML and extracts the main text with the configured CSS selectors, falling
 * back to all p elements. It cleans that text with Jsoup's relaxed safelist and passes it to the
 * page's setContent JavaScript function. The pageSign argument from newItem keys both
 * PageContentManager lookups.
 */
package cn.wellalix.page.reader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.NavEventItem
import cn.wellalix.page.Page
import cn.wellalix.utils.PageContentManager
import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UText

import com.google.gson.Gson

import org.jsoup.Jsoup
import org.jsoup.safety.Safelist

class ReaderPage : Page() {
    
    companion object{
        /**
         * newItem
         * @param pageSign 页面缓存标识
         */
        fun newItem(pageSign: String): ReaderPage {
            // The sign stored under "pageSign" is read both in onCreateView and in loadData.
            val page = ReaderPage()
            page.arguments = Bundle()
            page.arguments!!.putString("pageSign",pageSign)
            return page
        }
    }
    
    /**
     * Assigned in onCreateView; loadData reads its contentRule.
     */
    lateinit var nReadConfig: ReaderConfigItem
    
    lateinit var mWeb:MWebKt
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        try {
            mWeb = MWebKt(
                    inflater.context,
                    object: WebEvent(){
                        // The URL is only logged; the base class decides how to handle it.
                        override fun onNewUrl(webView: View?, url: String?, referer: String?): Boolean {
                            App.log("startLoad",url)
                            return super.onNewUrl(webView, url, referer)
                        }
                        
                        override fun onStart() {
                            super.onStart()
                        }
                        
                        override fun onFinished(webView: View?, url: String?) {
                            // Content is injected only after a load finishes, so the setContent
                            // call in loadData runs against the loaded template.
                            loadData()
                        }
        
                        override fun onProgressChanged(webView: View?, progress: Int) {
                            // The progress is stored in PAGE_PROGRESS, then onRefreshPage is
                            // called to show it.
                            PAGE_PROGRESS = progress
                            onRefreshPage()
                        }
                        
                    }
            ).apply {
                // The page's touchSlideStateListener is handed to the web view's
                // disallow-intercept callback.
                this.nRequestDisallowInterceptTouchEventListener = touchSlideStateListener
                // JavaScript stays on because the extracted text is delivered through
                // evaluateJavascript.
                config.enableJavascript = true
                config.enableScript = false
                config.enableAdblock = false
                config.enableThirdAppOpen = false
                // Applies the changed config flags to the web view.
                ininConfig(config)
            }
        
            // The defaults are set first, so a failed parse leaves usable selectors in place.
            nReadConfig = ReaderConfigItem()
            try{
                nReadConfig = Gson().fromJson(AppInfo.readerConfig,ReaderConfigItem::class.java)
            }catch (e:Exception){
                // keep the default config
            }
        
            val settingBt = NavEventItem().apply {
                bt = nReadConfig.setupBt
                icon = "m:ic_play"
                function = "page:readSetup"
            }
            
            return FrameLayout(inflater.context).apply {
                addView(mWeb)
            }
        } finally {
            // This runs in finally, after the view is built: the cached "url" becomes the base URL
            // and the read.html asset becomes the document.
            val pageSign = arguments?.getString("pageSign")
            if(!J.empty(pageSign)){
                val content = PageContentManager.getContent(pageSign!!,"url")
                if(content != null){
                    // The arguments are passed in order as base URL, data, MIME type, encoding and
                    // history URL.
                    mWeb.loadDataWithBaseURL(
                            content as String,
                            UFile.getAssets2String(context,"html/read.html"),
                            "text/html",
                            "UTF-8",
                            null
                    )
                }
            }
        }
    }
    
    /**
     * 加载数据
     */
    fun loadData(){
        App.log("loadData")
        // An empty sign returns here; a null sign returns at the elvis below.
        if(this.arguments!!.getString("pageSign") == "") return
        
        // The cached "code" HTML arrives in the callback as it.
        PageContentManager.getContent(this.arguments!!.getString("pageSign") ?: return,"code"){
            val doc = Jsoup.parse(it).body()
            if(doc != null){
                //匹配选择器
                val selector =
                        nReadConfig.contentRule.split("\n")
                var conte = ""
                
                //***选择器处理***//
                for (i in selector){
                    // The first selector that yields non-empty HTML wins, and later selectors are
                    // not tried; a match with empty HTML falls through to the next selector.
                    if(conte != "")
                        break
                    if(J.empty(i))continue
                    conte = doc.selectFirst(i)?.html() ?: ""
                }
                
                //***自适应处理***//
                if(conte == ""){
                    // As a fallback, every p element in the body is rewrapped in its own p tag and
                    // concatenated in document order.
                    for (i in doc.select("p")){
                        conte += "<p>${i.html()}</p>"
                    }
                }
    
                // Jsoup.clean with the relaxed safelist drops tags and attributes that are not on
                // that list, such as script, before the HTML reaches the web view.
                conte = Jsoup.clean(conte, Safelist.relaxed())
                App.log("conte",conte)
                // Gson.toJson turns the HTML into a quoted, escaped string literal, so quotes and
                // newlines in the content cannot break the JavaScript call.
                mWeb.evaluateJavascript("setContent(${Gson().toJson(conte)})")
            }
        }
    }
    
    override fun putFunction(sign: String) {
        super.putFunction(sign)
    }
    
}
