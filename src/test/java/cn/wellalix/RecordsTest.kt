/*
 * RecUi acts on the bookmark, history and menu lists the way a finger would. It taps rows,
 * long-presses through real touch events with the main looper's clock moved past the long-press
 * timeout, picks entries from popup lists and drags rows in a RecyclerView. RecordsTest writes
 * bookmarks and history records straight into the LitePal tables and opens the dialogs through nav
 * buttons or dia: addresses. After each action it checks both the rows on screen and the stored
 * rows. Most helpers end by draining the main looper, so each step sees the result of the one
 * before.
 */
package cn.wellalix

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.view.list.i.IListView
import cn.wellalix.UiSteps.find
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.BookmarkSql
import cn.wellalix.config.sql.HistorySql
import cn.wellalix.dialog.BookmarkDialog
import cn.wellalix.dialog.HistoryDialog
import cn.wellalix.utils.Configs
import cn.wellalix.utils.NavUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** What a user does on screen: tap rows, long-press, answer dialogs, drag in a list. Shared with HomeTest. */
internal object RecUi {
    /**
     * The latest dialog must exist; without one this fails with a null-pointer error.
     */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()!!
    fun <T : View> Dialog.v(id: Int): T = window!!.decorView.findViewById(id)

    /** The view of row [i] once the list has laid it out. */
    fun row(rv: RecyclerView, i: Int): View {
        // Drains pending work first, then lays the list out at 1080 by 4000 pixels only if row i
        // has no holder yet; a row still unbound after that fails on the !!.
        Host.idle()
        if (rv.findViewHolderForAdapterPosition(i) == null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 1080, 4000)
        }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun tap(v: View) { v.performClick(); Host.idle() }

    /** Picks entry [i] of the small popup menu shown last. */
    fun pick(i: Int) = tap(row(find(dialog().window!!.decorView, IListView::class.java)!!, i))

    fun yes() = tap((dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))

    fun type(d: Dialog, id: Int, text: String) = d.v<EditText>(id).setText(text)

    /** A finger held on [v] past the long-press time, then lifted. */
    fun longPress(v: View) {
        // Both events share down time t; between them the main looper's clock moves 200 ms past
        // the long-press timeout, so the queued long-press check fires while the finger is still
        // down.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.width / 2f, v.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.width / 2f, v.height / 2f, 0))
        Host.idle()
    }

    /** Long-presses row [from] of [rv], drags it step by step a little past each row up to [to] and lets go. */
    fun drag(rv: RecyclerView, from: Int, to: Int) {
        // Gives a row's centre x and y and a quarter of its width and height.
        fun at(i: Int) = row(rv, i).let { floatArrayOf((it.left + it.right) / 2f, (it.top + it.bottom) / 2f, it.width / 4f, it.height / 4f) }
        val t = SystemClock.uptimeMillis()
        val start = at(from)
        var prev = start
        // For each row on the way, the target is that row's centre pushed a quarter of its size
        // further in the direction of travel. Moving from row 0 to row 1 with 100-pixel rows from
        // top 0: the start is y 50 and row 1's centre is 150. The sign of 150 - 50 is 1, so the
        // target is y 175; x is unchanged since the sign of 0 is 0.
        val path = (if (to > from) (from + 1)..to else (from - 1) downTo to).map { i ->
            val p = at(i)
            floatArrayOf(p[0] + Math.signum(p[0] - prev[0]) * p[2], p[1] + Math.signum(p[1] - prev[1]) * p[3]).also { prev = p }
        }
        fun send(action: Int, p: FloatArray) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, p[0], p[1], 0))
            // Each event is followed by 50 ms of looper time, so the callbacks it scheduled run
            // before the next event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        send(MotionEvent.ACTION_DOWN, start)
        // Holding past the long-press timeout starts the drag; the first MOVE then comes from the
        // start point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        send(MotionEvent.ACTION_MOVE, start)
        // Each target is sent twice, 50 ms apart, so the list has handled the first move before
        // the same position is reported again.
        for (p in path) { send(MotionEvent.ACTION_MOVE, p); send(MotionEvent.ACTION_MOVE, p) }
        send(MotionEvent.ACTION_UP, path.last())
        // Two seconds of looper time let the drop finish before results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Opens the menu (nav button 4) and taps its item [name]. */
    fun menu(aty: BrowserActivity, name: Int) {
        // Unlike SetUi.openMenu, this opens function 4 through NavUtils and finds the menu as the
        // fragment tagged menu, holding an IListView.
        NavUtils.open(4)
        var menu: IListView? = null
        Host.waitFor { menu = aty.supportFragmentManager.findFragmentByTag("menu")?.view?.let { find(it, IListView::class.java) }; (menu?.adapter?.itemCount ?: 0) > 0 }
        // The row is found by its label; an absent label gives index -1, and row() fails.
        tap(row(menu!!, menu!!.list.indexOfFirst { it.name == aty.getString(name) }))
    }

    fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)
}

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * Lets the tests call RecUi's Dialog.v extension as a member.
     */
    private fun <T : View> Dialog.v(id: Int): T = with(RecUi) { v(id) }

    /** The newest BookmarkDialog and its list, once the list has loaded. */
    private fun bookmarks(aty: BrowserActivity, rows: Int): IListView {
        var list: IListView? = null
        Host.waitFor {
            // The newest BookmarkDialog that is added and showing, since opening a folder puts a
            // second one over the first.
            val d = aty.supportFragmentManager.fragments.lastOrNull { it is BookmarkDialog && it.isAdded && it.dialog?.isShowing == true }
            list = d?.view?.let { find(it, IListView::class.java) }
            // The wait ends only when the row count is exactly rows, so the list has reloaded to
            // the expected size.
            list?.adapter?.itemCount == rows
        }
        return list!!
    }

    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        (RecUi.row(list, it).findViewById<TextView>(R.id.name)).text.toString()
    }

    /**
     * Saves a row straight to the table, at catalog 0 and type 2 unless told otherwise; the tests
     * pass type 15 for the rows others are filed into through catalog.
     */
    private fun mark(name: String, url: String, catalog: Int = 0, type: Int = 2) =
        BookmarkSql().apply { this.name = name; this.url = url; this.type = type; this.catalog = catalog; save() }

    @Test
    fun bookmarksAreAddedIntoFoldersAndOpenTheirPage() {
        // A VIEW intent makes a.html the current page, which the add-bookmark dialog then fills
        // in.
        val aty = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/a.html")))
        // The menu's "add bookmark" fills in the current page.
        RecUi.menu(aty, R.string.addbookmark)
        var d = RecUi.dialog()
        assertEquals("http://localhost/a.html", d.v<EditText>(R.id.td1).text.toString())
        RecUi.type(d, R.id.td0, "Page A")
        RecUi.tap(d.v(R.id.enter))
        // Add a folder from the bookmark dialog (nav button 11), then a bookmark filed into it.
        NavUtils.open(11)
        RecUi.tap(bookmarks(aty, 1).rootView.findViewById(R.id.buttonAdd))
        // In the add popup, entry 0 adds a folder, 1 a bookmark, 2 imports and 3 exports, as the
        // other tests use it.
        RecUi.pick(0)
        d = RecUi.dialog(); RecUi.type(d, R.id.td0, "Folder"); RecUi.tap(d.v(R.id.enter))
        RecUi.tap(bookmarks(aty, 2).rootView.findViewById(R.id.buttonAdd))
        RecUi.pick(1)
        d = RecUi.dialog()
        RecUi.type(d, R.id.td0, "Page B"); RecUi.type(d, R.id.td1, "http://localhost/b.html")
        RecUi.tap(d.v(R.id.buttonCatalog))
        // Entry 1 of the catalog popup is the new folder, as the label check below confirms.
        RecUi.pick(1)
        assertEquals("Folder", d.v<TextView>(R.id.textCatalog).text.toString())
        RecUi.tap(d.v(R.id.enter))
        // Still two rows at the top, because Page B went into the folder.
        val top = bookmarks(aty, 2)
        assertEquals(listOf("Page A", "Folder"), names(top))
        // The folder opens as a nested list; its bookmark opens the page and closes both lists.
        RecUi.tap(RecUi.row(top, 1))
        val inner = bookmarks(aty, 1)
        assertEquals(listOf("Page B"), names(inner))
        RecUi.tap(RecUi.row(inner, 0))
        assertEquals("http://localhost/b.html", (aty.cur() as WebPage).getUrl())
        // Opening the bookmark closed both the folder's list and the top list.
        assertTrue(aty.supportFragmentManager.fragments.none { it is BookmarkDialog })
    }

    @Test
    fun bookmarkEditDeleteAndSortSaved() {
        val aty = Host.start()
        mark("One", "http://localhost/1"); mark("Two", "http://localhost/2"); mark("Three", "http://localhost/3")
        // A dia: address opens the bookmark dialog through the normal load path.
        load("dia:bookmark")
        var list = bookmarks(aty, 3)
        // Edit through the long-press menu.
        RecUi.longPress(RecUi.row(list, 0)); RecUi.pick(1)
        var d = RecUi.dialog()
        assertEquals("http://localhost/1", d.v<EditText>(R.id.td1).text.toString())
        RecUi.type(d, R.id.td0, "First"); RecUi.tap(d.v(R.id.enter))
        assertEquals("First", LitePal.where("url=?", "http://localhost/1").findFirst(BookmarkSql::class.java).name)
        // Delete after confirming.
        RecUi.longPress(RecUi.row(list, 1)); RecUi.pick(3); RecUi.yes()
        // Deleting Two leaves the others in their position order.
        assertEquals(listOf("First", "Three"), LitePal.order("position asc").find(BookmarkSql::class.java).map { it.name })
        // Sort: the list is handed to SortActivity, and a drag there saves the new order.
        RecUi.longPress(RecUi.row(list, 0)); RecUi.pick(2)
        val sort = Robolectric.buildActivity(SortActivity::class.java, shadowOf(aty).nextStartedActivity).setup().get()
        // Dragging row 0 onto row 1 turns First, Three into Three, First, and the drop writes the
        // new positions.
        RecUi.drag(sort.mList, 0, 1)
        assertEquals(listOf("Three", "First"), LitePal.order("position asc").find(BookmarkSql::class.java).map { it.name })
        load("dia:bookmark")
        // Reopening shows that the order comes from storage, not only from the sort screen.
        list = bookmarks(aty, 2)
        assertEquals(listOf("Three", "First"), names(list))
        // None of the long presses opened a bookmark.
        assertEquals("m:home", aty.cur()?.PAGE_URL)
    }

    @Test
    fun bookmarkExportThenImportIntoOpenFolder() {
        val aty = Host.start()
        RecUi.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        mark("Top", "http://localhost/top")
        val sub = mark("Sub", "", type = 15)
        // The name and address carry & and quotes, so the test checks that they come back
        // unchanged after export and import.
        mark("Deep & \"quoted\"", "http://localhost/deep?a=1&b=2", sub.id)
        val dest = mark("Dest", "", type = 15)
        load("dia:bookmark")
        RecUi.tap(bookmarks(aty, 3).rootView.findViewById(R.id.buttonAdd))
        RecUi.pick(3)
        // Export has written exactly one .html file by the time the popup entry is picked;
        // single() fails on none or several.
        val file = File(AppInfo.outPath).listFiles()!!.single { it.name.endsWith(".html") }
        // Answers the dialog that follows the export.
        RecUi.yes()
        // Import it into "Dest": the file picker opens in the export folder.
        Configs.set("fileSelector", AppInfo.outPath)
        // dia:bookmark/<id> opens folder Dest directly; it is empty, hence 0 rows.
        load("dia:bookmark/${dest.id}")
        RecUi.tap(bookmarks(aty, 0).rootView.findViewById(R.id.buttonAdd))
        RecUi.pick(2)
        val picker = find(RecUi.dialog().window!!.decorView, IListView::class.java)!!
        RecUi.tap(RecUi.row(picker, picker.list.indexOfFirst { it.url == file.path }))
        RecUi.yes()
        val inDest = LitePal.where("catalog=?", dest.id.toString()).order("position asc").find(BookmarkSql::class.java)
        // The whole exported top level lands in Dest, including an entry for Dest itself, in the
        // old order.
        assertEquals(listOf("Top", "Sub", "Dest"), inDest.map { it.name })
        val sub2 = inDest[1]
        assertEquals(15, sub2.type)
        // The nested bookmark is filed under the imported copy of Sub, not under the old one.
        val deep = LitePal.where("catalog=?", sub2.id.toString()).find(BookmarkSql::class.java).single()
        assertEquals("Deep & \"quoted\"" to "http://localhost/deep?a=1&b=2", deep.name to deep.url)
        // Importing the same file again adds nothing.
        val n = LitePal.count(BookmarkSql::class.java)
        // Importing again, straight through RecordUtils into Dest, must add no rows, so entries
        // already there are skipped.
        cn.wellalix.utils.RecordUtils.putBookmarkHtml(file.readText(), dest.id)
        assertEquals(n, LitePal.count(BookmarkSql::class.java))
    }

    @Test
    fun historyIsListedByDayFilteredDeletedClearedAndOpened() {
        val aty = Host.start()
        // One day in milliseconds: 86,400,000.
        val day = 24 * 3600 * 1000L
        val now = System.currentTimeMillis()
        fun visit(name: String, url: String, time: Long) = HistorySql().apply { this.name = name; this.url = url; type = 2; this.time = time; save() }
        // Records are inserted out of time order, so the list's newest-first order comes from
        // sorting.
        visit("Old", "http://localhost/old", now - 3 * day)
        visit("Today 1", "http://localhost/t1", now - 1000)
        visit("Yesterday", "http://localhost/y", now - day)
        visit("Today 2", "http://localhost/t2", now)
        NavUtils.open(12)
        var list: RecyclerView? = null
        Host.waitFor {
            list = (aty.supportFragmentManager.findFragmentByTag("history") as? HistoryDialog)?.view?.let { find(it, RecyclerView::class.java) }
            // Six rows: the four visits plus a date row for each earlier day; today's visits get
            // no date row.
            list?.adapter?.itemCount == 6
        }
        val rv = list!!
        fun texts() = (0 until rv.adapter!!.itemCount).map { (RecUi.row(rv, it).findViewById<TextView>(R.id.name)).text.toString() }
        // Date rows show month and day with the 月 and 日 characters, as MM月dd日 formats them.
        val date = { t: Long -> java.text.SimpleDateFormat("MM月dd日").format(java.util.Date(t)) }
        assertEquals(listOf("Today 2", "Today 1", date(now - day), "Yesterday", date(now - 3 * day), "Old"), texts())
        // Search filter on: a long press shows the menu and does not open the item; "delete" removes that one
        // record, which stays gone when the filter is cleared.
        val d = RecUi.dialog()
        d.v<EditText>(R.id.editRetrieval).setText("Today"); Host.idle()
        assertEquals(listOf("Today 2", "Today 1"), texts())
        // Row 1 is Today 1; the long press opens its menu without loading the page, and entry 1
        // deletes it.
        RecUi.longPress(RecUi.row(rv, 1))
        assertEquals("m:home", aty.cur()?.PAGE_URL)
        RecUi.pick(1)
        assertEquals(listOf("Today 2"), texts())
        d.v<EditText>(R.id.editRetrieval).setText(""); Host.idle()
        assertEquals(listOf("Today 2", date(now - day), "Yesterday", date(now - 3 * day), "Old"), texts())
        // Of the four records, Today 1 was deleted while the filter was on, leaving three.
        assertEquals(3, LitePal.count(HistorySql::class.java))
        // and with no filter on, a deleted record goes from the list too
        RecUi.longPress(RecUi.row(rv, 2))
        RecUi.pick(1)
        // Yesterday's date row stays although its only record is gone; two records remain.
        assertEquals(listOf("Today 2", date(now - day), date(now - 3 * day), "Old"), texts())
        assertEquals(2, LitePal.count(HistorySql::class.java))
        // Clear all after confirming, with a filter on: nothing comes back when the filter is cleared.
        d.v<EditText>(R.id.editRetrieval).setText("Old"); Host.idle()
        // Clear all with a filter on removes every record, not only the matching ones.
        RecUi.tap(d.v(R.id.buttonClear)); RecUi.yes()
        d.v<EditText>(R.id.editRetrieval).setText(""); Host.idle()
        assertEquals(0, LitePal.count(HistorySql::class.java))
        assertEquals(0, rv.adapter!!.itemCount)
        // Opening an item loads its page and closes the list.
        visit("Again", "http://localhost/again", now)
        // The history list is opened again so it reloads with the new record.
        NavUtils.open(12)
        Host.waitFor { (aty.supportFragmentManager.findFragmentByTag("history") as? HistoryDialog)?.view?.let { find(it, RecyclerView::class.java) }?.adapter?.itemCount == 1 }
        val rv2 = find((aty.supportFragmentManager.findFragmentByTag("history") as HistoryDialog).requireView(), RecyclerView::class.java)!!
        RecUi.tap(RecUi.row(rv2, 0))
        // Tapping the record loads its address in a web page.
        assertEquals("http://localhost/again", (aty.cur() as WebPage).getUrl())
    }

    @Test
    fun emptyNameOrUrlIsRefused() {
        val aty = Host.start()
        load("dia:bookmark")
        RecUi.tap(bookmarks(aty, 0).rootView.findViewById(R.id.buttonAdd))
        RecUi.pick(1)
        var d = RecUi.dialog()
        // A bookmark with a name and no address is refused.
        RecUi.type(d, R.id.td0, "No url"); RecUi.type(d, R.id.td1, "")
        RecUi.tap(d.v(R.id.enter))
        RecUi.tap(bookmarks(aty, 0).rootView.findViewById(R.id.buttonAdd))
        RecUi.pick(0)
        // A folder whose name is a single space is refused too, so the table stays empty.
        d = RecUi.dialog(); RecUi.type(d, R.id.td0, " "); RecUi.tap(d.v(R.id.enter))
        assertEquals(0, LitePal.count(BookmarkSql::class.java))
    }

    /**
     * Loads an address through Manager and drains the looper, which the dia: addresses here rely
     * on.
     */
    private fun load(url: String) { cn.wellalix.utils.Manager.load(url); Host.idle() }
}
