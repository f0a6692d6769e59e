/*
 * Lists saved extensions in a searchable grid and sends taps to the editing, sort and delete
 * flows. onCreateView binds the views, sets up the grid's click, long-press and child-click
 * handlers, and filters the grid as the search text changes. onResume reads the rows from the
 * database on a background thread in position order, then fills the grid on the UI thread.
 * onLongItem opens a small menu at a screen point and acts on the chosen label.
 */
package cn.wellalix.page.extensions_fq

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.ExtensionsSql
import cn.wellalix.page.Page
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

import com.chad.library.adapter.base.BaseQuickAdapter

import org.litepal.LitePal

class ExtensionsPage: Page() {

    @BindView(R.id.editRetrieval)
    lateinit var editRetrieval:EditText

    @BindView(R.id.listData)
    lateinit var listData:IListView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null parent, the root view's layout params are not resolved against the
        // container.
        val view = inflater.inflate(R.layout.page_extensions,null)
        // Binding must come before any use of editRetrieval or listData, since those lateinit
        // fields are unset until ButterKnife fills them.
        ButterKnife.bind(this,view)

        listData.nRowSize = 2

        listData.inin(R.layout.item_card_block)

        listData.nAdapter?.autoHideView = false

        // The item's t holds the extension's sign, which is passed as the sign query to the
        // editing page; the !! throws if no item exists at that position.
        listData.nAdapter?.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            Manager.load("m:extensions-editing?sign="+listData[position]!!.t)
        }

        listData.nAdapter?.onItemLongClickListener = BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->
            onLongItem(listData.nDownX,UView.getY(view), position)
            // The long press is consumed, so the item's click does not also fire when the finger
            // lifts.
            true
        }
        // A tap on a child view opens the same menu as a long press, but anchored at that child
        // view instead of at the finger's down point.
        listData.nAdapter?.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            onLongItem(UView.getX(view),UView.getY(view), position)
        }

        editRetrieval.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each change filters by the whole current text, so clearing the field through
                // btnClearRetrieval filters with an empty string.
                listData.search(s.toString())
            }
        })

        return view
    }

    @OnClick(R.id.btnClearRetrieval,R.id.btnMore,R.id.btnBack)
    fun onClick(v: View){
        when(v.id){
            R.id.btnBack ->{
                Manager.back()
            }
            R.id.btnClearRetrieval ->{
                editRetrieval.setText("")
            }
            R.id.btnMore ->{
                // Choices arrive as an index into the labels below, so 0 is create, which opens
                // the editing page with no sign.
                DiaUtils.redio_mini(
                    UView.getX(v),
                    UView.getY(v),
                    {
                        when(it){
                            0 ->{
                                Manager.load("m:extensions-editing")
                            }
                        }
                    },
                    App.getString(R.string.create),
                    App.getString(R.string.nameImport)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        App.thread {
            // Only id, name and sign are selected, so other ExtensionsSql fields are not loaded
            // here.
            val sql = LitePal.select("id","name","sign").order("position asc").find(ExtensionsSql::class.java)
            // The list is cleared and reloaded on every resume, so changes made in the editing or
            // sort pages show up with the saved order. The grid reads it on the UI thread, so it
            // is changed there.
            App.uiThread { _ ->
                listData.clear()
                sql.forEach {
                    val item = IListItem(it.id,it.name)
                    item.t = it.sign
                    item.name = it.name
                    // A name that J.empty2 reports as empty is replaced, so every card shows some
                    // label.
                    if(J.empty2(item.name)){
                        item.name = App.getString(R.string.noname)
                    }
                    item.msg = ".."
                    item.id = it.id
                    listData.add(item)
                }
            }
        }
    }

    fun onLongItem(x:Float,y:Float,position: Int){
        val item = listData[position] ?: return
        // Choices are matched by their label text, so the labels passed below must equal the
        // strings in these branches.
        DiaUtils.redio_mini2(
            x,
            y,
            {
                it, text ->
                when(text){
                    App.getString(R.string.edit) ->{
                        Manager.load("m:extensions-editing?sign="+item.t)
                    }
                    App.getString(R.string.sort) ->{
                        Manager.load("m:sort/extensions")
                    }
                    App.getString(R.string.clone) ->{

                    }
                    App.getString(R.string.writeFile) ->{

                    }
                    App.getString(R.string.delete) ->{
                        DiaUtils.text2(getString(R.string.tips_delete)){
                            // 0 is taken as the confirm button; the file named by the sign goes
                            // first, then the database row by id, then the grid item at the
                            // position captured when the menu opened.
                            if(it == 0){
                                UFile.del(AppInfo.extensionsPath+item.t)
                                LitePal.delete(ExtensionsSql::class.java,item.id.toLong())
                                listData.delItem(position)
                            }
                        }
                    }
                }
            },
            getString(R.string.edit),
            App.getString(R.string.sort),
            App.getString(R.string.clone),
            App.getString(R.string.writeFile),
            App.getString(R.string.delete)
        )
    }

}
