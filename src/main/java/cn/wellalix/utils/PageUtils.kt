/*
 * Small helpers that build the home page and error views, and add pages on the UI thread.
 */
package cn.wellalix.utils

import android.content.Context
import android.view.View
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.page.Page
import cn.wellalix.page.local.LocalPage
import cn.nr19.mbrowser.view.main.pageview.web.WebPage

object PageUtils {

    fun getHomePage(): Page {
        val homeUrl = AppInfo.homeUrl
        // A home URL such as "m:home" becomes a LocalPage; any other value becomes a WebPage with
        // two empty extra arguments.
        return if(homeUrl.startsWith("m:")){
            LocalPage.newItem(homeUrl)
        }else{
            WebPage.newItem(homeUrl, "", "")
        }
    }

    fun createErrView(ctx: Context, info: String?): View {
        val err_view = View.inflate(ctx, R.layout.page_error, null)
        (err_view as TextView).let {
            info?.let { err ->
                it.text = err
            }
        }
        return err_view
    }

    fun newPage(page: Page){
        App.uiThread {
            it.addPage(page)
        }
    }

}
