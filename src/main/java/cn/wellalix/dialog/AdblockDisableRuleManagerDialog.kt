/*
 * Dialog page that lists adblock disable rules. Tapping a row's child view asks for confirmation,
 * then deletes that rule from AdManager and from the list.
 */
package cn.wellalix.dialog

import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdReg
import cn.wellalix.utils.ad.AdUtils
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

/**
 * 资源屏蔽
 */
class AdblockDisableRuleManagerDialog: DiaPage3() {

    init {

        // All setup waits for the page's creation callback, since it uses addButton, ctx and
        // setView.
        onCreateCompleteEvent = {
            addButton.visibility = View.VISIBLE;
            addButton.setOnClickListener {
                DiaUtils.text( getString(R.string.adblock_disableRuleAdd) );
            }
            val view = IListView( ctx );
            view.inin( R.layout.item_tt_delete )
            view.nAdapter?.setOnItemClickListener{ adapter, view, position ->

            }
            view.nAdapter?.setOnItemChildClickListener{ adapter, itemView, position ->
                DiaUtils.text2( getString( R.string.tips_delete ) ){
                    // Only choice 0 confirms the deletion. The rule is removed from AdManager
                    // before its row is removed, and item.obj must hold the AdReg stored when the
                    // list was loaded.
                    if ( it == 0 ){
                        view.get(position)?.let {
                            AdManager.delDisableRule( it.obj as AdReg );
                            view.delItem( position );
                        }
                    }

                }
            }
            setView(view)
            setName(getString(R.string.adblock_disableRuleManager));
            App.thread2 {
                // Rules are read and rows added on a background thread. The list redraws only once
                // re runs on the UI thread.
                for (value in AdManager.readDisableList() ) {
                    val item = IListItem();
                    item.name = AdUtils.reg2String( value );
                    item.obj = value;
                    item.button = App.getString( R.string.delete );
                    view.add( item );
                }
                App.uiThread {
                    view.re();
                }
            }
        }
    }
}
