/*
 * Robolectric tests of everyday browsing: the search box telling addresses from keywords, page
 * loads, windows, the back key's order of closing, view intents, find in page, share, the
 * selection menu and nav gestures. Each test gets a fresh MockWebServer that answers suggestion
 * requests and records every request line. Robolectric's WebView runs no pages, so the tests play
 * the engine themselves, calling the chrome client, the view client and the app's JavaScript
 * bridge the way a loading page would. EngineTouchWebView adds the sizing and touch handling that
 * edge swipes need.
 */
package cn.wellalix

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.mbrowser.view.main.pageview.web.mvue.XWebKt
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.NavConfigItem
import cn.wellalix.config.sql.HistorySql
import cn.wellalix.config.sql.SearchHistorySql
import cn.wellalix.config.type.PageType
import cn.wellalix.config.type.State
import cn.wellalix.page.local.LocalPage
import cn.wellalix.page.local.ScripterLpage
import cn.wellalix.page.mso.MsoPage
import cn.wellalix.utils.Manager
import cn.wellalix.utils.NavUtils
import cn.wellalix.utils.PageUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Open an address or search, browse, windows, links from other apps, find in page, nav gestures. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    private lateinit var server: MockWebServer
    /**
     * The server adds to this list on its own threads, so each add is made under its lock.
     */
    private val asked = ArrayList<String>()

    @Before
    fun serve() {
        server = Host.server()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                synchronized(asked) { asked.add(r.requestLine) }
                // Only the suggestion path gets an answer: a script-style callback with two
                // suggestions. Everything else is a 404, so no page content is ever served.
                return if (r.requestLine.contains("/su?wd=")) MockResponse().setBody("({q:\"kot\",p:false,s:[\"kotlin flow\",\"kotlin jvm\"]});")
                else MockResponse().setResponseCode(404)
            }
        }
    }

    @After
    fun stop() = server.shutdown()

    private fun nav(aty: BrowserActivity) = aty.mFrame!!.mNav

    /** Taps the nav bar title, types [text] into the search box and presses its button. */
    private fun type(aty: BrowserActivity, text: String) {
        nav(aty).mName.performClick(); Host.idle()
        aty.mSearch!!.mInputEdit.setText(text)
        aty.mSearch!!.mSend.performClick(); Host.idle()
    }

    private fun web(aty: BrowserActivity) = (aty.cur() as WebPage).mWeb as MWebKt

    /** The page's answer to the app's scripts, through the JavaScript bridge the app registered. */
    private fun js(web: WebView, method: String, vararg args: Any?) {
        val mx = shadowOf(web).getJavascriptInterface("mbrowser")
        // Invokes the first method with that name by reflection, so overloads are not told apart
        // and the arguments must fit that method.
        mx.javaClass.methods.first { it.name == method }.invoke(mx, *args)
    }

    /** The engine loading a page: progress, the page's readyState answers, its title. */
    private fun load(web: WebView, title: String) {
        // Mirrors a real load: partway progress, the interactive state, full progress, the
        // complete state, then the title. The final wait's condition never holds, so it only gives
        // the app's posted work up to 300 to run.
        shadowOf(web).webChromeClient.onProgressChanged(web, 30)
        js(web, "loadStateChange", "interactive")
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        js(web, "loadStateChange", "complete")
        shadowOf(web).webChromeClient.onReceivedTitle(web, title)
        Host.waitFor(300) { false }
    }

    /**
     * Unlike UiSteps.req, this is a main-frame request with a user gesture, as a tapped link is.
     */
    private fun link(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = HashMap<String, String>()
    }

    /**
     * Sends a back key-down to the activity and lets the work it posts run.
     */
    private fun back(aty: BrowserActivity) { aty.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); Host.idle() }

    /**
     * Null when the clipboard holds no clip.
     */
    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * True only while a dialog fragment with that tag exists and its dialog is showing.
     */
    private fun shown(aty: BrowserActivity, tag: String) = (aty.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true

    @Test
    fun addressOpensInWindowAndKeywordSearches() {
        val aty = Host.start()
        val s = aty.mSearch!!
        nav(aty).mName.performClick(); Host.idle()
        assertTrue(s.isVisible)
        s.mInputEdit.setText("http://localhost/one.html")
        // An address switches the send button to its label for entering.
        assertEquals("进入", s.mSend.text.toString())
        s.mSend.performClick(); Host.idle()
        assertFalse(s.isVisible)
        // Opening the address leaves exactly one window.
        assertEquals(1, aty.winSize())
        assertEquals("http://localhost/one.html", shadowOf(web(aty)).lastLoadedUrl)

        // the current address is offered for copying
        nav(aty).mName.performClick(); Host.idle()
        // Reopening the box offers the current page's address.
        assertEquals("http://localhost/one.html", s.mInputEdit.text.toString())
        s.mCopyTips.performClick(); Host.idle()
        assertEquals("http://localhost/one.html", clip())

        // a keyword: suggestions from the suggestion URL, then the engines' tabs
        nav(aty).mName.performClick(); Host.idle()
        // The box still holds that offered address, so it is cleared before typing.
        s.mInputClear.performClick()
        s.mInputEdit.setText("kot")
        assertEquals("搜索", s.mSend.text.toString())
        // Suggestions arrive after the typing, so the test waits for one to reach the tips list.
        assertTrue(Host.waitFor { s.mTips.getList().any { it.name == "kotlin flow" } })
        // The recorded request line shows the keyword was sent as the wd query value.
        assertTrue(asked.any { it.contains("suggestion.baidu.com/su?wd=kot") })
        SetUi.tap(s.mRoot, "kotlin flow")
        assertEquals("kotlin flow", s.mInputEdit.text.toString())
        s.mSend.performClick(); Host.idle()
        val mso = aty.cur() as MsoPage
        assertEquals("kotlin flow", mso.PAGE_KEYWORD)
        // Sending a keyword opens a search page that keeps the keyword and shows one tab per
        // engine.
        assertTrue(Host.texts(mso.requireView()).containsAll(listOf("默认", "百度", "夸克", "360", "头条")))
        // the keyword goes into each engine's URL as a query value
        val engine = AppInfo.engineUrl.replace("%s", "kotlin+flow")
        // The default tab's web view loaded AppInfo.engineUrl with %s replaced by the keyword and
        // its space encoded as a plus.
        assertNotNull(SetUi.find(mso.requireView(), MWebKt::class.java) { shadowOf(it).lastLoadedUrl == engine })
        SetUi.tap(mso.requireView(), "夸克")
        // Tapping another engine's tab loads that engine's own URL with the same encoded keyword.
        assertNotNull(SetUi.find(mso.requireView(), MWebKt::class.java) { shadowOf(it).lastLoadedUrl == "https://quark.sm.cn/s?q=kotlin+flow" })
        // The search is stored once in search history.
        assertEquals(1, LitePal.where("value=?", "kotlin flow").count(SearchHistorySql::class.java))
    }

    @Test
    fun searchButtonTellsUrlFromKeywordAndRefusesEmpty() {
        val aty = Host.start()
        val s = aty.mSearch!!
        nav(aty).mName.performClick(); Host.idle()
        // Each pair holds an input and its expected label; the input doubles as the assert
        // message. A dotted name with a path, or a host with a port, counts as an address. A
        // spaced phrase or a bare word without a dot counts as a keyword. Empty text gets its own
        // label.
        for ((text, label) in listOf("example.org/a?b=1" to "进入", "192.168.1.20:8080" to "进入", "two words" to "搜索", "localhost" to "搜索", "" to "取消")) {
            s.mInputEdit.setText(text)
            assertEquals(text, label, s.mSend.text.toString())
        }
        // once the box held an address, a later keyword is not sent for suggestions
        s.mInputEdit.setText("a.cn"); s.mInputEdit.setText("a.cn x")
        assertEquals("搜索", s.mSend.text.toString())
        s.mInputEdit.setText("")
        // Sending with an empty box only closes it: home stays current and nothing is stored.
        s.mSend.performClick(); Host.idle()
        assertFalse(s.isVisible)
        assertEquals("m:home", aty.cur()!!.PAGE_URL)
        assertEquals(0, LitePal.count(SearchHistorySql::class.java))
        // Gives any pending suggestion request time to reach the server before checking that none
        // was sent for the address.
        Host.waitFor(300) { false }
        assertFalse(asked.any { it.contains("wd=a.cn") })
    }

    @Test
    fun searchHistoryTagsListDeleteAndClear() {
        val aty = Host.start()
        // A repeated keyword is stored once, so three searches leave two rows.
        type(aty, "alpha"); type(aty, "beta"); type(aty, "alpha")
        assertEquals(2, LitePal.count(SearchHistorySql::class.java))
        aty.goHome(); Host.idle()
        nav(aty).mName.performClick(); Host.idle()
        val tags = aty.mSearch!!.mHistory.mTabList
        // Other tags may be present too, so only the two keywords are kept, then sorted and
        // compared.
        assertEquals(listOf("alpha", "beta"), tags.getList().map { (it as cn.nr19.u.view.list.i.IListItem).name }.filter { it == "alpha" || it == "beta" }.sorted())
        SetUi.lay(tags)
        var tag: View = SetUi.find(tags, TextView::class.java) { it.text.toString() == "beta" }!!
        // Climbs from the matching text view to the list's direct child, the tag view that takes
        // the long click.
        while (tag.parent !== tags) tag = tag.parent as View
        // A long press asks before deleting; the alert's positive button confirms.
        tag.performLongClick(); Host.idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(0, LitePal.where("value=?", "beta").count(SearchHistorySql::class.java))
        assertFalse(tags.getList().any { (it as cn.nr19.u.view.list.i.IListItem).name == "beta" })
        // the tags laid out keep the bottom padding inside the list
        SetUi.lay(tags)
        assertTrue((0 until tags.childCount).all { tags.getChildAt(it).bottom + tags.paddingBottom <= tags.height })
        // the tag after the deleted one deletes itself too
        tags.getList().map { it as cn.nr19.u.view.list.i.IListItem }.first { it.name == "alpha" }.view.performLongClick(); Host.idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle()
        assertFalse(tags.getList().any { (it as cn.nr19.u.view.list.i.IListItem).name == "alpha" })
        // a tag with an image on a layout that has none
        cn.wellalix.utils.view.TagListView(aty).apply { inin(R.layout.item_tag_card) }.add(cn.nr19.u.view.list.i.IListItem("pic", R.mipmap.ic_page))
        // Clear asks first; confirming empties both the table and the tag list.
        aty.mSearch!!.mHistory.findViewById<View>(R.id.clearButton).performClick(); Host.idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); Host.idle()
        assertEquals(0, LitePal.count(SearchHistorySql::class.java))
        assertTrue(tags.getList().isEmpty())
    }

    @Test
    fun pageLoadsThroughEngineCallbacksAndGoesBackAndForth() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val page1 = aty.cur() as WebPage
        val web1 = web(aty)
        // Progress reaches the page directly and makes the progress bar visible.
        shadowOf(web1).webChromeClient.onProgressChanged(web1, 40); Host.idle()
        assertEquals(40, page1.PAGE_PROGRESS)
        assertEquals(View.VISIBLE, aty.mFrame!!.mProgress.visibility)
        load(web1, "Page One")
        assertEquals(State.complete, web1.nState)
        assertEquals("Page One", nav(aty).mName.text.toString())
        val h = LitePal.where("url=?", "http://localhost/one.html").findFirst(HistorySql::class.java)
        // The address is saved in history, and the stored row has type 2.
        assertEquals(2, h.type)

        // a link the user taps opens the next page in the same window
        assertTrue(shadowOf(web1).webViewClient.shouldOverrideUrlLoading(web1, link("http://localhost/two.html"))); Host.idle()
        val page2 = aty.cur() as WebPage
        assertEquals("http://localhost/two.html", shadowOf(web(aty)).lastLoadedUrl)
        assertEquals(1, aty.winSize())
        back(aty)
        // Back makes the first page object current again rather than loading a new one.
        assertTrue(aty.cur() === page1)
        NavUtils.open(10); Host.idle()
        // open(10) makes the second page current again, as the same object.
        assertTrue(aty.cur() === page2)
        val old = page2.mWeb
        NavUtils.open(7); Host.idle()
        // open(7) gives the page a new web view, which loads the same address again.
        assertTrue(page2.mWeb !== old)
        assertEquals("http://localhost/two.html", shadowOf(page2.mWeb as WebView).lastLoadedUrl)

        // a local file page reads no other local file or site; forms are saved only when the page's config asks
        Manager.load("file://" + File(aty.cacheDir, "saved.html").path); Host.idle()
        val local = web(aty)
        assertFalse(local.settings.allowUniversalAccessFromFileURLs || local.settings.allowFileAccessFromFileURLs)
        assertFalse(local.settings.saveFormData)
        // ininConfig applies the changed config to the live web view settings.
        local.ininConfig(local.config.apply { enableSaveFormData = true })
        assertTrue(local.settings.saveFormData)
    }

    /** With the web core setting on X5 the page runs on XWebKt; without the TBS core the SDK wraps the system WebView. */
    @Test
    fun x5CoreRunsThePageTheSameWay() {
        val aty = Host.start()
        // webviewCore is app-wide, so the finally block sets it back to 0 for the tests that
        // follow.
        AppInfo.webviewCore = 1
        try {
            type(aty, "http://localhost/x5.html")
            val page = aty.cur() as WebPage
            val x5 = page.mWeb as XWebKt
            // XWebKt's view is a plain WebView here, so its shadow records the load.
            val inner = x5.view as WebView
            assertEquals("http://localhost/x5.html", shadowOf(inner).lastLoadedUrl)
            load(inner, "X5 Page")
            assertEquals(State.complete, x5.nState)
            assertEquals("X5 Page", page.PAGE_NAME)
            assertEquals(1, LitePal.where("url=?", "http://localhost/x5.html").count(HistorySql::class.java))
            // scripts are off: the page has the app fetch nothing for it
            assertEquals("404", (shadowOf(inner).getJavascriptInterface("mbrowser") as XWebKt.WebMx).xmlhttprequest(0, "GET", "http://x5-site.test/data", null, null, ""))
            // The server's request log, not just the returned status, shows that nothing was
            // fetched.
            assertFalse(asked.any { it.contains("x5-site.test/data") })
        } finally {
            AppInfo.webviewCore = 0
        }
    }

    @Test
    fun windowListAddsSwitchesAndCloses() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val page1 = aty.cur()
        // Nav button 0 opens the window-list dialog, tagged window.
        nav(aty).mButtonList[0].performClick(); Host.idle()
        assertTrue(shown(aty, "window"))
        var root = ShadowDialog.getLatestDialog().window!!.decorView
        root.findViewById<View>(R.id.buttonAdd).performClick(); Host.idle()
        assertEquals(2, aty.winSize())
        // The new window is index 1 and current, and it shows the home page.
        assertEquals(1, aty.getCurWindowIndex())
        assertEquals("m:home", aty.cur()!!.PAGE_URL)

        nav(aty).mButtonList[0].performClick(); Host.idle()
        root = ShadowDialog.getLatestDialog().window!!.decorView
        val list = SetUi.find(root, cn.nr19.u.view.list.i.IListView::class.java)!!
        // The list fills in after the dialog shows, hence the wait.
        assertTrue(Host.waitFor { list.size() == 2 })
        // Tapping the first window's address makes that same page object current.
        SetUi.tap(root, "http://localhost/one.html")
        assertTrue(aty.cur() === page1)

        nav(aty).mButtonList[0].performClick(); Host.idle()
        root = ShadowDialog.getLatestDialog().window!!.decorView
        val list2 = SetUi.find(root, cn.nr19.u.view.list.i.IListView::class.java)!!
        assertTrue(Host.waitFor { list2.size() == 2 })
        // The dialog's views are laid out so the list has row views to search.
        SetUi.lay(root)
        // Closing row 1, the added window, leaves one window with the first page current.
        list2.getChildAt(1).findViewById<View>(R.id.button).performClick(); Host.idle()
        assertEquals(1, aty.winSize())
        assertTrue(aty.cur() === page1)
    }

    @Test
    fun backKeyClosesLayersInOrderWithTimings() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val web1 = web(aty)
        // Back closes layers from the top down, starting with the search box.
        aty.showSearch(); Host.idle()
        back(aty)
        assertFalse(aty.mSearch!!.isVisible)
        var hidden = false
        // A full-screen custom view comes next. Back removes it and calls the page's hide
        // callback.
        shadowOf(web1).webChromeClient.onShowCustomView(View(aty), object : android.webkit.WebChromeClient.CustomViewCallback {
            override fun onCustomViewHidden() { hidden = true }
        })
        assertNotNull(Manager.getFullScreenView())
        back(aty)
        assertNull(Manager.getFullScreenView())
        assertTrue(hidden)
        shadowOf(web1).setCanGoBack(true)          // the page's own history
        back(aty)
        // With page history, back goes back once inside the web view and leaves the window count
        // alone.
        assertEquals(1, shadowOf(web1).goBackInvocations)
        shadowOf(web1).setCanGoBack(false)

        aty.addWindow(PageUtils.getHomePage()); Host.idle()
        // With two windows, the first back only warns with a toast, and the second closes the
        // current window.
        back(aty)
        assertEquals(2, aty.winSize())
        assertEquals("再点击一次关闭本标签", ShadowToast.getTextOfLatestToast())
        back(aty)
        assertEquals(1, aty.winSize())

        back(aty)                       // page history: back to the home page of this window
        assertEquals("m:home", aty.cur()!!.PAGE_URL)
        // the key times are read from System.currentTimeMillis, the real clock for the app's classes
        Thread.sleep(800)
        back(aty)
        assertEquals(aty.getString(R.string.tips_click2exit), ShadowToast.getTextOfLatestToast())
        // After another 800 ms the press counts as a first press again and only warns. Only the
        // immediate press after it finishes the activity.
        Thread.sleep(800)
        back(aty)
        assertFalse(aty.isFinishing)
        back(aty)
        assertTrue(aty.isFinishing)
    }

    @Test
    fun viewIntentsOpenAddressAndScriptFile() {
        // A view intent at start opens its address in the single window.
        val aty = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/shared.html")))
        assertEquals(1, aty.winSize())
        assertEquals("http://localhost/shared.html", shadowOf(web(aty)).lastLoadedUrl)
        // a link sent while the app runs
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(aty, Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/later.html")))
        Host.idle()
        assertEquals("http://localhost/later.html", shadowOf(web(aty)).lastLoadedUrl)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val f = File(RuntimeEnvironment.getApplication().cacheDir, "hello.js")
        // A user-script file with a header block. Opened by intent, it leads to the script page,
        // with the file path in its add parameter.
        f.writeText("// ==UserScript==\n// @name Hello\n// @match *\n// ==/UserScript==\nalert('hi')\n")
        val aty2 = Host.start(Intent(Intent.ACTION_VIEW, Uri.fromFile(f)))
        Host.idle()
        val page = aty2.cur() as LocalPage
        assertEquals("m:script?add=" + f.path, page.PAGE_URL)
        val editor = SetUi.find(page.requireView(), ScripterLpage::class.java)!!
        assertEquals("Hello", editor.mTitle.text.toString())
        // The script is saved under the name from its header, after the page has read it.
        assertTrue(Host.waitFor { File(AppInfo.scriptPath + "Hello.js").exists() })
    }

    @Test
    fun findInPageShareAndSelection() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val page = aty.cur() as WebPage
        val web = web(aty)
        nav(aty).mButtonList[3].performClick(); Host.idle()
        // Nav button 3 opens the menu, whose find-in-page item shows the search bar.
        SetUi.tap(ShadowDialog.getLatestDialog().window!!.decorView, "页内查找")
        val bar = page.mTextSearceView!!
        bar.findViewById<EditText>(R.id.searchtextInputTd).setText("word")
        // The platform's find listener is a private field, so reflection reads it and feeds it
        // ordinal 1 of 3 matches, which the bar shows as 1/3.
        val f = WebView::class.java.getDeclaredField("mFindListener").apply { isAccessible = true }
        (f.get(web) as WebView.FindListener).onFindResultReceived(1, 3, true)
        assertEquals("1/3", bar.findViewById<TextView>(R.id.searchtextTtmsg).text.toString())
        bar.findViewById<View>(R.id.searchtextExit).performClick(); Host.idle()
        // Closing the bar removes it from the page.
        assertNull(page.mTextSearceView)

        nav(aty).mButtonList[3].performClick(); Host.idle()
        SetUi.tap(ShadowDialog.getLatestDialog().window!!.decorView, "分享")
        val chooser = shadowOf(aty).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Share starts a chooser wrapping a send intent whose text is the page address.
        assertEquals("http://localhost/one.html", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        // the selection menu: its items ask the page for the selected text
        val cb = object : ActionMode.Callback {
            override fun onCreateActionMode(m: ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(m: ActionMode, menu: Menu) = true
            override fun onActionItemClicked(m: ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(m: ActionMode) {}
        }
        // The app fills the floating selection menu with its own three items.
        val mode = web.startActionMode(cb, ActionMode.TYPE_FLOATING)
        val items = (0 until mode!!.menu.size()).map { mode.menu.getItem(it) }
        assertEquals(listOf("复制", "搜索", "翻译"), items.map { it.title.toString() })
        // The item's invoke method runs its action as a tap would.
        items[0].javaClass.getMethod("invoke").invoke(items[0]); Host.idle()
        // The item runs a script in the page carrying type 1. The page answers through
        // longTextCallBack with the same type and the selected text.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("var type = 1;"))
        // Types 1, 3 and 2 send the same text to the clipboard, the search box and the dialog
        // tagged fanyi, in that order.
        js(web, "longTextCallBack", 1, "picked words"); Host.idle()
        assertEquals("picked words", clip())
        js(web, "longTextCallBack", 3, "picked words"); Host.idle()
        assertTrue(aty.mSearch!!.isVisible)
        assertEquals("picked words", aty.mSearch!!.mInputEdit.text.toString())
        js(web, "longTextCallBack", 2, "picked words"); Host.idle()
        assertTrue(shown(aty, "fanyi"))

        // pasting into a field puts the clipboard in as plain text, quotes, backslash and line break included
        val pasted = "it's \"1\" \\ 2\n<b>3</b>"
        (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", pasted))
        // A hit test on an editable field makes the menu offer paste.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.EDIT_TEXT_TYPE, null))
        val paste = web.startActionMode(cb, ActionMode.TYPE_FLOATING)!!.menu.let { m -> (0 until m.size()).map { m.getItem(it) } }.first { it.title == "粘贴" }
        paste.javaClass.getMethod("invoke").invoke(paste); Host.idle()
        val code = shadowOf(web).lastEvaluatedJavascript
        // The argument passed to insertText is parsed as one JSON value. Getting the pasted text
        // back intact shows that quotes, backslash, line break and markup were all escaped into a
        // single literal.
        assertEquals(pasted, org.json.JSONTokener(code.substringAfter("document.execCommand('insertText',false,").substringBefore(");")).nextValue())
    }

    /**
     * Synthesises a drag that shares one down time: a down, six moves 40 ms apart along a straight
     * line, then an up at 260 ms. From x 160 to 310, each move adds 25.
     */
    private fun drag(target: (MotionEvent) -> Boolean, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        target(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..6) target(MotionEvent.obtain(t, t + i * 40L, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 6, y0 + (y1 - y0) * i / 6, 0))
        target(MotionEvent.obtain(t, t + 260L, MotionEvent.ACTION_UP, x1, y1, 0))
        Host.idle()
    }

    @Test
    fun navButtonsAndSwipeUpPicker() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val page1 = aty.cur()
        nav(aty).mButtonList[2].performClick(); Host.idle()           // home
        assertEquals("m:home", aty.cur()!!.PAGE_URL)
        nav(aty).mButtonList[1].performClick(); Host.idle()           // back
        assertTrue(aty.cur() === page1)
        nav(aty).mButtonList[3].performClick(); Host.idle()           // menu
        assertTrue(shown(aty, "menu"))
        ShadowDialog.getLatestDialog().dismiss(); Host.idle()

        // a button set to another function (here share)
        AppInfo.navConfig.u1 = 16
        try {
            NavConfigItem.save()
            assertTrue(Host.waitFor { nav(aty).mButtonList[0].type == 16 })
            nav(aty).mButtonList[0].performClick(); Host.idle()
            val chooser = shadowOf(aty).nextStartedActivity
            assertEquals("http://localhost/one.html", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
            AppInfo.navConfig.u1 = 9; NavConfigItem.save()                // the card opens the bookmark dialog
            assertTrue(Host.waitFor { nav(aty).mButtonList[0].type == 9 })
            nav(aty).mButtonList[0].performClick(); Host.idle()
            assertTrue(shown(aty, "bookmark"))
            ShadowDialog.getLatestDialog().dismiss(); Host.idle()
        } finally {
            AppInfo.navConfig.u1 = 1; NavConfigItem.save()
        }

        // swipe up from the title into the picker's middle slot (home)
        val nav2 = aty.mFrame!!.mNav2
        val name = nav(aty).mName
        val t = SystemClock.uptimeMillis()
        // Moving 160 px up from the title shows nav2 with slot 3 selected. Releasing there hides
        // nav2 and acts on that slot.
        name.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160f, 10f, 0))
        name.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160f, -150f, 0))
        assertEquals(View.VISIBLE, nav2.visibility)
        assertEquals(3, nav2.select)
        name.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 160f, -150f, 0)); Host.idle()
        assertEquals(View.GONE, nav2.visibility)
        assertEquals("m:home", aty.cur()!!.PAGE_URL)
    }

    /** Edge mode: only a swipe that starts at the screen edge turns the page back; the bar hides while a page scrolls. */
    @Test
    @Config(shadows = [EngineTouchWebView::class])
    fun edgeSwipeAndBarHidingFollowTouches() {
        val aty = Host.start()
        type(aty, "http://localhost/one.html")
        val page1 = aty.cur()
        // Edge touch mode with a bar that can hide. Both settings are app-wide, so the finally
        // block restores them.
        AppInfo.pageTouchMode = PageType.TouchEdge
        AppInfo.fixedNavigation = false
        try {
            // Called so the current page takes up the new touch mode.
            aty.onPageChange()
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))   // a frame: the pages are laid out
            val margin = { (nav(aty).layoutParams as RelativeLayout.LayoutParams).bottomMargin }
            // A 150 px drag up scrolls the page and slides the bar out of view to a bottom margin
            // of −55. Dragging back down restores 0.
            drag(aty::dispatchTouchEvent, 160f, 300f, 160f, 150f)
            assertEquals(-55, margin())
            drag(aty::dispatchTouchEvent, 160f, 150f, 160f, 300f)
            assertEquals(0, margin())

            // A horizontal swipe that starts mid-screen leaves the page where it is.
            drag(aty::dispatchTouchEvent, 160f, 200f, 310f, 200f)
            assertTrue(aty.cur() === page1)
            // A swipe starting 5 px from the left edge goes back to home.
            drag(aty::dispatchTouchEvent, 5f, 200f, 300f, 200f)
            assertEquals("m:home", aty.cur()!!.PAGE_URL)
        } finally {
            AppInfo.pageTouchMode = PageType.TouchAuto
            AppInfo.fixedNavigation = true
        }
    }
}

/** A real engine sizes its view and takes the touches on its page (Robolectric's WebView does neither). */
@Implements(WebView::class)
class EngineTouchWebView : ShadowWebView() {
    @RealObject
    private lateinit var web: WebView

    /**
     * Direct calls reach View's own methods past the shadow, so these calls do not loop back into
     * the overrides below.
     */
    @ForType(View::class)
    interface ViewBody {
        @Direct fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean
        @Direct fun setMeasuredDimension(w: Int, h: Int)
    }

    /**
     * Takes the full size each spec offers, whatever its mode: an exact spec of 1080 gives 1080.
     */
    @Implementation
    protected fun onMeasure(w: Int, h: Int) =
        reflector(ViewBody::class.java, web).setMeasuredDimension(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h))

    @Implementation
    protected fun setFrame(l: Int, t: Int, r: Int, b: Int) = reflector(ViewBody::class.java, web).setFrame(l, t, r, b)

    /**
     * JvmName makes the shadow match onTouchEvent. Returning true claims every touch, so drags
     * reach the page's handling.
     */
    @Implementation
    @JvmName("onTouchEvent")
    protected fun takeTouch(e: MotionEvent): Boolean = true
}
