package cn.wellalix.utils

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.App
import cn.wellalix.config.item.NavEventItem
import cn.nr19.u.view.list.i.IListItem

object NavUtils {

    fun open(t:Int){
        // Runs on the UI thread with the current BrowserActivity. Codes 1 and 30 both open the
        // window list; 9 (the card) and 11 both open the bookmark dialog.
        App.uiThread { ctx:BrowserActivity->
            when(t){
                1,30->ctx.showWindowList()
                2->ctx.goBack()
                10->ctx.goForward()
                3->ctx.goHome()
                4->ctx.showMenu()
                7->ctx.reload()
                9,11->Manager.load("dia:bookmark")
                12->Manager.load("dia:history")
                8->{
                    ctx.delWindow(-1)
                }
                // Offered in nFunList like the codes above (the menu's share, the page's video button).
                16->if (ctx.cur() is cn.nr19.mbrowser.view.main.pageview.web.WebPage) cn.nr19.u.Fun.share(ctx, null, ctx.cur()?.PAGE_URL) else WidgetUtils.share()
                26->ctx.cur()?.putFunction("showVideoScreenDialog")
            }
        }
    }

    /**
     * Each entry holds an action code, a label and an icon. Codes 1 and 30 share a label and icon.
     */
    val nFunList = arrayListOf<IListItem>()

    init {
        nFunList.add(IListItem(1, "多窗口",R.mipmap.ic_page))
        nFunList.add(IListItem(30, "多窗口",R.mipmap.ic_page))

        nFunList.add(IListItem(2, "后退",R.mipmap.ic_target_left))

        nFunList.add(IListItem(10, "前进",R.mipmap.ic_target_right))

        nFunList.add(IListItem(3, "首页",R.mipmap.ic_home))

        nFunList.add(IListItem(4, "菜单",R.mipmap.ic_menu))

        nFunList.add(IListItem(7, "刷新",R.mipmap.ic_refresh))

        nFunList.add(IListItem(8, "关闭",R.mipmap.ic_close))

        nFunList.add(IListItem(9, "卡片",R.mipmap.ic_card))

        nFunList.add(IListItem(16, "分享",R.mipmap.ic_share))

        nFunList.add(IListItem(11, "书签",R.mipmap.ic_bookmark))
        nFunList.add(IListItem(12, "历史",R.mipmap.ic_history))

        nFunList.add(IListItem(26, "视频嗅探",R.mipmap.ic_play))
    }

    fun getNFunList(): MutableList<IListItem> {
        // This returns the backing list itself, so changes made by callers also affect the icon
        // lookup below.
        return nFunList
    }

    /**
     * The first entry with a matching code wins, and 0 means no entry has that code.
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
     * Items count as equal when type and bt match; other fields are ignored.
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
