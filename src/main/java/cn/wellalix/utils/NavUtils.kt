/*
 * Maps navigation function codes from NavFunType to browser actions and keeps a catalogue of those
 * codes with display names and icons. open sends a code to the current BrowserActivity or to
 * Manager dialogs. nFunList is filled once when the object is initialized and backs both the
 * selectable list and the icon lookup. eqEvenetItem tests whether an event item already appears in
 * a list.
 */
package cn.wellalix.utils

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.App
import cn.wellalix.config.item.NavEventItem
import cn.wellalix.config.type.NavFunType
import cn.nr19.u.view.list.i.IListItem

object NavUtils {

    fun open(t:Int){
        // Runs on the UI thread with the current BrowserActivity. Codes 1 and 30 both open the
        // window list; 9 (the card) and 11 both open the bookmark dialog.
        App.uiThread { ctx:BrowserActivity->
            when(t){
                NavFunType.多窗口,NavFunType.多窗口带索引->ctx.showWindowList()
                NavFunType.后退->ctx.goBack()
                NavFunType.前进->ctx.goForward()
                NavFunType.首页->ctx.goHome()
                NavFunType.菜单->ctx.showMenu()
                NavFunType.刷新->ctx.reload()
                NavFunType.卡片,NavFunType.书签->Manager.load("dia:bookmark")
                NavFunType.历史->Manager.load("dia:history")
                NavFunType.关闭->{
                    ctx.delWindow(-1)
                }
                // Offered in nFunList like the codes above (the menu's share, the page's video button).
                NavFunType.分享->if (ctx.cur() is cn.nr19.mbrowser.view.main.pageview.web.WebPage) cn.nr19.u.Fun.share(ctx, null, ctx.cur()?.PAGE_URL) else WidgetUtils.share()
                // With no current page this call is skipped, and any code that matches no branch
                // does nothing.
                NavFunType.视频嗅探->ctx.cur()?.putFunction("showVideoScreenDialog")
            }
        }
    }

    val nFunList = arrayListOf<IListItem>()

    /**
     * Entries keep their insertion order. The two window-list codes share the same name and icon.
     */
    init {
        nFunList.add(IListItem(NavFunType.多窗口, "多窗口",R.mipmap.ic_page))
        nFunList.add(IListItem(NavFunType.多窗口带索引, "多窗口",R.mipmap.ic_page))

        nFunList.add(IListItem(NavFunType.后退, "后退",R.mipmap.ic_target_left))

        nFunList.add(IListItem(NavFunType.前进, "前进",R.mipmap.ic_target_right))

        nFunList.add(IListItem(NavFunType.首页, "首页",R.mipmap.ic_home))

        nFunList.add(IListItem(NavFunType.菜单, "菜单",R.mipmap.ic_menu))

        nFunList.add(IListItem(NavFunType.刷新, "刷新",R.mipmap.ic_refresh))

        nFunList.add(IListItem(NavFunType.关闭, "关闭",R.mipmap.ic_close))

        nFunList.add(IListItem(NavFunType.卡片, "卡片",R.mipmap.ic_card))

        nFunList.add(IListItem(NavFunType.分享, "分享",R.mipmap.ic_share))

        nFunList.add(IListItem(NavFunType.书签, "书签",R.mipmap.ic_bookmark))
        nFunList.add(IListItem(NavFunType.历史, "历史",R.mipmap.ic_history))

        nFunList.add(IListItem(NavFunType.视频嗅探, "视频嗅探",R.mipmap.ic_play))
    }

    /**
     * Returns the shared list itself, so a caller's changes are seen by every other user of
     * nFunList, including getFunButtomImageResid.
     */
    fun getNFunList(): MutableList<IListItem> {
        return nFunList
    }

    /**
     * A linear scan that returns the icon (z) of the first entry with this id, or 0 when the code
     * is not listed.
     */
    fun getFunButtomImageResid(fnType:Int) : Int{
        nFunList.forEach {
            if(it.id == fnType){
                return it.z
            }
        }
        return 0
    }

    /**
     * True when some element has the same type and bt as item. Other fields are not compared, and
     * an empty list gives false.
     */
    fun eqEvenetItem(ls:List<NavEventItem>,item: NavEventItem):Boolean{
        ls.forEach {
            if(it.type == item.type && it.bt == item.bt){
                return true
            }
        }
        return false
    }

}
