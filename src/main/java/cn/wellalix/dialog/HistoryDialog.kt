/*
 * Loads up to 500 of the newest history records into a searchable list, with a day header row
 * before each older day's records. Tapping a row opens it. A long press offers open, delete, clear
 * all, copy link and add to home. All setup is in the handler assigned to onCreateCompleteEvent,
 * so mList and its listeners exist only after that handler runs. Records are read and added to
 * mList on App.thread. The list is redrawn on App.uiThread. curTimeName carries the last header
 * label between loop passes.
 */
package cn.wellalix.dialog

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.sql.HistorySql
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.config.type.DataType
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.RecordUtils
import cn.nr19.u.Fun
import cn.nr19.u.USystem
import cn.nr19.u.UView
import cn.nr19.u.view.list.f.FListView
import cn.nr19.u.view.list.i.IListItem
import com.chad.library.adapter.base.BaseQuickAdapter
import org.litepal.LitePal

/**
 * 历史记录视图
 */
class HistoryDialog : DiaPage3(){

    /**
     * 当天日期文本
     */
    val curDate = Fun.时间_时间戳到日期文本(System.currentTimeMillis(), "MM月dd日", false)
    /**
     * Lateinit and set only inside the creation handler, so reading it before that handler runs
     * throws.
     */
    lateinit var mList: FListView
    /**
     * Label of the last header row added; it starts empty, so the first record whose label is not
     * today's gets a header.
     */
    var curTimeName = ""
    override var diaStyle = R.layout.diapage_c

    init {
        onCreateCompleteEvent = {
            mList = FListView(ctx)
            mList.inin(R.layout.item_i2, R.layout.item_time)
            mList.setOverScrollMode(View.OVER_SCROLL_NEVER)
            mList.nAdapter!!.setOnItemClickListener { adapter, view, i ->
                mList[i]?.let {
                    // Opening also dismisses the dialog through openItem.
                    openItem(it)
                }
            }
            mList.nAdapter!!.setOnItemLongClickListener { adapter, view, position ->
                val it = mList[position] ?: IListItem()
                // The chosen index follows the order of the five labels passed below: 0 open, 1
                // delete, 2 clear, 3 copy link, 4 add to home.
                DiaUtils.redio_mini(
                    mList.nDownPositionX,
                    UView.getY(view),
                    {it2->
                        when(it2){
                            0->{
                                openItem(it)
                            }
                            1->{//删除
                                // Removes the database row by id and then the list row at the same
                                // position, so both stay in step.
                                LitePal.delete(HistorySql::class.java,it.id.toLong())
                                mList.delItem(position)
                            }
                            2->{
                                // Deletes every history row, not only the pressed one.
                                LitePal.deleteAll(HistorySql::class.java)
                                mList.clear()
                            }
                            3->{//复制链接
                                USystem.copy(ctx,it.url)
                                App.echo(getString(R.string.tips_copycomplete))
                            }
                            4->{//添加到主页
                                // Only name, url and icon are copied from the record; a null img
                                // becomes an empty icon string.
                                val addtoHomeSql = HomeItemSql().add()
                                addtoHomeSql.name = it.name
                                addtoHomeSql.url = it.url
                                addtoHomeSql.icon = it.img?:""
                                AppUtils.editItem(App.getString(R.string.add2home),addtoHomeSql){
                                    App.echo(getString(R.string.tips_addcomplete))
                                }
                            }
                        }
                    },
                    App.getString(R.string.open),
                    App.getString(R.string.delete),
                    App.getString(R.string.clear),
                    App.getString(R.string.name_copy_url),
                    App.getString(R.string.add2home)
                    )
                // Consumed, so lifting the finger does not also open the item.
                true
            }

            mView.findViewById<EditText>(R.id.editRetrieval).addTextChangedListener(object :
                TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Filters the list again on every text change, using the whole current text.
                    mList.search(s.toString())
                }
            })
            mView.findViewById<ImageView>(R.id.buttonClear).setOnClickListener { v:View-> 
                DiaUtils.text2(App.getString(R.string.tips_clear_all_record),{it2->
                    if (it2 == 0) {
                        // Only choice 0 confirms, so any other answer leaves the list and the
                        // database untouched.
                        mList.clear()
                        LitePal.deleteAll(HistorySql::class.java)
                    }
                })

            }
            setView(mList)
            setName(App.getString(R.string.historyRecord))
            App.thread {
                // Reads only the listed columns, newest first, capped at 500 rows; this runs off
                // the UI thread.
                val list =
                    LitePal.select("id", "url", "type", "time", "name")
                        .order("time desc")
                        .limit(500)
                        .find(HistorySql::class.java)
                for (s in list) {
                    val item = IListItem(s.name)
                    item.msg = s.url
                    item.id = s.id
                    item.url = s.url
                    item.type2 = s.type
                    // 0 marks a record row; header rows below use 1.
                    item.styleType = 0
                    item.imgId = DataType.getTypeImgResId(item.type2)
                    // Day label for this record, made with the same pattern as curDate.
                    val nTempTimeName = Fun.时间_时间戳到日期文本(s.time, "MM月dd日", false)
                    // Records come newest first, so labels T, T, A, A, B (T being today's) give no
                    // header for today and one header each before the first A and the first B.
                    if (
                        nTempTimeName != curTimeName
                        && nTempTimeName != curDate
                    ) {
                        curTimeName = nTempTimeName
                        val titleItem = IListItem()
                        titleItem.styleType = 1
                        titleItem.name = nTempTimeName
                        mList.add(titleItem)
                    }
                    // A 60-character name becomes its first 50 characters plus "...", 53 in total.
                    if (item.name.length > 50) {
                        item.name = item.name.substring(0, 50) + "..."
                    }
                    mList.add(item)
                }
                // The redraw waits until the whole loop has added its rows.
                App.uiThread {
                    mList.re()
                }
            }
        }
    }

    /**
     * Opens the record by its database id and then closes the dialog.
     */
    fun openItem(it:IListItem){
        RecordUtils.openHistory(it.id)
        dismiss()
    }

}
