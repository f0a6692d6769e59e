/*
 * Exercises the home page: tiles stored as HomeItemSql rows and shown with a trailing add tile.
 * The tests cover the add and edit dialogs, edit mode with delete and drag, refusals for a sponsor
 * tile and empty fields, swipes, the scan button, and the logo and background image settings.
 * home() finds the HomeLpage and waits for its background reload, so that nList and the adapter
 * both hold the database count plus one. Each step that changes tiles is followed by reloaded with
 * the new expected count. saved() reads the stored names by position, which is the order the page
 * is expected to show.
 */
package cn.wellalix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cn.nr19.u.view.list.i.IListView
import cn.nr19.u.view.list.list_ed.EdListView
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.activity.ScanActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.dialog.AddHomeItemDialog
import cn.wellalix.dialog.BookmarkDialog
import cn.wellalix.dialog.UiSetupDialog
import cn.wellalix.page.local.HomeLpage
import cn.wellalix.utils.NavUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun home(aty: BrowserActivity): HomeLpage {
        var h: HomeLpage? = null
        // The page is searched for in the whole window, and the lookup is polled until the page
        // has been attached.
        Host.waitFor { h = UiSteps.find(aty.window.decorView, HomeLpage::class.java); h != null }
        // The +1 is the add tile, which has no row in the database.
        reloaded(h!!, LitePal.count(HomeItemSql::class.java) + 1)
        return h!!
    }

    private fun tiles(h: HomeLpage) = h.findViewById<RecyclerView>(R.id.listView)

    private fun tile(h: HomeLpage, name: String): View = RecUi.row(tiles(h), h.nList.indexOfFirst { it.name == name })

    /**
     * Names come in ascending position, which is the tile order the drag check compares against.
     */
    private fun saved() = LitePal.order("position asc").find(HomeItemSql::class.java).map { it.name }

    /** Lets the page's reload (a background thread) finish with [n] tiles, the add tile included. */
    private fun reloaded(h: HomeLpage, n: Int) {
        // The condition is never true, so this call only lets a fixed wait pass. Without it the
        // count could be checked before the reload has replaced nList.
        Host.waitFor(300) { false }
        assertTrue(Host.waitFor { h.nList.size == n && h.nAdapter.itemCount == n })
    }

    private fun addDialog(aty: BrowserActivity, h: HomeLpage): View {
        // The add tile is always the last entry of nList. Its dialog is then found under the tag
        // addhomeitem.
        RecUi.tap(RecUi.row(tiles(h), h.nList.size - 1))
        return (aty.supportFragmentManager.findFragmentByTag("addhomeitem") as AddHomeItemDialog).requireView()
    }

    @Test
    fun homeTilesAreAddedEditedDeletedAndReordered() {
        val aty = Host.start()
        val h = home(aty)
        val first = saved()
        assertEquals(first.size + 1, h.nList.size)
        // Add a custom tile: a URL without a scheme gets http://.
        var add = addDialog(aty, h)
        add.findViewById<EditText>(R.id.tdName).setText("Mine")
        add.findViewById<EditText>(R.id.tdUrl).setText("localhost/mine")
        RecUi.tap(add.findViewById(R.id.btnAdd))
        // The one new tile gives first.size + 2 entries, counting the add tile.
        reloaded(h, first.size + 2)
        assertEquals("http://localhost/mine", LitePal.where("name=?", "Mine").findFirst(HomeItemSql::class.java).url)
        // A built-in tile is switched on in the same dialog; tapping it on the home page opens the bookmarks.
        add = addDialog(aty, h)
        val local = add.findViewById<IListView>(R.id.listLocal)
        // Switching on row 1 of the built-in list is saved by itself. Cancel only closes the
        // dialog, yet the count still grows by one.
        RecUi.tap(RecUi.row(local, 1).findViewById(R.id.switch1))
        RecUi.tap(add.findViewById(R.id.btnCancel))
        reloaded(h, first.size + 3)
        RecUi.tap(tile(h, "书签"))
        assertTrue(Host.waitFor { aty.supportFragmentManager.findFragmentByTag("bookmark") is BookmarkDialog })
        (aty.supportFragmentManager.findFragmentByTag("bookmark") as BookmarkDialog).dismiss(); Host.idle()
        // Long press: edit mode. A tap there edits the tile, the cross deletes it.
        tile(h, "Mine").performLongClick(); Host.idle()
        // btnComplete becomes visible only in edit mode, so it shows that the long press switched
        // modes.
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.btnComplete).visibility)
        RecUi.tap(tile(h, "Mine"))
        val edit = RecUi.dialog()
        edit.window!!.decorView.findViewById<EditText>(R.id.tdName).setText("Mine 2")
        RecUi.tap(edit.window!!.decorView.findViewById(R.id.btnComplete))
        reloaded(h, first.size + 3)
        // Changing only the name keeps the URL.
        assertEquals("http://localhost/mine", LitePal.where("name=?", "Mine 2").findFirst(HomeItemSql::class.java).url)
        // In edit mode each tile shows btnDelete. saved() reads the database directly, so no
        // reload wait is needed.
        RecUi.tap(tile(h, first[0]).findViewById(R.id.btnDelete))
        assertFalse(saved().contains(first[0]))
        // Drag the first tile two places on: the saved order follows.
        val before = saved()
        // Dragging 0 to 2 with saved order a, b, c, d gives b, c, a, d.
        RecUi.drag(tiles(h), 0, 2)
        assertEquals(listOf(before[1], before[2], before[0]) + before.drop(3), saved())
        RecUi.tap(h.findViewById(R.id.btnComplete))
        // Mode 0 means edit mode was left after btnComplete.
        assertEquals(0, h.nAdapter.mode)
    }

    @Test
    fun sponsorTileAndEmptyFieldsAreRefused() {
        val aty = Host.start()
        val h = home(aty)
        // The sponsor row is written straight to the database, and onReload makes the page show
        // it.
        HomeItemSql("Sponsor", "http://a.sponsor.example/home.html", "").save()
        h.onReload()
        // n already counts the sponsor tile.
        val n = saved().size
        reloaded(h, n + 1)
        val add = addDialog(aty, h)
        add.findViewById<EditText>(R.id.tdName).setText("No url")
        RecUi.tap(add.findViewById(R.id.btnAdd))
        // A name without a URL is refused: the row count is unchanged.
        assertEquals(n, LitePal.count(HomeItemSql::class.java))
        RecUi.tap(add.findViewById(R.id.btnCancel))
        reloaded(h, n + 1)
        tile(h, "Sponsor").performLongClick(); Host.idle()
        RecUi.tap(tile(h, "Sponsor"))
        // In edit mode a tap on the sponsor tile shows a dialog with a refusal message instead of
        // the editor.
        assertTrue(Host.texts(RecUi.dialog().window!!.decorView).any { it.contains("不支持编辑") })
        RecUi.tap(tile(h, "Sponsor").findViewById(R.id.btnDelete))
        assertTrue(Host.texts(RecUi.dialog().window!!.decorView).any { it.contains("暂不支持删除") })
        // After the refused delete exactly one sponsor row remains.
        assertEquals(1, LitePal.where("url=?", "http://a.sponsor.example/home.html").count(HomeItemSql::class.java))
    }

    @Test
    fun swipesAndScanButton() {
        val aty = Host.start()
        val h = home(aty)
        fun swipe(dy: Float) {
            val t = SystemClock.uptimeMillis()
            val y = 1000f
            // far moves by dy * 20 * (AppInfo.height / 30 + 1) pixels. With a height of 600 that
            // is 420 pixels, so an upward swipe goes from y 1000 to 580.
            val far = y + dy * 20 * (AppInfo.height / 30 + 1)
            for ((action, at) in listOf(MotionEvent.ACTION_DOWN to y, MotionEvent.ACTION_MOVE to y + dy * 20,
                    MotionEvent.ACTION_MOVE to far, MotionEvent.ACTION_UP to far))
                // All four events share one down time and one event time, at x 300.
                h.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 300f, at, 0))
            Host.idle()
        }
        // A swipe up opens the bookmark dialog, and a swipe down shows the search view.
        swipe(-1f)
        assertTrue(Host.waitFor { aty.supportFragmentManager.findFragmentByTag("bookmark") is BookmarkDialog })
        (aty.supportFragmentManager.findFragmentByTag("bookmark") as BookmarkDialog).dismiss(); Host.idle()
        swipe(1f)
        assertTrue(aty.mSearch!!.isVisible)
        aty.hideSearch(); Host.idle()
        // The camera permission is granted first. The scan button then starts ScanActivity for a
        // result with request code 11.
        RecUi.grant(Manifest.permission.CAMERA)
        RecUi.tap(h.findViewById(R.id.btnScan))
        val scan = shadowOf(aty).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name to 11, scan.intent.component!!.className to scan.requestCode)
    }

    @Test
    fun logoAndBackgroundImageSettings() {
        val aty = Host.start()
        val h = home(aty)
        RecUi.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A PNG asset copied to the cache serves as the picked image.
        val png = File(aty.cacheDir, "pic.png").apply { writeBytes(aty.assets.open("png/logo.png").readBytes()) }
        // Settings: menu → setup → UI setup.
        RecUi.menu(aty, R.string.setup)
        var setup: EdListView? = null
        // The setup list is taken from the last fragment and polled until it has rows.
        Host.waitFor { setup = aty.supportFragmentManager.fragments.lastOrNull()?.view?.let { UiSteps.find(it, EdListView::class.java) }; (setup?.adapter?.itemCount ?: 0) > 0 }
        RecUi.tap(RecUi.row(setup!!, 0))
        var ui: EdListView? = null
        // The wait for more than 16 rows makes sure the logo and background rows exist before they
        // are looked up by label.
        Host.waitFor { ui = aty.supportFragmentManager.fragments.lastOrNull { it is UiSetupDialog }?.view?.let { UiSteps.find(it, EdListView::class.java) }; (ui?.adapter?.itemCount ?: 0) > 16 }
        fun choose(row: Int, option: Int?) {
            // Rows are found by their label string, so a change in row order does not break the
            // test.
            RecUi.tap(RecUi.row(ui!!, (0 until ui!!.adapter!!.itemCount).first { ui!!.getName(it) == aty.getString(row) }))
            if (option != null) RecUi.pick(option)
            // With a null option the row starts the picker itself, while option 0 of a chooser
            // also leads to it. In both cases an ACTION_PICK request is answered with the file
            // URI.
            if (option == null || option == 0) {
                val pick = shadowOf(aty).nextStartedActivityForResult
                assertEquals(Intent.ACTION_PICK, pick.intent.action)
                shadowOf(aty).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
                Host.idle()
            }
        }
        choose(R.string.homeLogo, 0)
        choose(R.string.homeBackImage, null)
        assertEquals("file://" + png.path to "file://" + png.path, AppInfo.homeLogo to AppInfo.homeBackImage)
        NavUtils.open(7); Host.idle()
        assertEquals(View.VISIBLE to View.VISIBLE, h.findViewById<ImageView>(R.id.imgLogo).visibility to h.findViewById<ImageView>(R.id.imageBack).visibility)
        // Both cleared again ("empty" entries).
        choose(R.string.homeLogo, 2)
        choose(R.string.homeBackImage, 1)
        NavUtils.open(7); Host.idle()
        assertEquals(View.GONE to View.GONE, h.findViewById<ImageView>(R.id.imgLogo).visibility to h.findViewById<ImageView>(R.id.imageBack).visibility)
    }
}
