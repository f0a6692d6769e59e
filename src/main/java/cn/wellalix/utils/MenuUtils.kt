/*
 * Builds the main menu's item list. getConfig gives the names in order, taken from the JSON array
 * saved under "menuList" or from a built-in default of 24 names. getItemList pairs each name with
 * an icon by searching the fixed name-to-icon table from getItemData. Matching is by the displayed
 * string, so a saved name that no table entry equals gets the fallback browser icon.
 */
package cn.wellalix.utils

import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.view.list.i.IListItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.jvm.JvmStatic

object MenuUtils{

    @JvmStatic
    public fun getConfig():Array<String>{
        // An empty setting or any exception from Configs or Gson falls through to the default
        // list.
        try {
            val set = Configs.get("menuList", "")
            if (set != ""){
                return Gson().fromJson<Array<String>>(set,object :TypeToken<Array<String>>(){}.type)
            }
        }catch (e:Exception){
        }
        return arrayOf(
            App.getString(R.string.name_help),
            App.getString(R.string.scriptManager),
            App.getString(R.string.extensions),
            App.getString(R.string.adblock),
            App.getString(R.string.refresh),
            App.getString(R.string.addbookmark),
            App.getString(R.string.bookmark),
            App.getString(R.string.history),
            App.getString(R.string.pcmode),
            App.getString(R.string.download),
            App.getString(R.string.share),
            App.getString(R.string.fanyi),
            App.getString(R.string.norecord) ,
            App.getString(R.string.exit),
            App.getString(R.string.setup),
            App.getString(R.string.csselementdebug),
            App.getString(R.string.websiteSetup),
            App.getString(R.string.loadLogcat),
            App.getString(R.string.noPicMode),
            App.getString(R.string.pageContentSearch),
            App.getString(R.string.uasetup),
            App.getString(R.string.code),
            App.getString(R.string.readMode),
            App.getString(R.string.fullscreen)
        )
    }

    public fun getString(id:Int):String{
        return App.ctx.getString(id)
    }

    @JvmStatic
    public fun getItemList():List<IListItem>{
        val list = ArrayList<IListItem>()
        val items = getItemData()
        for (t in getConfig()) {
            val item = IListItem(t)
            item.imgId = getItemImgid(items, t)
            list.add(item)
        }
        return list
    }

    /**
     * The table is rebuilt from string resources on each call, so its names follow the current
     * locale.
     */
    @JvmStatic
    public fun getItemData():List<IListItem>{
        val list = ArrayList<IListItem>()
        list.add(IListItem(getString(R.string.name_menu_about), R.mipmap.ic_menu_help))
        list.add(IListItem(getString(R.string.name_help), R.mipmap.ic_menu_help))
        list.add(IListItem(getString(R.string.extensions), R.mipmap.ic_menu_bug))
        list.add(IListItem(getString(R.string.script), R.mipmap.ic_script))
        list.add(IListItem(getString(R.string.scriptManager), R.mipmap.ic_script))
        list.add(IListItem(getString(R.string.download), R.mipmap.ic_download))
        list.add(IListItem(getString(R.string.refresh), R.mipmap.ic_refresh))
        list.add(IListItem(getString(R.string.addbookmark), R.mipmap.ic_addbookmark))
        list.add(IListItem(getString(R.string.bookmark), R.mipmap.ic_bookmark))
        list.add(IListItem(getString(R.string.history), R.mipmap.ic_history))
        list.add(IListItem(getString(R.string.code), R.mipmap.ic_code))
        list.add(IListItem(getString(R.string.csselementdebug), R.mipmap.ic_code))
        list.add(IListItem(getString(R.string.share),R.mipmap.ic_share))
        list.add(IListItem(getString(R.string.fullscreen), R.mipmap.ic_fullscreen))
        list.add(IListItem(getString(R.string.norecord), R.mipmap.ic_notiace))
        list.add(IListItem(getString(R.string.exit), R.mipmap.ic_signout))
        list.add(IListItem(getString(R.string.setup), R.mipmap.ic_setup))
        list.add(IListItem(getString(R.string.websiteSetup), R.mipmap.ic_website))
        list.add(IListItem(getString(R.string.loadLogcat), R.mipmap.ic_logcat))
        list.add(IListItem(getString(R.string.noPicMode), R.mipmap.ic_nopic))
        list.add(IListItem(getString(R.string.pageContentSearch), R.mipmap.ic_page_content_search))
        list.add(IListItem(getString(R.string.uasetup), R.mipmap.ic_setua))
        list.add(IListItem(getString(R.string.readMode), R.mipmap.ic_readmode))
        list.add(IListItem(getString(R.string.fanyi), R.mipmap.ic_fanyi))
        list.add(IListItem(getString(R.string.dlna), R.mipmap.ic_dlna))
        list.add(IListItem(getString(R.string.adblock), R.mipmap.ic_ad))
        list.add(IListItem(getString(R.string.pcmode), R.mipmap.ic_menu_pc))
        list.add(IListItem(getString(R.string.helpUrl), R.mipmap.ic_menu_help_url))
        list.add(IListItem(getString(R.string.helpUrl), R.mipmap.ic_menu_help_url))
        return list
    }

    @JvmStatic
    public fun getItemImgid(ls:List<IListItem>, t:String):Int{
        for (i in ls.indices) {
            if (ls[i].name == t){
                return ls[i].imgId
            }
        }
        return R.mipmap.ic_browser
    }

}
