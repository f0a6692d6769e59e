/*
 * Shows and edits the stored settings for one host. On creation it loads the WebsiteSql record
 * matching the host, or starts a new one, and binds it to an editable list. Row 0 edits the user
 * agent through an input dialog, and rows 1 to 5 are switches mapped onto the record's flags. Each
 * edit is written back with save() straight away, so there is no separate confirm step.
 */
package cn.wellalix.dialog

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.WebsiteSql
import cn.wellalix.utils.DiaUtils
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView
import org.litepal.LitePal

class WebsiteDialog(val host: String): DiaPage3() {
    init {
        onCreateCompleteEvent = {
            val sql = LitePal.where("host=?",host).findFirst(WebsiteSql::class.java)?:WebsiteSql()
            sql.host = host
            val root = EdListView(ctx)
            root.nAdapter?.setOnItemClickListener { adapter, view, i ->
                when(i){
                    0 -> {
                        // The input dialog starts from the row's current text. Only its first
                        // returned value is used, both as the row text and as the stored UA.
                        DiaUtils.input("ua","ua",root.getValue(0)){ td0,td1->
                            root.setValue(0,td0)
                            sql.ua = td0
                            sql.save()
                        }
                    }
                }
            }
            root.nAdapter?.setOnSwitchCheckedChangeListener { checked, index ->
                when(index){
                    // Switch indices follow the order in which rows are added below: index 1 is
                    // the script row and index 5 the adblock row.
                    1 -> sql.disableScript = checked
                    2 -> sql.disableJavascript = checked
                    3 -> sql.enableNoPicMode = checked
                    4 -> sql.disableOpenThirdApp = checked
                    5 -> sql.disableAdblock = checked
                }
                sql.save()
            }
            setView(root)
            setName(host)
            App.uiThread {
                // The first argument picks the row kind (0 for the UA row, 2 for the switch rows).
                // The order of these add calls fixes the indices the listeners above switch on.
                root.add(EdListItem(0,"UA",sql.ua))
                root.add(EdListItem(2,getString(R.string.disable) + App.getString(R.string.script),sql.disableScript.toString()))
                // This switch shows on when either flag is set. For example, with disableScript
                // true it reads true even if disableJavascript is false.
                root.add(EdListItem(2,getString(R.string.disable) + " JavaScript",(sql.disableScript || sql.disableJavascript).toString()))
                root.add(EdListItem(2,getString(R.string.noPicMode),sql.enableNoPicMode.toString()))
                root.add(EdListItem(2,getString(R.string.disableOpenThirdApp),sql.disableOpenThirdApp.toString()))
                root.add(EdListItem(2,getString(R.string.disableAdblock),sql.disableAdblock.toString()))
            }
        }
    }
}
