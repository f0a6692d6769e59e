/*
 * Shows the stored UaSql name/value records as a list and lets the user add, edit and delete them.
 * Each row carries its record's id, so a row's popup menu can change the row in place and then
 * reach the same LitePal record. New records are saved before their row is added. Existing records
 * load on App.thread after the list is set up.
 */
package cn.wellalix.dialog

import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.UaSql
import cn.wellalix.utils.DiaUtils
import cn.nr19.u.J
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import com.chad.library.adapter.base.BaseQuickAdapter
import org.litepal.LitePal

class UaManagerDialog : DiaPage3(){
    init {
        onCreateCompleteEvent = {
            var listView = IListView(ctx)
            listView.inin(R.layout.item_i2_block)
            listView.setEmptyCon(getString(R.string.content2null))
            listView.nAdapter?.fromHtml = false
            listView.nAdapter?.onItemClickListener  = BaseQuickAdapter.OnItemClickListener { adapter, view, i ->
                var x = listView.nDownX
                // The popup is placed at the horizontal position of the touch that opened it and
                // the vertical position of the clicked row.
                var y = UView.getY(view)
                val items = arrayOf(getString(R.string.edit),getString(R.string.delete))
                DiaUtils.redio_mini(x, y, { index: Int ->
                    val item = listView.get(i) ?: return@redio_mini
                    // The index follows the order of items, so 0 is edit and 1 is delete.
                    when(index){
                        0 -> {
                            DiaUtils.input(getString(R.string.edit),"name","value",item.name,item.msg,
                                App.getString(R.string.edit),
                                getString(R.string.cancel),1,
                                { td0, td1 ->
                                    if (J.empty2(td0) || J.empty2(td1)){
                                        // A blank name or value rejects the edit and leaves both
                                        // the row and the record unchanged.
                                        App.echo(getString(R.string.tips_value_not_null))
                                        return@input
                                    }
                                    item.name = td0
                                    item.msg = td1
                                    // The row is refreshed before the database write, so if no
                                    // record has that id, only the row changes.
                                    listView.re(i)
                                    LitePal.find(UaSql::class.java,item.id.toLong())?.apply {
                                        this.name  = td0
                                        // The row's msg maps to the record's value column.
                                        this.value = td1
                                        this.save()
                                    }
                                })
                        }
                        1 -> {
                            DiaUtils.text2(getString(R.string.tips_delete),  { index: Int ->
                                if (index == 0){
                                    // Choice 0 of the confirmation deletes the record by id before
                                    // its row is removed.
                                    LitePal.delete(UaSql::class.java,item.id.toLong())
                                    listView.delItem(i)
                                }
                            })
                        }
                    }
                },*items)
            }

            addButton.visibility = View.VISIBLE
            addButton.setOnClickListener {
                DiaUtils.input(getString(R.string.edit),"name","value","","",
                    App.getString(R.string.add),
                    getString(R.string.cancel),1,
                    { td0, td1 ->
                        if (J.empty2(td0) || J.empty2(td1)){
                            App.echo(getString(R.string.tips_value_not_null))
                            return@input
                        }
                        val sql = UaSql(td0,td1)
                        // The record is saved first so that sql.id holds the assigned id when the
                        // row is built.
                        sql.save()
                        listView.add(IListItem(sql.id.toInt(),sql.name,sql.value))
                    })
            }
            this.setView(listView)
            setName(getString(R.string.setup_uamanager))
            App.thread {
                // Rows are added in the order findAll returns the records.
                val res = LitePal.findAll(UaSql::class.java)
                res.forEach {
                    listView.add(IListItem(it.id.toInt(),it.name,it.value))
                }
            }
        }
    }
}
