/*
 * A dialog lists the ad-block rules that fired on a page, one row per WebResItem record, each
 * labelled with its source (custom rule or subscription name), the rule text and the blocked URL.
 * The rows are built from the list handed to inin when the creation event runs, so inin has to be
 * called before then. Tapping a row opens a small menu: disable or delete goes through AdManager,
 * then the row and rows with the same text are flagged and struck through and the list is redrawn.
 */
package cn.wellalix.dialog

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.page.web.c.WebResItem
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdReg
import cn.wellalix.utils.ad.AdUtils
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

class AdblockRecordDialog : DiaPage3() {

    lateinit var listView   : IListView
    internal  var  nList    = mutableListOf<WebResItem>()

    /**
     * Replaces the list rather than copying it; it is only read when the creation event builds the
     * rows.
     */
    fun inin( list : MutableList<WebResItem> ) {
        this.nList = list
    }

    init {
        onCreateCompleteEvent = {
            listView = IListView( ctx )
            listView.inin( R.layout.item_i_auto_height )
            listView.nAdapter?.setOnItemClickListener { viewAdapter, view, i ->
                DiaUtils.redio_mini( listView.nDownX , UView.getY( view ) ,{
                    // A null row at the tapped index ends the menu callback without doing
                    // anything.
                    val item = listView[i] ?: return@redio_mini
                    fun del() {
                        AdManager.delRule( item.obj as AdReg )
                        item.b = true
                        // Rows showing the same rule text get the same flag and strike-through, so
                        // repeated hits of one rule all read as removed.
                        listView.list.forEach {
                            if ( it.name == item.name ) {
                                it.b = true
                                it.name = "<del>${item.name}</del>"
                            }
                        }
                        item.name = "<del>${item.name}</del>"
                        listView.re()
                    }
                    // The menu index follows the label order passed below: 0 is disable, 1 is
                    // delete.
                    when( it ) {
                        0 -> {
                            AdManager.putDisableRule( item.obj as AdReg )
                            listView.list.forEach {
                                if ( it.name == item.name ) {
                                    it.b = true
                                    it.name = "<del>${item.name}</del>"
                                }
                            }
                            item.b = true
                            item.name = "<del>${item.name}</del>"
                            listView.re()
                        }
                        1 -> {
                            // Delete only runs after the confirm dialog returns choice 0.
                            DiaUtils.text2( App.getString( R.string.tips_delete ) ){ if (it == 0 ){ del() } }
                        }
                    }
                }, App.getString( R.string.disable ) , App.getString( R.string.delete ))
            }
            setView(listView)
            setName(App.getString( R.string.adblockreclord ))
            App.thread2 {
                // Rows are added one by one and the list is redrawn once at the end.
                for ( item in nList ) {
                    val nItem = IListItem()
                    // Records with no blockAdRule are skipped; the rule is kept as obj for the
                    // AdReg casts in the click handler.
                    nItem.obj = item.blockAdRule ?: continue
                    // f of 0 marks a custom rule; any other f is read as an AdSubscribeSql id,
                    // e.g. f = 3 looks up subscription 3, and the record is skipped if that row no
                    // longer exists.
                    if ( item.blockAdRule?.f == 0 ) {
                        nItem.name = "<font color=\"#008500\">自定义规则</font>  "
                    }else {
                        val adsSql = item.blockAdRule?.let { LitePal.find( AdSubscribeSql::class.java, it.f.toLong() ) } ?: continue
                        nItem.name = "<font color=\"#008500\">${adsSql.name}</font>  "
                    }
                    nItem.name += " ${AdUtils.reg2String(item.blockAdRule!!)}"
                    // An empty URL means the rule hid page elements rather than blocking a
                    // request, so a fixed label replaces the URL.
                    if ( item.url != "" ) {
                        nItem.msg = "<del>${ item.url }</del>"
                    }else {
                        nItem.msg = "页面元素屏蔽"
                    }
                    listView.add2( nItem )
                }
                listView.re()
            }

        }
    }

}
