/*
 * Drives the extensions features under Robolectric: the extensions menu page with its three
 * feature switches, the start.json editor, the button-action editor, the list of installed
 * extensions, and a few list and text helpers. Each test starts the browser activity through
 * Host.start and opens a page by its m: address or through the menu. It waits with Host.waitFor
 * until the page is current, then clicks rows that row() finds by laying the RecyclerView out at a
 * fixed size. The tests check their results in AppInfo settings, in files under
 * AppInfo.extensionsPath and in ExtensionsSql rows read through LitePal.
 */
package cn.wellalix

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.nr19.u.UText
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.view.list.list_ed.EdListView
import cn.wellalix.UiSteps.find
import cn.wellalix.UiSteps.opens
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.ExtensionsSql
import cn.wellalix.dialog.AdblockSetupDialog
import cn.wellalix.dialog.ScriptDialog
import cn.wellalix.extensions.ExtensionsUtils
import cn.wellalix.extensions.editor.ExtensionStartJsonView
import cn.wellalix.extensions.item.ExtensionsConfigItem
import cn.wellalix.page.extensions_fq.ExtensionsEditPage
import cn.wellalix.page.extensions_fq.ExtensionsPage
import cn.wellalix.page.local.ExtensionsLpage
import cn.wellalix.utils.Manager
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The extensions page (m:extensions) and the extension editor (m:extensions-editing). */
@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {

    /** Lays [rv] out and gives the view of row [i]. */
    private fun row(rv: RecyclerView, i: Int): View {
        // Exact specs of 1000 by 6000 pixels give the list a fixed, tall viewport, so the few rows
        // these tests use are all laid out. findViewHolderForLayoutPosition only returns holders
        // for laid-out rows, so a row below 6000 pixels would make the !! throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 6000)
        return rv.findViewHolderForLayoutPosition(i)!!.itemView
    }

    /**
     * Host.idle follows every click, so whatever the click sets off has run before the next step
     * or assertion looks at it.
     */
    private fun click(v: View) { v.performClick(); Host.idle() }

    /**
     * Picks option i of a choice dialog by clicking row i of the first IListView found in the
     * dialog's window.
     */
    private fun pick(d: Dialog, i: Int) = click(row(find(d.window!!.decorView, IListView::class.java)!!, i))

    /** The row of [rv] whose name reads [name]. */
    private fun named(rv: RecyclerView, name: String): View {
        // The first row() call lays the list out. The loop then reads holders by position and
        // returns at the first exact match of R.id.name, so with duplicate names the earliest row
        // wins.
        row(rv, 0)
        for (i in 0 until rv.adapter!!.itemCount) {
            val v = rv.findViewHolderForLayoutPosition(i)!!.itemView
            if (v.findViewById<TextView>(R.id.name).text.toString() == name) return v
        }
        // A missing name fails the test with a message that names the row, rather than a null
        // error later on.
        throw AssertionError("no row $name")
    }

    /**
     * Rows 0, 1 and 2 are taken to be adblock, script and video screen, in the order of the before
     * list. A row bound to the wrong flag makes the comparison with the flipped list fail.
     */
    @Test
    fun extensionsPageTogglesFeaturesAndOpensTheirSettings() {
        val aty = Host.start()
        Manager.load("m:extensions")
        assertTrue(Host.waitFor { aty.cur()?.view is ExtensionsLpage })
        val list = aty.cur()!!.view!!.findViewById<IListView>(R.id.listData)
        val before = listOf(AppInfo.enableAdblock, AppInfo.enableScript, AppInfo.enableVideoScreen)
        for (i in 0..2) click(row(list, i).findViewById<Switch>(R.id.switch1))
        assertEquals(before.map { !it }, listOf(AppInfo.enableAdblock, AppInfo.enableScript, AppInfo.enableVideoScreen))
        // a refresh binds the rows again: they show the new states and change no setting
        list.re()
        assertEquals(before.map { !it }, (0..2).map { row(list, it).findViewById<Switch>(R.id.switch1).isChecked })
        assertEquals(before.map { !it }, listOf(AppInfo.enableAdblock, AppInfo.enableScript, AppInfo.enableVideoScreen))
        // AppInfo outlives the test: the switches go back for the tests after this one
        for (i in 0..2) click(row(list, i).findViewById<Switch>(R.id.switch1))
        assertEquals(before, listOf(AppInfo.enableAdblock, AppInfo.enableScript, AppInfo.enableVideoScreen))

        click(row(list, 0))
        // The dialogs are found by fragment tag. The lookup sits inside waitFor because a
        // DialogFragment is added by a fragment transaction that is not committed at once.
        assertTrue(Host.waitFor { aty.supportFragmentManager.findFragmentByTag("adblock") is AdblockSetupDialog })
        click(row(list, 1))
        assertTrue(Host.waitFor { aty.supportFragmentManager.findFragmentByTag("script") is ScriptDialog })
        val button = AppInfo.videoScreenChangeButton
        // The video-screen row opens a choice dialog. Picking option 3 stores 3 in
        // videoScreenChangeButton, so the option index is the stored value. The old value is saved
        // just above and written back after the check.
        pick(opens { click(row(list, 2)) }, 3)
        assertEquals(3, AppInfo.videoScreenChangeButton)
        AppInfo.videoScreenChangeButton = button
    }

    @Test
    fun extensionEditorListsFilesAndSavesStartJsonWithItsRow() {
        val aty = Host.start()
        // Builds folder ext1 with a nested lib/util.js, main.js and a start.json whose sign
        // matches the folder name, before the editor is opened with sign=ext1.
        val dir = File(AppInfo.extensionsPath + "ext1/")
        File(dir, "lib").mkdirs()
        File(dir, "lib/util.js").writeText("u()")
        File(dir, "main.js").writeText("m()")
        File(dir, "start.json").writeText("""{"sign":"ext1","name":"Old","version":1}""")

        Manager.load("m:extensions-editing?sign=ext1")
        assertTrue(Host.waitFor { (aty.cur() as? ExtensionsEditPage)?.view != null })
        val page = aty.cur() as ExtensionsEditPage
        val files = page.listFileList
        // The lib folder row is clicked before util.js is looked up, and main.js and start.json
        // are then looked up in the same list.
        click(named(files, "lib"))
        named(files, "util.js")
        named(files, "main.js")
        click(named(files, "start.json"))
        // Opening start.json sets the page title to the file name and puts an
        // ExtensionStartJsonView as the first child of frameContent.
        assertEquals("start.json", page.ttTitle.text.toString())
        val editor = page.frameContent.getChildAt(0) as ExtensionStartJsonView

        // attribute: the name row is an input
        row(editor.listAttr, 0).findViewById<EditText>(R.id.value).setText("Ext One")
        // a variable
        val v = opens { click(editor.findViewById(R.id.btnVarAdd)) }
        v.findViewById<EditText>(R.id.tdName).setText("token")
        v.findViewById<EditText>(R.id.tdValue).setText("abc")
        click(v.findViewById(R.id.btnComplete))
        // an event: which event, its value, and what it does (run JS)
        val e = opens { click(editor.findViewById(R.id.btnEventAdd)) }
        // Option 0 of the event chooser gives the event name pageStart, as the listEvent check
        // below expects.
        pick(opens { click(e.findViewById(R.id.btnEvent)) }, 0)
        e.findViewById<EditText>(R.id.tdBe).setText("be")
        // The inner opens returns the action chooser, and picking its option 1 (run JS) opens a
        // second dialog. The outer opens returns that second dialog, the JS input.
        val js = opens { pick(opens { click(e.findViewById(R.id.btnTo)) }, 1) }
        js.findViewById<EditText>(R.id.td0).setText("alert(1)")
        click(js.findViewById(R.id.enter))
        click(e.findViewById(R.id.btnComplete))
        // The variable and the event are checked in the editor's lists before saving. The checks
        // after btnSave show they also reach the file.
        assertEquals(listOf("token"), editor.listVar.list.map { it.name })
        assertEquals(listOf("pageStart"), editor.listEvent.list.map { it.name })

        // One save writes both start.json in the folder and the ExtensionsSql row for the same
        // sign.
        click(page.view!!.findViewById(R.id.btnSave))
        val cfg = Gson().fromJson(File(dir, "start.json").readText(), ExtensionsConfigItem::class.java)
        assertEquals("Ext One", cfg.name)
        // A variable is stored with its name in field a and its value in field v.
        assertEquals(listOf("token" to "abc"), cfg.vars.map { it.a to it.v })
        // The action is stored as the prefix js= followed by the script text.
        assertEquals(listOf(Triple("pageStart", "be", "js=alert(1)")), cfg.events.map { Triple(it.event, it.be, it.to) })
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(cfg)    // Serializable, events and all
        // Exactly one row for sign ext1, now carrying the new name, so saving did not add a second
        // row for an existing sign.
        val rows = LitePal.where("sign=?", "ext1").find(ExtensionsSql::class.java)
        assertEquals(listOf("Ext One"), rows.map { it.name })
    }

    /** An action that changes a nav button keeps the button picked: the first is "nav1", and it opens again as picked. */
    @Test
    fun theButtonEditorStoresThePickedButton() {
        Host.start()
        var to = ""
        // An empty string opens the editor with no action. The callback keeps the result in the
        // local to.
        val d = opens { ExtensionsUtils.showEventToEditor2Button("") { to = it } }
        val values = find(d.window!!.decorView, EdListView::class.java)!!
        // Row 0 of the value list opens a chooser, and its option 0 is the first nav button.
        pick(opens { click(row(values, 0)) }, 0)
        click(d.findViewById(R.id.btnComplete))
        // Passing to as the message shows the actual string when the prefix check fails.
        assertTrue(to, to.startsWith("nav1##"))
        // Reopening with the saved string must show the button again: the navbutton label followed
        // by the number 1.
        val again = opens { ExtensionsUtils.showEventToEditor2Button(to) {} }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.navbutton) + 1,
            find(again.window!!.decorView, EdListView::class.java)!!.getValue(0))
    }

    @Test
    fun aNewExtensionKeepsTheSignItWasOpenedWith() {
        val aty = Host.start()
        // With no sign parameter the editor starts a new extension, and start.json is still listed
        // for it.
        Manager.load("m:extensions-editing")
        assertTrue(Host.waitFor { (aty.cur() as? ExtensionsEditPage)?.view != null })
        val page = aty.cur() as ExtensionsEditPage
        click(named(page.listFileList, "start.json"))
        val editor = page.frameContent.getChildAt(0) as ExtensionStartJsonView
        row(editor.listAttr, 0).findViewById<EditText>(R.id.value).setText("Fresh")
        click(page.view!!.findViewById(R.id.btnSave))
        // one row, named, whose sign is the folder start.json went to
        val rows = LitePal.where("id>?", "0").find(ExtensionsSql::class.java)
        assertEquals(listOf("Fresh"), rows.map { it.name })
        // The folder that start.json was written to is named by the row's sign, and the sign
        // inside the file must be the same.
        val cfg = Gson().fromJson(File(AppInfo.extensionsPath + rows[0].sign + "/start.json").readText(), ExtensionsConfigItem::class.java)
        assertEquals(rows[0].sign, cfg.sign)
        // a new sign, saved twice: still the one row, now under the new sign
        click(row(editor.listAttr, 4))
        UiSteps.confirm()
        click(page.view!!.findViewById(R.id.btnSave))
        // The second save under the new sign must update the same row. If it inserted one, the
        // list of rows below would have two entries.
        click(page.view!!.findViewById(R.id.btnSave))
        // The sign is read by its attribute label, not by its row position.
        val sign = editor.listAttr.getValue(RuntimeEnvironment.getApplication().getString(R.string.sign))
        assertTrue(sign != rows[0].sign)
        assertEquals(listOf("Fresh" to sign), LitePal.where("id>?", "0").find(ExtensionsSql::class.java).map { it.name to it.sign })
    }

    @Test
    fun theMenuOpensTheListOfExtensionsWhichCreatesOpensSortsAndDeletes() {
        val aty = Host.start()
        // Alpha exists both as a folder holding main.js and as a database row at position 5.
        File(AppInfo.extensionsPath + "alpha/main.js").apply { parentFile!!.mkdirs(); writeText("m()") }
        ExtensionsSql().apply { name = "Alpha"; sign = "alpha"; position = 5 }.save()
        // 菜单 → 扩展 → btnMore
        fun open(vararg names: String): ExtensionsPage {
            // open() reaches the list through the menu and the btnMore button. It waits until the
            // names equal the expected list in order, so it also waits for the list to finish
            // loading.
            UiSteps.menu(aty, aty.getString(R.string.extensions))
            assertTrue(Host.waitFor { aty.cur()?.view is ExtensionsLpage })
            click(aty.cur()!!.view!!.findViewById(R.id.btnMore))
            assertTrue(Host.waitFor { (aty.cur() as? ExtensionsPage)?.listData?.list?.map { it.name } == names.toList() })
            return aty.cur() as ExtensionsPage
        }
        // Editor URLs end in editing for a new extension, or in =sign when opened with sign=...;
        // the suffix tells which extension is being edited.
        fun edits(sign: String) = assertTrue(Host.waitFor { (aty.cur() as? ExtensionsEditPage)?.view != null && aty.cur()!!.PAGE_URL.endsWith(sign) })
        // create: the editor opens, and the extension it saves is listed
        pick(opens { click(open("Alpha").view!!.findViewById(R.id.btnMore)) }, 0)
        edits("editing")
        val edit = aty.cur() as ExtensionsEditPage
        click(named(edit.listFileList, "start.json"))
        row((edit.frameContent.getChildAt(0) as ExtensionStartJsonView).listAttr, 0).findViewById<EditText>(R.id.value).setText("Beta")
        click(edit.view!!.findViewById(R.id.btnSave))
        aty.goBack()
        // The new extension Beta is expected before Alpha.
        var list = open("Beta", "Alpha").listData
        // a tap opens the editor of that extension, with its files
        click(row(list, 1))
        edits("=alpha")
        named((aty.cur() as ExtensionsEditPage).listFileList, "main.js")
        aty.goBack()
        // 排序: SortActivity saves the dragged order, which the list shows when opened again
        pick(opens { assertTrue(row(list, 1).performLongClick()) }, 1)   // the press is consumed: no click follows
        // Robolectric records a started activity but does not launch it, so SortActivity is built
        // by hand from the recorded intent.
        val sort = Robolectric.buildActivity(SortActivity::class.java, shadowOf(aty).nextStartedActivity).setup().get()
        // Dragging row 1 to row 0 moves Alpha above Beta. open() then checks that the list shows
        // that order again.
        RecUi.drag(sort.mList, 1, 0)
        list = open("Alpha", "Beta").listData
        // 删除 under the search filter: the row and its folder go, and stay gone when the filter is cleared
        val beta = File(AppInfo.extensionsPath + list[1]!!.t)
        assertTrue(beta.isDirectory)
        val search = aty.cur()!!.view!!.findViewById<EditText>(R.id.editRetrieval)
        search.setText("Be")
        // Setting the search text filters list.list in place, leaving only Beta.
        assertEquals(listOf("Beta"), list.list.map { it.name })
        // Long-pressing row 0 of the filtered list targets Beta, and option 4 of its menu deletes
        // it after the confirmation.
        pick(opens { row(list, 0).performLongClick() }, 4)
        UiSteps.confirm()
        search.setText("")
        // The list, the database and the folder are all checked, so a delete that only hid the row
        // under the filter would fail.
        assertEquals(listOf("Alpha"), list.list.map { it.name })
        assertEquals(listOf("Alpha"), LitePal.findAll(ExtensionsSql::class.java).map { it.name })
        assertTrue(!beta.exists())
        // back returns to the extensions menu page
        click(aty.cur()!!.view!!.findViewById(R.id.btnBack))
        assertTrue(Host.waitFor { aty.cur()?.view is ExtensionsLpage })
    }

    @Test
    fun listRowsFollowInsertsImagesAfterPlaceholdersAndTheirOwnList() {
        val aty = Host.start()
        // inin binds the list to the item_home_item row layout, which has the name, img and
        // textimg views read below.
        val list = IListView(aty).apply { inin(R.layout.item_home_item) }
        fun names() = (0 until list.size()).map { row(list, it).findViewById<TextView>(R.id.name).text.toString() }
        list.setList(listOf(IListItem("A"), IListItem("B")))
        // This first call lays out and binds the two rows before the inserts.
        names()
        // add2 at 0 puts C first, then add at 1 puts D second, giving C, D, A, B.
        list.add2(IListItem("C"), 0)
        list.add(IListItem("D"), 1)
        assertEquals(listOf("C", "D", "A", "B"), names())
        // a row that showed a text placeholder shows the image of the item bound to it next
        list.setList(listOf(IListItem("Abc")))
        // An item without imgId shows no image view.
        assertEquals(View.GONE, row(list, 0).findViewById<View>(R.id.img).visibility)
        list.setList(listOf(IListItem("Def").apply { imgId = R.mipmap.ic_bookmark }))
        // The same row holder is bound again. The item with imgId must show img and hide the
        // textimg placeholder it showed before.
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(R.id.img, R.id.textimg).map { row(list, 0).findViewById<View>(it).visibility })
        // the editor's attribute list given its own rows keeps them
        val ed = EdListView(aty)
        ed.add(0, "name", "Ext")
        // Passing the view its own list back must keep the single row, not empty it.
        ed.setList(ed.getList())
        assertEquals(listOf("name"), ed.getList().map { it.name })
    }

    @Test
    fun textToolsCountCaptureAndReadDates() {
        // the file list indents a path by its count of "/"; an empty search string occurs nowhere
        assertEquals(2, UText.count("lib/a/b.js", "/"))
        // Running on another thread with a five-second limit turns a hang on the empty pattern
        // into a failed test instead of a stalled run.
        assertEquals(0, CompletableFuture.supplyAsync { UText.count("lib/a", "") }.get(5, TimeUnit.SECONDS))
        // a key slot with its own pattern captures what that pattern matches
        var got: String? = null
        // In the pattern, #KEY_[0-9]+# marks a slot with its own regex, and end receives the text
        // that slot matched.
        UText.eq("id-123-x", "id-#KEY_[0-9]+#-x", object : UText.EqReturn { override fun end(keyword: String?, status: Int) { got = keyword } })
        assertEquals("123", got)
        // A null date gives the stamp 0.
        assertEquals(0L, UText.dateToStamp(null))
    }
}
