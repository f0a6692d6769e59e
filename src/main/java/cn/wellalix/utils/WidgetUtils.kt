/*
 * Small helpers started from the UI: a translation dialog, a user-agent picker backed by stored
 * UaSql rows, a share action, and dlna. Dialogs are shown on the UI thread through App.uiThread.
 */
package cn.wellalix.utils

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.UaSql
import cn.wellalix.dialog.FanyiDialog
import cn.nr19.u.Fun
import cn.nr19.u.view.list.i.IListItem
import org.litepal.LitePal

object WidgetUtils {

    /**
     * 翻译工具
     */
    fun fanyi(text:String){
        val fanyi = FanyiDialog()
        fanyi.fanyi(text)
        App.uiThread { fanyi.show(it.supportFragmentManager,"fanyi") }
    }

    /**
     * 选择UA
     */
    fun selectUa(){
        val list = ArrayList<IListItem>()
        // The list holds the default entry (id 0, empty value), then each stored agent, then the
        // manager entry with id -1; an entry is highlighted when its value equals AppInfo.ua.
        list.add(IListItem(0,App.getString(R.string.name_default),""))
        for (a in LitePal.findAll(UaSql::class.java)){
            list.add(IListItem(a.id.toInt(),a.name,a.value))
        }
        list.add(IListItem(-1,App.getString(R.string.manager)))
        for (a in list){
            if (a.msg == AppInfo.ua){
                a.color = App.getColor(R.color.select)
            }else{
                a.color = App.getColor(R.color.text)
            }
        }
        DiaUtils.list(list){
            // Id -1 opens the manager page; any other choice stores its value as the user agent
            // and reloads.
            if (list[it].id != -1){
                val r = list[it]
                AppInfo.ua = r.msg
                Manager.onReload()
            }else{
                Manager.load("dia:ua-manager")
            }
        }
    }

    fun share(){
        App.uiThread {
            // Shares the text of R.string.shareContent from the current activity.
            Fun.share(it, null,it.getString(R.string.shareContent))
        }
    }

    fun dlna(name:String,url:String){

    }
}
