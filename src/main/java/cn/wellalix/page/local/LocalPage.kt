/*
 * Hosts one LocalChildPage chosen from a local URL whose type follows "m:" and whose optional
 * "key=value" follows "?". onCreateView reads the url argument that newItem stores, sets the page
 * name, builds the matching child and returns it as the view. It returns an error view instead
 * when the type is unknown or a required parameter is missing. The child is kept in mChild, and
 * resume, pause, back and reload calls are passed to it until onDestroyView clears it. For a
 * script URL parameter, the script is downloaded with HttpUtils and installed on the UI thread.
 */
package cn.wellalix.page.local

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.item.NavEventItem
import cn.wellalix.page.Page
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HttpUtils
import cn.wellalix.utils.PageUtils
import cn.wellalix.utils.ScriptUtils
import cn.nr19.u.UText
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Call
import okhttp3.Response

class LocalPage:Page(){
    companion object {
        /**
         * This is how the url argument is attached; onCreateView dereferences arguments with !!,
         * so an instance built without arguments throws.
         */
        fun newItem(url:String):Page {
            return LocalPage().apply {
                arguments = Bundle().apply {
                    putString("url",url)
                }
            }
        }
    }
    private var mChild:LocalChildPage ?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A missing url gives an error view that has no url.
        val url = arguments!!.getString("url")?:return PageUtils.createErrView(inflater.context,null)
        PAGE_URL = url
        when (getType(url)) {
            "logcat" -> {
                PAGE_NAME = App.getString(R.string.loadLogcat)
                val value = getValue(url) ?: return PageUtils.createErrView(inflater.context,url)
                val child = LogcatLpage(inflater.context)
                // Only the "sign" key binds the logcat view to a page; any other key leaves it
                // unbound.
                if (value.size >= 2) {
                    when (value[0]) {
                        "sign" -> {
                            child.bindPage(value[1])
                        }
                    }
                }
                mChild = child
            }
            "code" -> {
                PAGE_NAME = App.getString(R.string.code)
                val value = getValue(url) ?: return PageUtils.createErrView(inflater.context,url)
                // The return inside apply leaves onCreateView itself, because apply is inline.
                mChild = CodeLpage(inflater.context).apply {
                    if (value.size==2){
                        bindPage(value[1])
                    }else{
                        return PageUtils.createErrView(inflater.context,url)
                    }
                }
            }
            "script" -> {
                //页面名称
                PAGE_NAME = App.getString(R.string.script)
                //创建脚本页面
                val lpage = ScripterLpage(inflater.context)
                //获取页面参数
                val value = getValue(url)
                //判断是否正确获取到参数
                if (value != null) {
                    //判断参数是否规范
                    if (value.size >= 2) {
                        //处理参数
                        when (value[0]) {
                            "add" -> {
                                // A script file opened from another app (Browser.openFile).
                                lpage.ininItem(value[1])
                            }
                            "url" -> {
                                // With the "url" key the script is fetched, and progress is 80
                                // while it downloads and 100 once it succeeds or fails.
                                PAGE_PROGRESS = 80
                                val url = value[1]
                                HttpUtils.get(url, object : Callback<Any>() {
                                    // The response body is parsed into a script item here and
                                    // installing it is posted through App.uiThread; the returned
                                    // "" is never used because onResponse is empty.
                                    override fun parseNetworkResponse(response: Response, id: Int): Any {
                                        PAGE_PROGRESS = 100
                                        //获取回复的数据
                                        val data = response.body()!!.string()
                                        //解析数据为新建脚本事件
                                        val item = ScriptUtils.parserItem(data)
                                        //在ui线程操作显示事件
                                        App.uiThread {
                                            lpage.install(item)
                                            onRefreshPage()
                                        }
                                        return ""
                                    }

                                    // On a network error progress ends, the page refreshes and the
                                    // exception text is shown in a dialog; nothing is installed.
                                    override fun onError(call: Call, e: java.lang.Exception, id: Int) {
                                        PAGE_PROGRESS = 100
                                        onRefreshPage()
                                        //以弹窗形式展示错误提示
                                        DiaUtils.text("error:\n\n"+e.toString())
                                    }

                                    override fun onResponse(response: Any?, id: Int) {
                                    }
                                })
                            }
                            "via" -> {
                                //以编码为来源
                                lpage.ininViaG(value[1])
                            }
                            "file" -> {
                                //以路径为来源
                                lpage.ininItem(value[1])
                            }
                        }
                    }
                }
                // The script page is kept even when no parameter was understood, unlike logcat and
                // code, which return an error view.
                mChild = lpage
            }
            "home" -> {
                PAGE_NAME = App.getString(R.string.name_home)
                // The home page adds one navigation event whose function opens "dia:bookmark".
                addEvent(NavEventItem().apply {
                    bt = 2
                    icon = "m:ic_card"
                    function = "dia:bookmark"
                })

                mChild = HomeLpage(inflater.context)
            }
            "about" -> {
                PAGE_NAME = App.getString(R.string.about)
                mChild = AboutLpage(inflater.context)
            }
            "naver" -> {
                PAGE_NAME =  App.getString(R.string.setup_ui_navbarSet)
                mChild = NavBtnSetupView(inflater.context)
            }
            "extensions" -> {
                PAGE_NAME =  App.getString(R.string.extensions)
                mChild = ExtensionsLpage(inflater.context)
            }
        }
        // An unknown type leaves mChild null and produces an error view that carries the url.
        return mChild?:PageUtils.createErrView(inflater.context,url)
    }

    /**
     * The type is taken after "m:" and, when a query is present, before "?".
     */
    private fun getType(url:String):String? {
        return if (url.contains("?")) {
            UText.Center(url,"m:","?")
        }else {
            UText.Right(url,"m:")
        }
    }
    /**
     * Splits the part after "?" at "=" into a two-element [key, value] array, where null parts
     * become empty strings, or returns null when that part has no "=".
     */
    private fun getValue(url:String):Array<String> ?{
        val items = arrayOf("","")
        val value = UText.Right(url,"?")
        if (value!=null&& value.contains("=")){
            items[0] = UText.Left(value,"=")?:""
            items[1] = UText.Right(value,"=")?:""
            return items
        }
        return null
    }

    override fun onResume() {
        super.onResume()
        mChild?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mChild?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the child and dropping the reference means a later onCreateView builds a fresh
        // child, and the passed-on calls do nothing until then.
        mChild?.removeAllViews()
        mChild = null
    }

    override fun onBack(): Boolean {
        // With no child, back is reported as not handled.
        return mChild?.onBack()?:false
    }

    override fun onReload() {
        mChild?.onReload()
    }
}
