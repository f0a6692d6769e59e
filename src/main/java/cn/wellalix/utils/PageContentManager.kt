/*
 * Hands page-content lookups and function strings to the current browser activity's window or page
 * through aty(), which needs App.aty to be non-null.
 */
package cn.wellalix.utils

import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.App

object PageContentManager {

    fun aty(): BrowserActivity {
        return App.aty!!
    }

    fun getContent(pageSign: String, contentSing: String): Any?{
        try{
            return aty().win()?.getPageContent(pageSign, contentSing)
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Reached after any exception, including one from a null App.aty, has been logged above.
        return null
    }

    fun getContent(pageSign: String, contentSing: String, callback: (String?)->Unit){
        // No try here: errors reach the caller, and a null win() means the callback never runs.
        aty().win()?.getPageContent(pageSign, contentSing, callback)
    }

    fun putFunction(function: String){
        if(function.startsWith("page")){
            App.uiThread {
                // drop the "page" prefix together with the character after it
                it.cur()?.putFunction(function.substring(5))
            }
        }else{
            Manager.load(function)
        }
    }


}
