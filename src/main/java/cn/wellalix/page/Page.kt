/*
 * Base fragment for the app's pages: it holds per-page state (sign, name, URL, keyword, colours,
 * ad size, engine, progress) and open hooks that subclasses override. getContent answers lookups
 * by a text key, and onReload resets part of the state. The page event list is changed through
 * App.uiThread callbacks, but getEventList hands out the list itself rather than a copy. onResume
 * and onRefreshPage both pass a callback to App.uiThread that calls onPageChange on the object it
 * receives.
 */
package cn.wellalix.page

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.wellalix.config.App
import cn.wellalix.config.item.NavEventItem
import cn.nr19.u.Fun

open class Page : Fragment() {

    lateinit var ctx: AppCompatActivity

    /**
     * Set once per instance from a string containing the creation time in milliseconds, so two
     * pages created in the same millisecond get the same value.
     */
    var PAGE_SIGN = Fun.getMD5(("a" + System.currentTimeMillis()))
    var PAGE_NAME: String = ""
    var PAGE_URL: String = ""
    var PAGE_KEYWORD: String = ""

    var PAGE_AD_SIZE: Int = 0

    var PAGE_COLOR_HEADER: Int = 0

    var PAGE_COLOR_BOTTOM: Int = 0

    var PAGE_ENGINE: Int = 0

    var PAGE_PROGRESS: Int = 0

    open fun putFunction(sign: String){}

    /**
     * Gives PAGE_URL for "url", PAGE_KEYWORD for "keyword", and null for any other key; subclasses
     * can add keys.
     */
    open fun getContent(sign: String) : Any?{
        return when(sign){
            "url" -> PAGE_URL
            "keyword" -> PAGE_KEYWORD
            else -> null
        }
    }

    open fun getContent(sign: String, callback: (value: String) -> Unit){}

    open fun onBack():Boolean{
        return false
    }

    var touchSlideStateListener : ((state: Boolean) -> kotlin.Unit)? = null

    private var PAGE_EVENT:MutableList<NavEventItem> = ArrayList()

    fun clearEvent(){
        App.uiThread {
            PAGE_EVENT.clear()
        }
    }
    fun addEvent(event: NavEventItem){
        App.uiThread {
            PAGE_EVENT.add(event)
        }
    }
    fun getEventList():List<NavEventItem>{
        return PAGE_EVENT
    }
    fun eventRemove(event: NavEventItem){
        App.uiThread {
            PAGE_EVENT.remove(event)
        }
    }

    fun onRefreshPage(){
        App.uiThread {
            it.onPageChange()
        }
    }

    /**
     * Resets the ad size and both colours to 0 and clears the events at once on the calling
     * thread; URL, keyword, engine and progress are kept.
     */
    open fun onReload(){
        PAGE_AD_SIZE = 0
        PAGE_COLOR_HEADER = 0
        PAGE_COLOR_BOTTOM = 0
        PAGE_EVENT.clear()
    }

    open fun addBookmark(){

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // ctx is unset until this point, so reading it earlier throws
        // UninitializedPropertyAccessException; a host that is not an AppCompatActivity throws
        // ClassCastException here.
        ctx = context as AppCompatActivity
    }

    override fun onResume() {
        super.onResume()
        App.uiThread {
            it.onPageChange()
        }
    }

}
