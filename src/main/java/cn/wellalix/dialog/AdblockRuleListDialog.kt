/*
 * A page lists ad-block rule files stored as AdSubscribeSql records and lets the user add,
 * refresh, edit, delete and enable or disable them. The add button offers either a URL
 * subscription, downloaded by addSubscribe, or a local txt file passed to AdManager.importFile.
 * Tapping a row opens a menu built from the record, and its switch sets the record's stop flag.
 * Every change ends in reList, which reads all records on a worker thread and replaces the list
 * rows on the UI thread. upSubscribe writes the marker -1 into subscribeTime while a download
 * runs, and reList shows that marker as updating.
 */
package cn.wellalix.dialog

import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HttpUtils
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.widget.FileSelector
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import org.litepal.LitePal

/**
 * 规则列表
 * */
class AdblockRuleListDialog :DiaPage3() {


    /**
     * Null until onCreateCompleteEvent builds it, which is why reList reaches it only through safe
     * calls.
     */
    var listRule: IListView? = null

    init {
        // The whole page is built inside this callback, so the views and ctx it uses are ready
        // when it runs.
        onCreateCompleteEvent = {


            addButton.visibility = View.VISIBLE

            addButton.setOnClickListener {

                val x = UView.getX(it)
                val y = UView.getY(it)

                // The chosen index follows the order of the two labels passed at the end: 0
                // subscribes to a URL, 1 imports a file.
                DiaUtils.redio_mini(x,y,{
                    when(it){
                        //订阅外部规则
                        0->{
                            DiaUtils.input(App.getString(R.string.addsubscribe),"") { i, s ->
                                //输入为空则取消
                                if(J.empty2(i)) return@input

                                if(!UUrl.isUrl(i)) {
                                    App.echo(App.getString(R.string.tips_input_error))
                                    return@input
                                }
                                addSubscribe(i)
                            }
                        }
                        //添加本地规则
                        1->{
                            App.uiThread {
                                // Only a path that exists is imported; the import runs on a worker
                                // thread and the list is refreshed only when it succeeds.
                                FileSelector.show(it,"txt"){
                                    if(UFile.has(it)){
                                        App.thread2 {
                                            if(AdManager.importFile(it)){
                                                reList()
                                            }else{
                                                App.echo(App.getString(R.string.tips_error))
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                },App.getString(R.string.addsubscribe), App.getString(R.string.addFile))

            }


            listRule = IListView(ctx).also {

                // The row layout carries a switch, whose changes reach
                // nOnSwitchCheckedChangeListener below.
                it.inin(R.layout.item_i2_swith)

                it.nAdapter!!.also {

                    //列表点击处理
                    it.setOnItemClickListener { adapter, view, position ->

                        //当前的规则文件
                        val ruleFile = listRule!!.get(position) ?: return@setOnItemClickListener

                        val ruleList = mutableListOf<IListItem>().also {
                            //订阅文件才有更新
                            if(ruleFile.url != ""){
                                it.add(IListItem(ctx.getString(R.string.update)))
                            }
                            it.add(IListItem(ctx.getString(R.string.edit)))
                            it.add(IListItem(ctx.getString(R.string.delete)))
                        }

                        // x comes from the list's last touch-down point and y from the tapped row,
                        // so the menu opens near the finger.
                        val x = listRule!!.nDownX
                        val y = UView.getY(view)

                        DiaUtils.redio_mini(x,y,ruleList,{
                            //数据库规则存在
                            LitePal.find(AdSubscribeSql::class.java,ruleFile.id.toLong())?.apply {

                                // Labels are matched by text rather than by index because the menu
                                // has three entries for subscriptions and two for local rules, so
                                // index 0 means Update in one case and Edit in the other.
                                ruleList[it].name.apply {

                                    when{
                                        //更新
                                        equals(ctx.getString(R.string.update))->{ upSubscribe(ruleFile) }
                                        //修改
                                        equals(ctx.getString(R.string.edit))->{ App.uiThread {
                                            AdblockRuleManagerDialog(ruleFile.id).show(it.supportFragmentManager,null)
                                        } }
                                        //删除
                                        equals(ctx.getString(R.string.delete))->{ DiaUtils.text2(ctx.getString(R.string.tips_delete)){
                                            if(it == 0){
                                                AdManager.deleteFile(ruleFile.id)
                                                reList()
                                            }
                                        } }
                                    }

                                }

                            }


                        })
                    }

                    //点击开关处理，是否启用or禁用
                    it.nOnSwitchCheckedChangeListener = { check, position ->
                        listRule!!.get(position)!!.also {
                            // The switch shows "enabled" while the record stores "stopped", so the
                            // value is inverted here, matching item.select = !it.stop in reList.
                            AdManager.stopFile(it.id, !check)
                        }
                    }
                }


            }

            setName(ctx.getString(R.string.adblock_rulefile_manager))
            setView(listRule!!)
            reList()
        }
    }

    fun reList() {

        // The rows are read on a worker thread and swapped in on the UI thread, where the list
        // reads them, so two refreshes close together cannot mix their rows.
        App.thread2 {

            val rows = ArrayList<IListItem>()
            val files = LitePal.findAll(AdSubscribeSql::class.java)

            files.also {
                it.forEach {

                    val item = IListItem().also {item->
                        item.id = it.id

                        item.t = it.sign
                        //规则名称，及规则数量
                        item.name = it.name + " (${it.size})"
                        //url地址
                        item.url = it.subscribeUrl

                        //是否启用，需要翻转一下
                        item.select = !it.stop

                        //订阅时间
                        if(it.subscribeTime != 0L) {
                            // subscribeTime holds 0 for a local file, -1 while upSubscribe is
                            // downloading, and otherwise the time of the last update.
                            item.msg = if(it.subscribeTime == -1L){
                                App.getString(R.string.updateing)
                            }else{
                                "上次更新："+ Fun.convertTimeToFormat(it.subscribeTime)
                            }
                        }else{
                            item.msg = "本地规则"
                        }
                    }
                    rows.add(item)
                }
            }

            App.uiThread {
                listRule?.list?.clear()
                listRule?.list?.addAll(rows)
                listRule?.nAdapter?.notifyDataSetChanged()
            }

        }
    }



    /**
     * 订阅文件
     * */
    fun addSubscribe(url:String) {

        App.echo("loading")
        // A code of 0 means success; the file name is taken from the URL before the body is
        // imported.
        HttpUtils.get(url) { code, html ->
            if(code != 0) {
                App.echo(getString(R.string.tips_error))
                return@get
            }

            val fileName = UUrl.getFileName(url)
            App.echo("install Ing")
            //安装
            AdManager.importFile(fileName,url, html!!)
            reList()
        }
    }


    /**
     * 更新订阅规则
     * */
    fun upSubscribe(itemIlistView: IListItem) {
        // The record is marked -1 and saved before the download, so the refreshed row shows the
        // updating text until the request returns.
        LitePal.find(AdSubscribeSql::class.java,itemIlistView.id.toLong())?.also {
            App.echo("loading")
            //标记为更新中
            it.subscribeTime = -1L
            it.save()
            reList()
            HttpUtils.get(it.subscribeUrl){ code, html ->
                if(code != 0) {
                    App.echo(getString(R.string.tips_error))
                }else{

                    val path = AppInfo.adRulePath + it.name

                    // Change is judged by string length only: a 5,000-character download against a
                    // stored 5,000-character file counts as unchanged, whatever the content. A
                    // missing file counts as an empty string.
                    if(html!!.length == (UFile.getFile2String(path)?:"").length){
                        App.echo(getString(R.string.tips_no_change))
                    }else{
                        //覆盖文件并删除所有缓存的规则文件
                        UFile.writeStringFile(path,html)
                        //删除该文件所有提取的规则
                        UFile.del(AppInfo.adRulePath + it.sign+"/")
                        //重新导入
                        AdManager.getAdFile(itemIlistView.id)?.`import`()
                        //更新规则数量
                        it.size = AdManager.getAdFile(itemIlistView.id)?.size() ?: 0
                        it.save()
                    }

                    // The time is stamped whether or not the file changed, so the row shows when
                    // the last check finished.
                    it.subscribeTime = System.currentTimeMillis()
                    it.save()

                    reList()
                }
            }
        }
    }

}
