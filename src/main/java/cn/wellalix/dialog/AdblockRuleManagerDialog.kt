/*
 * A dialog shows and edits the rule lines of one ad subscription, found by the ID passed in. On
 * creation it loads the subscription's rule file on a background thread and fills the list on the
 * UI thread; if no record matches the ID, the dialog closes at once. Edit and delete change only
 * the list rows and set isUpdata. When the dialog closes after any change, the file is rewritten
 * from the current rows and the subscription is imported again.
 */
package cn.wellalix.dialog

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.ad.AdManager
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

class AdblockRuleManagerDialog( val ID : Int ) : DiaPage3() {

    /**
     * Set by any edit or delete; when it is false, closing the dialog writes nothing.
     */
    var  isUpdata = false
    lateinit var listRule   : IListView

    init {
        onCreateCompleteEvent = {
            listRule = IListView( ctx )
            listRule.inin( R.layout.item_tt )
            listRule.nAdapter?.setOnItemClickListener { viewAdapter, view, i ->
                listRule[i].let { item ->
                    if ( item == null ) return@let
                    // Menu index 0 edits the tapped row and 1 deletes it, in the label order
                    // passed below.
                    DiaUtils.redio_mini( listRule.nDownX ,  UView.getY(view) , {
                        if ( it == 0 ) {
                            DiaUtils.input( getString( R.string.edit ) , "" , item.name ){ text, view ->
                                if ( text.trim() != "" && text != item.name ) {
                                    item.name = text
                                    isUpdata = true
                                    // Only row i is redrawn after an edit.
                                    listRule.re( i )
                                }
                            }
                        }else if ( it == 1 ) {
                            DiaUtils.text2( getString( R.string.tips_delete )  ){
                                if ( it == 0 ) {
                                    // Deleting happens only after the confirm dialog returns 0.
                                    listRule.delItem( i )
                                    isUpdata = true
                                }
                            }
                        }
                    }, getString( R.string.edit ) , getString( R.string.delete ) )
                }
            }
            val file = LitePal.find( AdSubscribeSql::class.java , ID.toLong() )
            if ( file != null ) {
                App.thread2 {
                    // The rule file is found by the subscription's name under adRulePath, the same
                    // path the dismiss handler writes back to.
                    val str = UFile.getFile2String( AppInfo.adRulePath + file.name )
                    // skip blank lines and '!' comment lines; the rows are built here and go in
                    // at once on the UI thread, where the list reads them
                    val rows = ArrayList<IListItem>()
                    str.split( "\n" ).forEach {
                        if ( !J.empty2( it ) && !it.startsWith( "!" ) ) {
                            rows.add( IListItem( it ) )
                        }
                    }
                    App.uiThread { listRule.setList( rows ) }
                }
                setName(file.name)
                setView(listRule)
            }else dismiss()
        }
        nDismissListener = {
            if ( isUpdata ) {
                App.thread2 {
                    val adFile = AdManager.getAdFile( ID )
                    // If the record was removed while the dialog was open, nothing is written.
                    val file = LitePal.find( AdSubscribeSql::class.java , ID.toLong() ) ?: return@thread2
                    val path = AppInfo.adRulePath + file.name
                    val builder = StringBuilder()
                    // Each row becomes one line ending in a newline, so blank and '!' lines
                    // dropped at load time are gone from the rewritten file.
                    listRule.list.run {
                        forEach {
                            builder.append( it.name + "\n" )
                        }
                    }
                    UFile.writeStringFile( path , builder.toString() )
                    // Reloads the rules from the new file; when getAdFile finds nothing for ID,
                    // the file is still written but no import runs.
                    adFile?.import()
                }
            }
        }
    }

}
