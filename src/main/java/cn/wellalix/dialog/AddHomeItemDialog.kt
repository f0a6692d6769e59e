/*
 * Builds a dialog for adding entries to the LitePal-backed HomeItemSql table: a form with name,
 * URL and icon fields, plus a two-column list of built-in shortcuts with switches. The Add button
 * saves one new row from the form, and toggling a shortcut's switch inserts or deletes rows
 * matching that shortcut's name and URL. addItem sets each shortcut's starting switch state from
 * what the table already holds, so the list reflects earlier choices when the dialog reopens.
 */
package cn.wellalix.dialog

import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.HomeItemSql
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

class AddHomeItemDialog: DiaPage3() {

    init {

        onCreateCompleteEvent = {

            val root = View.inflate(ctx,R.layout.dialog_addhomeitem,null)

            val listView = root.findViewById<IListView>(R.id.listLocal)

            val btnCancel = root.findViewById<TextView>(R.id.btnCancel)
            val btnAdd = root.findViewById<TextView>(R.id.btnAdd)

            btnCancel.setOnClickListener {
                dismiss()
            }

            btnAdd.setOnClickListener {
                val name = root.findViewById<EditText>(R.id.tdName).text.toString()
                val url = root.findViewById<EditText>(R.id.tdUrl).text.toString()
                val icon = root.findViewById<EditText>(R.id.tdIcon).text.toString()
                // Both name and URL must be non-empty; the icon may be left blank and is saved as
                // an empty string.
                if (name!="" && url !=""){
                    val item = HomeItemSql().add()
                    item.name = name
                    item.url = url
                    if (url != "" && UUrl.getType(item.url) == "") item.url = "http://${item.url}"
                    item.icon = icon
                    item.save()
                    dismiss()
                    App.echo(getString(R.string.complete))
                }else{
                    App.echo(getString(R.string.tips_value_not_null))
                }
            }


            listView.nRowSize = 2
            listView.inin(R.layout.dialog_addhomeitem_item)
            addItem(listView,"帮助","使用帮助",App.getString(R.string.helpUrl),"m:ic_help")
            addItem(listView,"书签","打开书签列表","dia:bookmark","m:bookmark")
            addItem(listView,"历史","打开历史列表","dia:history","m:history")
            listView.nAdapter?.nOnSwitchCheckedChangeListener = { checked, position ->
                val item = listView.get(position)
                if (item != null) {
                    if ( checked ){
                        // Switching on inserts only when no row has this exact name and URL, so
                        // toggling off and on repeatedly never piles up duplicates.
                        if ( LitePal.where("name=? and url=?",item.name,item.url).count(HomeItemSql::class.java) == 0){
                            val add_item = HomeItemSql().add()
                            add_item.name = item.name
                            add_item.url = item.url
                            add_item.icon = item.img
                            add_item.save()
                        }
                    }else{
                        // Switching off removes every row with this name and URL, including one
                        // typed in by hand with the same values.
                        LitePal.deleteAll(HomeItemSql::class.java,"name=? and url=?",item.name,item.url)
                    }
                }
            }

            setView(root)
            setName("Tag")

        }

    }

    fun addItem(listView: IListView,name:String,value:String,url:String,img:String){
        val item = IListItem()
        item.name = name
        item.msg = value
        item.url = url
        item.img = img
        // The switch starts on if any row shares this URL, whatever its name, while the toggle
        // handler matches on name and URL together.
        item.select = LitePal.where("url=?",url).count(HomeItemSql::class.java) > 0
        listView.add(item)
    }

}
