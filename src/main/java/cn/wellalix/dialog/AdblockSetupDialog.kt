/*
 * Provides a dialog for ad-block settings and for editing a list of custom blocking rules kept in
 * custom.txt under AppInfo.adRulePath. All views and listeners are set up in
 * onCreateCompleteEvent, and reList then fills both lists from the file off the UI thread. Every
 * change to the custom list only edits the in-memory list and sets isUpdataCustom. On dismiss, if
 * that flag is set, the list is written back to custom.txt and AdManager's file with id 0 is
 * imported again. A menu on the custom list can also export the rules, turn them into a new rule
 * file, merge them into a subscription's file, or clear them.
 */
package cn.wellalix.dialog

import android.Manifest
import android.view.View
import android.widget.ImageView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Pw
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.widget.TextEditor
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UText
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView
import org.litepal.LitePal

/**
 * 广告屏蔽数据管理
 * */
class AdblockSetupDialog : DiaPage3() {

    /**
     * The switch listener works by position, so the two switch rows must stay the first two rows
     * added to this list, in that order.
     */
    lateinit var mSetList: EdListView
    /**
     * Each item holds one rule line, and its name is exactly what getCustomListString joins and
     * saves.
     */
    lateinit var mCustomList: IListView

    /**
     * This is set only by user edits, never by reList, so just opening and closing the dialog does
     * not rewrite custom.txt.
     */
    var isUpdataCustom = false

    init {
        // Both lateinit lists are assigned only inside this callback, so the methods below must
        // not be called before it has run.
        onCreateCompleteEvent = {
            val view = View.inflate(ctx, R.layout.dialog_setup_adsetup, null)
            mSetList = view.findViewById(R.id.headList)
            mCustomList = view.findViewById(R.id.customList)
            view.findViewById<ImageView>(R.id.buttonMoreCustom).setOnClickListener { v ->
                DiaUtils.redio_mini(UView.getX(v), UView.getY(v), { it ->
                    when(it) {
                        // The index is the position in the label array passed at the end of this
                        // call: 0 add, 1 export, 2 new rule file, 3 merge, 4 clear.
                        0 -> {
                            TextEditor.show(getString(R.string.addRule), "") { s ->
                                if(J.empty2(s)) {
                                    return@show
                                }
                                // The new rule is only appended to the list here; it reaches
                                // custom.txt when the dialog is dismissed.
                                mCustomList.add(IListItem(s))
                                isUpdataCustom = true
                            }
                        }
                        1 -> { //导出到文件
                            DiaUtils.input(
                                getString(R.string.writeFileName),
                                "name",
                                "rule-${UText.getTimeText(System.currentTimeMillis(), "YYYYMMdd")}.txt"
                            ) { td0, _ ->

                                if(J.empty2(td0)) {
                                    App.echo("null")
                                    return@input
                                }
                                // A name such as "a/b.txt" or "a\b.txt" is rejected, so the
                                // exported file is created directly in AppInfo.outPath.
                                if(td0.contains("/") || td0.contains("\\")) { //包含路径分隔符
                                    App.echo(getString(R.string.tips_fileNameError))
                                    return@input
                                }

                                // The write runs only in this callback and only when its argument
                                // is true; false shows a text dialog instead.
                                Pw.get({
                                    if(!it) {
                                        DiaUtils.text(getString(R.string.tips_noFileReadPw) )
                                    } else {
                                        // The path is AppInfo.outPath with the name appended
                                        // directly; no separator is added between them.
                                        val fp = AppInfo.outPath + td0
                                        if(UFile.writeStringFile(fp, getCustomListString())) {
                                            App.echo(getString(R.string.tips_write_file_complete) + "\n\n" + fp)
                                        } else {
                                            App.echo("error")
                                        }
                                    }
                                }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }
                        }
                        2 -> { //新建规则文件
                            DiaUtils.input(
                                "name",
                                "",
                                "rule-${UText.getTimeText(System.currentTimeMillis(), "YYYYMMdd")}.txt"
                            ) { td0, _ ->
                                if(J.empty2(td0) ) {
                                    return@input
                                }
                                if(td0.contains("/") || td0.contains("\\")) { //包含路径分隔符
                                    App.echo(getString(R.string.tips_fileNameError))
                                    return@input
                                }

                                // The rules are passed as file content to AdManager.importFile on
                                // App.thread2. On success, choosing option 0 empties the list and
                                // marks it changed, so custom.txt is saved empty when the dialog
                                // is dismissed.
                                App.thread2 {
                                    if (AdManager.importFile(
                                            td0,
                                            "",
                                            getCustomListString()
                                        )
                                    ) {
                                        DiaUtils.text2(
                                            getString(R.string.adblock_tips_new2rulefileComplete)
                                        ) {
                                            if (it == 0) {
                                                isUpdataCustom = true
                                                mCustomList.clear()
                                            }
                                        }
                                    } else {
                                        App.echo(getString(R.string.tips_error))
                                    }
                                }

                            }
                        }
                        // Lists every AdSubscribeSql record by name and keeps its id, which
                        // merge2subscribe later uses to find the AdManager file.
                        3 -> { //合并到订阅
                            val list = ArrayList<IListItem>()
                            LitePal.findAll(AdSubscribeSql::class.java).forEach {
                                val item = IListItem(it.name)
                                item.id = it.id
                                // Records with a non-empty subscribeUrl are flagged, and only
                                // those ask for confirmation before merging.
                                if(it.subscribeUrl != "") {
                                    item.b = true
                                }
                                list.add(item)
                            }
                            // If there are no records, a message is shown and the second menu
                            // never opens.
                            if(list.size == 0) {
                                App.echo("null")
                                return@redio_mini
                            }
                            // The chosen index points into the same list built above, so item.id
                            // is the id of the picked record.
                            DiaUtils.redio_mini(UView.getX(v), UView.getY(v), list) {
                                val item = list[it]
                                if(item != null) {
                                    if(item.b) {
                                        DiaUtils.text2(
                                            getString(R.string.adblock_tips_merge2subscribeRule)
                                        ){
                                            if(it == 0){
                                                merge2subscribe(item.id)
                                            }
                                        }
                                    } else {
                                        merge2subscribe(item.id)
                                    }
                                }
                            }
                        }
                        // The list is cleared and marked changed only when the confirm dialog
                        // returns 0.
                        4 -> {
                            DiaUtils.text2(getString(R.string.tips_clear)) {
                                if(it == 0){
                                    mCustomList.clear()
                                    isUpdataCustom = true
                                }
                            }
                        }
                    }
                }, *arrayOf(
                        getString(R.string.addRule), //0
                        App.getString(R.string.export2File), //1
                        App.getString(R.string.new2ruleFle), //2
                        App.getString(R.string.merge2file), //3
                        App.getString(R.string.clear)   //4
                ))
            }

            mSetList.inin()
            mCustomList.inin( R.layout.item_tt)
            mCustomList.nAdapter?.setOnItemClickListener { _, v, pos ->
                val x = mCustomList.nDownX
                // The popup appears at mCustomList.nDownX horizontally and at the clicked row's Y
                // position.
                val y = UView.getY(v)
                DiaUtils.redio_mini(x, y, {
                    // The item is looked up again by pos when an option is chosen, and nothing
                    // happens if that position now returns null.
                    val item = mCustomList.get(pos)
                    if(item == null) {
                        return@redio_mini
                    }
                   when(it) {
                       0 -> {
                           TextEditor.show(getString(R.string.edit), item.name) { s ->
                               if( J.empty2(s) ) return@show
                               // Empty or unchanged text returns before the flag is set, so a
                               // cancelled edit does not trigger a save.
                               if(s == item.name) return@show
                               isUpdataCustom = true
                               item.name = s
                               mCustomList.re(pos)
                           }
                       }
                       1 -> {
                           DiaUtils.text2(getString(R.string.tips_delete)) {
                               if( it == 0 ) {
                                   // The row is removed only after confirmation with 0, and then
                                   // the list is marked changed.
                                   mCustomList.delItem(pos)
                                   isUpdataCustom = true
                               }
                           }
                       }
                   }
                }, *arrayOf(
                    getString(R.string.edit), getString(R.string.delete)
                ))
            }
            mSetList.add(EdListItem(2, ctx.getString(R.string.adblock_open), AppInfo.enableAdblock.toString()))
            mSetList.add(EdListItem(2, App.getString(R.string.adblock_display_tips), AppInfo.displayAdblockNum.toString()))

            mSetList.add(EdListItem(5, ctx.getString(R.string.adblock_rulefile_manager)))
            mSetList.add(EdListItem(5, ctx.getString(R.string.adblock_disableRuleManager)))

            mSetList.nAdapter?.setOnItemClickListener { _, _, pos ->
                    val name = mSetList.getName(pos)
                    // Rows are matched by their label. This works for the two manager rows because
                    // reList only renames row 0.
                    if(name == App.getString(R.string.adblock_rulefile_manager) ) {
                        // Each manager dialog is shown through the fragment manager of the
                        // activity that App.uiThread passes in.
                        App.uiThread {
                            AdblockRuleListDialog().show(it.supportFragmentManager, "adblockruleList")
                        }
                    } else if(name == App.getString(R.string.adblock_disableRuleManager)  ) {
                        App.uiThread {
                            AdblockDisableRuleManagerDialog().show(it.supportFragmentManager, "adBlockruleManager")
                        }
                    }
            }

            mSetList.nAdapter?.setOnSwitchCheckedChangeListener { checked, pos ->
                when(pos) {
                    // Toggling a switch writes the AppInfo flag right away and does not touch
                    // isUpdataCustom.
                    0 -> {
                        AppInfo.enableAdblock = checked
                    }
                    1 -> {
                        AppInfo.displayAdblockNum = checked
                    }
                }
            }

            App.thread2 {
                reList()
            }

            setName(ctx.getString(R.string.adblock))
            setView(view)
        }
        // The save happens only here, so rule changes are lost if the dialog goes away without
        // this listener running.
        nDismissListener = {
            if(isUpdataCustom) {
                UFile.writeStringFile(
                    AppInfo.adRulePath + "custom.txt",
                    getCustomListString()
                )
                // After saving, the file with id 0 is imported again if AdManager returns one; ?.
                // skips the call when it returns null.
                AdManager.getAdFile(0)?.import()
            }
        }
    }

    /**
     * Each name is followed by "\n", so ["a","b"] gives "a\nb\n" and an empty list gives "".
     * reList skips blank lines, so the trailing newline adds no item on reload.
     */
    fun getCustomListString():String {
        val sb = StringBuilder()
        mCustomList.list.forEach {
            sb.append(it.name)
            sb.append("\n")
        }
        return sb.toString()
    }

    /**
     * If AdManager has no file with this id, nothing happens and no message is shown.
     */
    fun merge2subscribe(fileId:Int) {
        AdManager.getAdFile(fileId)?.let { mAdFile ->
            mCustomList.list.forEach {
                mAdFile.put2(it.name) {
                }
            }
            // The file is saved once, after all rules have been put into it, not once per rule.
            mAdFile.saveTxtFile()
            // Choosing 0 clears the custom rules that were just merged and marks the list changed,
            // so custom.txt is saved empty on dismiss.
            DiaUtils.text2(getString(R.string.adblock_tips_new2rulefileComplete)) {
                if (it == 0) {
                    isUpdataCustom = true
                    mCustomList.clear()
                }
            }
        }
    }

    /**
     * If custom.txt does not exist, str is "" and the custom list ends up empty.
     */
    fun reList() {
        App.thread2 {
            val fp = AppInfo.adRulePath + "custom.txt"
            val str = if( UFile.has(fp) ) UFile.getFile2String(fp) else ""
            // The file is read here; the lists change on the UI thread, where they are drawn.
            App.uiThread {
                // Row 0's label gets the rule count appended, for example "（120）" when
                // AdManager.size() returns 120.
                mSetList.get(0).name = ctx.getString(R.string.adblock_open) + "（${AdManager.size()}）"
                mSetList.re(0)
                // The list is cleared before refilling, so reloading does not duplicate entries.
                mCustomList.clear()
                // For "a\n\n!c\nb" this gives the items "a" and "b". The item keeps the untrimmed
                // line, while the trim is used only for the checks.
                str.split("\n").forEach {
                    if(it.trim() == "") {
                        return@forEach
                    }
                    // 以 ! 开头的为注释行
                    if(!it.trim().startsWith("!")) {
                        mCustomList.add(IListItem(it))
                    }
                }
            }
        }
    }

}
