/*
 * Builds a dialog page that lists the user's scripts and lets them add, run, stop, edit and delete
 * them. The add button opens a small menu, and the chosen index picks an action; most actions pass
 * a route string to Manager.load and close the dialog. Tapping a row looks the script up by the
 * sign stored in that row's url, then offers per-script actions that save through ScriptUtils and
 * then either patch that one row or call re(). A header switch mirrors AppInfo.enableScript, and
 * re() rebuilds the rows only while that flag is on and the storage permission is granted.
 */
package cn.wellalix.dialog

import android.view.View
import android.widget.Switch
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.Pw
import cn.wellalix.utils.ScriptUtils
import cn.wellalix.widget.FileSelector
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

class ScriptDialog: DiaPage3() {

    /**
     * Both lateinit fields are assigned only inside onCreateCompleteEvent, and re() reads them, so
     * calling re() before that callback has run throws UninitializedPropertyAccessException.
     */
    lateinit var mList: IListView
    lateinit var mEnablePlugin: Switch

    init {
        onCreateCompleteEvent = {
            mView.findViewById<View>(com.wwwie.wow.R.id.buttonAdd).visibility = View.VISIBLE
            mView.findViewById<View>(com.wwwie.wow.R.id.buttonAdd).setOnClickListener {
                // The branches 0 to 6 line up with the seven labels passed after this lambda, so
                // adding or reordering a label means shifting these branches too.
                DiaUtils.redio_mini(UView.getX(it),UView.getY(it),{ i->
                    when(i){
                        0->{
                            // Branches 0 and 5 load the same page and then close the dialog.
                            Manager.load("http://scripts.example/hou.html")
                            dismiss()
                        }
                        1->{
                            Manager.load("m:script")
                            dismiss()
                        }
                        2->{
                            // Empty input is ignored; createScript runs on a worker thread, and
                            // the list is reloaded only when it reports success, otherwise the
                            // cancel tip is shown.
                            DiaUtils.input("JavaScript Put","",{td0, td1 ->
                                if(!J.empty(td0)){
                                   App.thread{
                                       ScriptUtils.createScript(td0){
                                           if(it){
                                               re()
                                           }else{
                                               App.echo(App.getString(R.string.tips_cancelHandle))
                                           }
                                       }
                                   }
                                }
                            })
                        }
                        3->{
                            // Only a path that UFile.has accepts is passed on, as the file
                            // parameter of the script route.
                            FileSelector.show(ctx,"js"){
                                if(UFile.has(it)){
                                    Manager.load("m:script?file=$it")
                                    dismiss()
                                }
                            }
                        }
                        4->{
                            // Text that fails UUrl.isUrl keeps the dialog open and shows an error
                            // message instead.
                            DiaUtils.input(App.getString(R.string.script_menu_put2net),"",{td0,td1->
                                if(UUrl.isUrl(td0)){
                                    Manager.load("m:script?url=$td0")
                                    dismiss()
                                }else{
                                    App.echo("输入地址有误")
                                }
                            })
                        }
                        5->{
                            Manager.load("http://scripts.example/hou.html")
                            dismiss()
                        }
                        6->{
                            // Unlike the other page-loading branches, this one leaves the dialog
                            // open.
                            Manager.load(getString(R.string.helpUrl))
                        }
                    }
                },"在线获取",App.getString(R.string.script_menu_create),App.getString(R.string.script_menu_put2copy),App.getString(R.string.script_menu_put2file),App.getString(R.string.script_menu_put2net),App.getString(R.string.name_getExt),App.getString(
                    R.string.name_help))
            }

            mList = IListView(ctx)
            mList.inin(R.layout.item_i_auto_height)

            mList.nAdapter?.setOnItemClickListener { adapter, view, position ->
                App.thread{
                   // Runs on a worker thread; the row's url holds the script sign set in re(), and
                   // a missing url or an unknown sign ends the handler without any message.
                   val item = ScriptUtils.getItem(mList.getUrl(position)?:return@thread)?:return@thread

                    val data = ArrayList<IListItem>()

                    // The order of these five entries fixes the indices 0 to 4 handled below.
                    data.add(IListItem(App.getString(R.string.run)))
                    data.add(IListItem(App.getString(R.string.stop)))
                    if(item.stop){
                        // Marks the stop entry when the script is already stopped.
                        data[1].color = App.getColor(R.color.select)
                    }
                    data.add(IListItem(App.getString(R.string.edit)))
                    data.add(IListItem(App.getString(R.string.edit) + "2"))
                    data.add(IListItem(App.getString(R.string.delete)))

                    DiaUtils.redio_mini(mList.nDownX,UView.getY(view),data,{ i->
                        when(i){
                            // Running a stopped script first clears its stop flag, saves it and
                            // rewrites the row summary the same way re() does; only then does it
                            // run.
                            0->{
                                if(item.stop){
                                    item.stop = false
                                    ScriptUtils.saveScript(item){}
                                    mList.list[position].also {
                                        // Each match pattern is followed by two spaces, so "a.com"
                                        // and "b.com" give "a.com  b.com  " (14 chars, kept
                                        // whole), while a 26-char result becomes its first 20
                                        // chars plus "...". With no patterns the allurl string is
                                        // used.
                                        it.msg = ""
                                        item.match.forEach { i ->
                                            it.msg += "$i  "
                                        }
                                        if(J.empty(it.msg))
                                            it.msg = App.getString(R.string.allurl)
                                        if(it.msg.length > 20)
                                            it.msg = it.msg.substring(0,20) + "..."
                                    }
                                    // The adapter position is one more than the list index because
                                    // of the header view added below.
                                    mList.re(position+1)
                                }
                                ScriptUtils.runScript(item)
                            }
                            1->{

                                // Flips the stop flag and saves it, then shows either the stopped
                                // label or the rebuilt match summary.
                                if(item.stop)
                                    item.stop = false
                                else
                                    item.stop = true
                                ScriptUtils.saveScript(item){}
                                if(item.stop) {
                                    mList.list[position].msg = "停用"
                                }else {
                                    mList.list[position].also {
                                        it.msg = ""
                                        item.match.forEach { i ->
                                            it.msg += "$i  "
                                        }
                                        if(J.empty(it.msg))
                                            it.msg = App.getString(R.string.allurl)
                                        if(it.msg.length > 20)
                                            it.msg = it.msg.substring(0,20) + "..."
                                    }
                                }
                                mList.re(position+1)

                            }
                            2->{
                                // Opens the script file in the script page instead of editing it
                                // inline.
                                Manager.load("m:script?file=${item.path}")
                                dismiss()
                            }
                            3->{
                                // The input is prefilled with the file content, or empty if it
                                // cannot be read; input that J.empty2 rejects is discarded, and a
                                // successful edit reloads the whole list.
                                DiaUtils.input(App.getString(R.string.edit),"",UFile.getFile2String(item.path)?:"",{td0,td1->
                                    if(J.empty2(td0)){
                                        return@input
                                    }
                                    ScriptUtils.editScript(item,td0){
                                        if(it) re()
                                    }
                                })
                            }
                            4->{
                                // The script is deleted only when the confirm dialog reports
                                // choice 0, and the list reloads only if the deletion succeeds.
                                DiaUtils.text2(App.getString(R.string.tips_delete),{
                                    if(it == 0){
                                        ScriptUtils.delScript(item){
                                            if(it){
                                                re()
                                            }else {
                                                App.echo(App.getString(R.string.tips_error))
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    })
                }
            }

            var mViewPlugin = View.inflate(ctx,R.layout.dia_script_enable_button,null)
            mEnablePlugin = mViewPlugin.findViewById<Switch>(R.id.canplugin)
            mEnablePlugin.setOnCheckedChangeListener { buttonView, isChecked ->
                AppInfo.enableScript = isChecked
                // Toggling the switch either way empties the list first; rows come back only after
                // the permission is granted and re() runs.
                mList.clear()
                if(isChecked){
                    // Scripts are stored on external storage, so the write permission is required
                    Pw({
                        // The permission result overrides the flag. On refusal, unchecking the
                        // switch re-enters this listener with false, which clears the list again.
                        // On grant, ScriptUtils.inin runs on a worker thread before re() reads
                        // ScriptUtils.scriptList.
                        AppInfo.enableScript = it
                        if(!it){
                            DiaUtils.text(App.getString(R.string.tips_noFileReadPw))
                            mEnablePlugin.isChecked = false
                        }else{
                            mEnablePlugin.isChecked = true
                            App.thread {
                                ScriptUtils.inin()
                                re()
                            }
                        }
                    },"android.permission.WRITE_EXTERNAL_STORAGE")
                }
            }
            mEnablePlugin.isChecked = AppInfo.enableScript
            mList.nAdapter?.addHeaderView(mViewPlugin)


            setName("网页脚本")
            setView(mList)


            App.thread {
                // Initial fill once the view is built; re() itself moves its UI work onto the UI
                // thread.
                re()
            }
        }
    }

    // Reloads the script list, checking the storage permission first
    fun re(){
        // Clearing the list and asking for the permission happen on the UI thread. The rows are
        // read on a worker thread and swapped in on the UI thread, so refreshes close together
        // list each script once.
        App.uiThread {
            // While the flag is off, the list simply stays empty.
            mList.clear()
            if(AppInfo.enableScript){
                Pw.get({
                    AppInfo.enableScript = it
                    // Keeps the switch in step with the permission result; the switch listener
                    // fires only when the checked state actually changes.
                    mEnablePlugin.isChecked = it
                    if(it){
                        App.thread {
                            val rows = ArrayList<IListItem>()
                            // Each row keeps the script sign in url, which the item click handler
                            // uses to look the script up again.
                            ScriptUtils.scriptList.iterator().forEach {
                                val t1 = IListItem(it.name)
                                t1.url = it.sign
                                if(it.stop){
                                    t1.msg = App.getString(R.string.stop)
                                }else{
                                    t1.msg = ""
                                    it.match.forEach { i->
                                        t1.msg += "$i  "
                                    }
                                    if(J.empty(t1.msg))
                                        t1.msg = App.getString(R.string.allurl)
                                    if(t1.msg.length > 20)
                                        t1.msg = t1.msg.substring(0,20) + "..."
                                }
                                rows.add(t1)
                            }
                            // Swaps in the whole new list at once on the UI thread.
                            App.uiThread { mList.setList(rows) }
                        }
                    }
                },"android.permission.WRITE_EXTERNAL_STORAGE")
            }
        }
    }

}
