/*
 * SetUi finds, lays out and taps views the way a user would, draining the main looper between
 * steps. MenuTest uses it to open the nav bar's menu sheet and check that every configured item
 * shows. It then runs a dialog item, a switch item and the element-debug item, reorders the menu
 * in SortActivity, and removes a page from a UViewPagerAdapter. Each helper ends by idling, so the
 * next step sees the result of the last. openMenu() waits for the menu button's function and for
 * the sheet's pages, so callers can tap items right after it.
 */
package cn.wellalix

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.viewpage.UViewPagerAdapter
import cn.nr19.u.viewpage.UViewPagerItem
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.dialog.HistoryDialog
import cn.wellalix.dialog.MenuDia
import cn.wellalix.utils.Configs
import cn.wellalix.utils.Manager
import cn.wellalix.utils.MenuUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Steps a user takes on this app's lists and dialogs, shared by MenuTest, SettingsTest and ToolsTest. */
internal object SetUi {

    fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

    /** Lays the window holding [v] out at phone size, so its lists make their rows. */
    fun lay(v: View) {
        // Measuring the root rather than v lays out the whole window at 1080 by 2200 pixels, so
        // lists inside dialogs get a size and bind their rows.
        val root = v.rootView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2200)
    }

    fun <T : View> find(v: View, cls: Class<T>, ok: (T) -> Boolean = { true }): T? {
        if (v.visibility != View.VISIBLE) return null
        // Depth-first, the first visible match wins; a hidden view's children are not searched.
        if (cls.isInstance(v) && ok(cls.cast(v)!!)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cls, ok)?.let { return it }
        return null
    }

    private fun text(root: View, t: String): TextView {
        var tv: TextView? = null
        // The window is laid out again on each poll because rows can arrive after their data loads
        // in the background.
        Host.waitFor { lay(root); tv = find(root, TextView::class.java) { it.text.toString() == t }; tv != null }
        // On timeout the error lists the texts that were visible, to show what was there instead.
        return tv ?: throw AssertionError("no '$t' in " + Host.texts(root))
    }

    /** Taps the list row (or button) that shows [t]. */
    fun tap(root: View, t: String) {
        var v: View = text(root, t)
        // Climbs from the label to the first ancestor with a click listener, but stops at a direct
        // child of a RecyclerView, the row itself, whether or not it has a listener.
        while (v.parent is View && v.parent !is RecyclerView && !v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
        Host.idle()
    }

    /** Flips the switch labelled [t]. */
    fun flip(root: View, t: String) {
        (text(root, t) as CompoundButton).performClick()
        Host.idle()
    }

    fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { Host.idle() }

    /** Types into the latest input dialog (td0, td1) and presses its enter button. */
    fun input(vararg texts: String) {
        val root = dialog().window!!.decorView
        // The first text goes to td0 and every later one to td1, so a third text would overwrite
        // the second.
        texts.forEachIndexed { i, t -> root.findViewById<EditText>(if (i == 0) R.id.td0 else R.id.td1).setText(t) }
        root.findViewById<View>(R.id.enter).performClick()
        Host.idle()
    }

    inline fun <reified T : DialogFragment> shown(aty: BrowserActivity): T {
        var f: T? = null
        // The newest showing fragment of type T wins, so a dialog opened over another of the same
        // type is the one returned.
        Host.waitFor { f = aty.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.dialog?.isShowing == true }; f != null }
        return f ?: throw AssertionError("${T::class.java.simpleName} not shown")
    }

    fun view(f: DialogFragment): View = f.dialog!!.window!!.decorView

    /** The nav bar's menu button (function 4) opens the menu; returns the sheet once its pages are built. */
    fun openMenu(aty: BrowserActivity): MenuDia {
        val bt = aty.findViewById<cn.wellalix.frame.nav.NavButton>(R.id.bt4)
        // The button gets its function only after start, so it is polled until its type is 4
        // before being clicked.
        Host.waitFor { bt.type == 4 }
        bt.performClick()
        Host.idle()
        val menu = shown<MenuDia>(aty)
        // Each indicator stands for a page of up to 15 items: with 20 configured items the wait
        // ends at 2 indicators.
        Host.waitFor { menu.mIndicatorList.size * 15 >= MenuUtils.getConfig().size }
        return menu
    }

    fun menu(aty: BrowserActivity, item: Int) {
        tap(view(openMenu(aty)), str(item))
        Host.idle()
    }

    /** Opens a web page at [url] and waits for its web view. */
    fun web(aty: BrowserActivity, url: String): WebPage {
        Manager.load(url)
        var page: WebPage? = null
        // Both the web view and the address are required, since the page shown before load() may
        // still be current.
        Host.waitFor { page = aty.cur() as? WebPage; page?.mWeb != null && page?.PAGE_URL == url }
        return page ?: throw AssertionError("no web page for $url")
    }
}

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * AppInfo.noPic is a shared field that the no-picture switch flips, so it is reset after each
     * test.
     */
    @After
    fun restore() { AppInfo.noPic = false }

    @Test
    fun navButtonOpensMenuWhoseItemsRunTheirBranches() {
        val aty = Host.start()
        SetUi.web(aty, "http://menu.test/a")

        val menu = SetUi.openMenu(aty)
        SetUi.lay(SetUi.view(menu))
        val shown = Host.texts(menu.mViewPager)
        assertTrue(shown.toString(), MenuUtils.getConfig().all { it in shown })
        // back from the background, the open sheet keeps its one set of pages
        val pages = menu.mIndicatorList.size
        // A full pause, stop, restart, start and resume, as when the app comes back from the
        // background.
        InstrumentationRegistry.getInstrumentation().run {
            callActivityOnPause(aty); callActivityOnStop(aty); callActivityOnRestart(aty); callActivityOnStart(aty); callActivityOnResume(aty)
        }
        // The wait ends early only if pages were added; otherwise it runs its full second and the
        // count must be unchanged.
        Host.waitFor(1000) { menu.mIndicatorList.size > pages }
        assertEquals(pages, menu.mIndicatorList.size)

        // a dialog item, a switch item and the element-debug item
        SetUi.tap(SetUi.view(menu), SetUi.str(R.string.history))
        SetUi.shown<HistoryDialog>(aty)
        val noPic = AppInfo.noPic
        SetUi.menu(aty, R.string.noPicMode)
        // The switch item stores the toggled value under noPicMode, so reading it with the old
        // value as the default shows the flip.
        assertEquals(!noPic, Configs.get("noPicMode", noPic))
        SetUi.menu(aty, R.string.csselementdebug)
        Host.waitFor { (aty.cur() as WebPage).mElementDebugCodeView != null }
        assertNotNull((aty.cur() as WebPage).mElementDebugCodeView)
    }

    @Test
    fun menuOrderSortedInSortActivityIsSavedAndShown() {
        val aty = Host.start()
        SetUi.menu(aty, R.string.setup)
        SetUi.tap(SetUi.view(SetUi.shown<cn.wellalix.dialog.SetupDialog>(aty)), SetUi.str(R.string.setup_ui))
        SetUi.tap(SetUi.view(SetUi.shown<cn.wellalix.dialog.UiSetupDialog>(aty)), SetUi.str(R.string.setup_ui_menuSort))

        // The sort item starts SortActivity through an intent that Robolectric only records, so
        // the test builds the activity from that intent.
        val sort = Robolectric.buildActivity(SortActivity::class.java, shadowOf(aty).nextStartedActivity).setup().get()
        val list = sort.mList
        SetUi.lay(list)
        val before = MenuUtils.getConfig().toList()
        // a long-press drag of the 4th item to the top, as ItemTouchHelper reports it
        val helper = SortActivity::class.java.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(sort)
        val cb = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val from = list.findViewHolderForAdapterPosition(3)!!
        cb.onMove(list, from, list.findViewHolderForAdapterPosition(0)!!)
        // clearView() is the drop; the saved order is checked after it.
        cb.clearView(list, from)

        // With items a, b, c, d, e, moving index 3 to the top gives d, a, b, c, e.
        val after = listOf(before[3]) + before.take(3) + before.drop(4)
        assertEquals(after, MenuUtils.getConfig().toList())
        assertTrue(Configs.get("menuList", "").contains(before[3]))
        val menu = SetUi.openMenu(aty)
        SetUi.lay(SetUi.view(menu))
        // Only the first five texts are compared, all of which fit on the sheet's first page of up
        // to 15.
        assertEquals(after.take(5), Host.texts(menu.mViewPager).take(5))
    }

    @Test
    fun aRemovedPageLeavesThePagerWithTheOthers() {
        val aty = Host.start()
        val pager = ViewPager(aty)
        val pages = UViewPagerAdapter()
        pager.adapter = pages
        aty.addContentView(pager, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        for (t in listOf("one", "two")) pages.add(UViewPagerItem(TextView(aty).apply { text = t }, t))
        SetUi.lay(pager)
        // Removing page 0 of two must leave the pager showing only the second page's view.
        pages.removeTabPage(0)
        SetUi.lay(pager)
        assertEquals(listOf("two"), Host.texts(pager))
    }
}
