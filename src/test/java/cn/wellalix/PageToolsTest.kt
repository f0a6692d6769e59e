/*
 * Opens a web page in an MWebKt view once the ad rule files have loaded, then drives the page
 * tools through the menu. These are the resource log with its type filters and row actions;
 * element debug with its selection, HTML editing, hide rules and JSON tree; and the touch and
 * long-press ways into element selection. The page's script bridge is driven directly:
 * putScriptCallback stands for the page script announcing itself, and the value callbacks stand
 * for its replies. lastEvaluatedJavascript shows what the app last sent to the page.
 */
package cn.wellalix

import android.content.ClipboardManager
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.Fun
import cn.nr19.u.view.list.i.IListView
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.page.local.LogcatLpage
import cn.wellalix.utils.HtmlUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.widget.CodeFormat.CodeFormatListView
import cn.wellalix.widget.TextEditor
import cn.wellalix.UiSteps.click
import cn.wellalix.UiSteps.find
import cn.wellalix.UiSteps.fragment
import cn.wellalix.UiSteps.input
import cn.wellalix.UiSteps.menu
import cn.wellalix.UiSteps.popupList
import cn.wellalix.UiSteps.req
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PageToolsTest {

    private val site = "http://news.site.test/"

    private fun openPage(): Triple<BrowserActivity, WebPage, MWebKt> {
        val aty = Host.start()
        // Waits for a rule file with a positive ID and at least one rule, so the ads.example.com
        // request below is found blocked.
        Host.waitFor { AdManager.ruleFileList.any { it.ID > 0 && it.size() > 0 } }
        Manager.load(site)
        Host.idle()
        val page = aty.cur() as WebPage
        val web = page.mWeb as MWebKt
        // A non-null hide-rule list marks the page as far enough along for the tools to use it.
        Host.waitFor { web.nElementHideRuleList != null }
        return Triple(aty, page, web)
    }

    /** The menu's resource log lists what the page loaded, filters it by type, copies, opens, and makes a rule. */
    @Test
    fun resourceLogListsFiltersCopiesOpensAndAddsRule() {
        val (aty, _, web) = openPage()
        val urls = listOf("http://ads.example.com/a/x.js", "http://news.site.test/a/app.js", "http://news.site.test/img/a.png",
            "http://news.site.test/v/clip.mp4", "http://news.site.test/api/data")
        // Each request goes through the view's WebViewClient as the engine would send it, which is
        // how it reaches nResList.
        urls.forEach { shadowOf(web).webViewClient.shouldInterceptRequest(web, req(it)) }
        Host.waitFor { web.nResList.size == urls.size }

        menu(aty, aty.getString(R.string.loadLogcat))
        val log = find<LogcatLpage>(aty.window.decorView)!!
        val list = log.findViewById<IListView>(R.id.listView)
        assertEquals(urls.toSet(), list.list.map { it.url }.toSet())
        // The blocked script's row name starts with <del>, the mark the log gives blocked entries.
        assertTrue(list.list.single { it.url == urls[0] }.name.startsWith("<del>"))
        // Opens the type popup and picks entry i; the comments below give each entry's type, and
        // entry 0 shows everything again.
        fun filter(i: Int): Set<String> {
            log.findViewById<View>(R.id.buttonType).performClick(); Host.idle()
            click(popupList(), i)
            return list.list.map { it.url }.toSet()
        }
        assertEquals(setOf(urls[3]), filter(1))            // media
        assertEquals(setOf(urls[2]), filter(2))            // pictures
        assertEquals(setOf(urls[0], urls[1]), filter(3))   // scripts
        // The ads.example.com script is the only blocked one, and it also counts among the scripts
        // of entry 3.
        assertEquals(setOf(urls[0]), filter(4))            // blocked
        assertEquals(setOf(urls[4]), filter(5))            // other
        assertEquals(urls.toSet(), filter(0))

        fun row(url: String) = list.list.indexOfFirst { it.url == url }
        click(list, row(urls[1])); click(popupList(), 0)   // copy
        assertEquals(urls[1], (aty.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())
        // The rule is accepted as offered; the next asserts find it stored in ad file 0 and
        // matched for the page's site.
        click(list, row(urls[2])); click(popupList(), 3)   // add a rule: the address as offered
        input(null)
        assertTrue(AdManager.getAdFile(0)!!.r.any { it.r == urls[2] })
        assertTrue(AdManager.pUrl(urls[2], site) != null)
        click(list, row(urls[4])); click(popupList(), 1)   // open
        assertEquals(urls[4], aty.cur()!!.PAGE_URL)
    }

    /** Element debug from the menu: select an element, see its tree, turn it into a hide rule saved as a custom rule. */
    @Test
    fun elementDebugShowsSelectedTreeAndMakesHideRule() {
        val (aty, page, web) = openPage()
        // The bridge registered under the name mbrowser, which the page script calls.
        val mx = shadowOf(web).getJavascriptInterface("mbrowser") as MWebKt.WebMx
        mx.putScriptCallback("debug")                                   // mbrowser.js reports in

        menu(aty, aty.getString(R.string.csselementdebug))
        val dbg = page.mElementDebugCodeView!!
        dbg.findViewById<View>(R.id.buttonSelete).performClick(); Host.idle()
        assertTrue(web.isElementDebugState)
        // Turning selection on already asks the page for the element at a point.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("mbrowser_element_select(document.elementFromPoint("))
        // Stands for the page script's reply, carrying the picked element's HTML.
        mx.mbrowser_element_select_value_callback(0, "<div class=\"banner\"><a href=\"/x\">ad</a></div>")
        Host.idle()
        val tree = dbg.findViewById<CodeFormatListView>(R.id.listElem).getList()
        assertTrue(tree.first().text.toString().contains("div"))
        // 编辑HTML: the edited markup reaches the page with its spaces
        UiSteps.row(dbg.findViewById<CodeFormatListView>(R.id.listElem), 0).performLongClick(); Host.idle()
        click(popupList(), 2)
        fragment<TextEditor>(aty).mView.findViewById<View>(R.id.buttonComplete).performClick(); Host.idle()
        // The markup comes back formatted, with the child indented by four spaces and its quotes
        // escaped for the JavaScript string.
        assertTrue(shadowOf(web).lastEvaluatedJavascript, shadowOf(web).lastEvaluatedJavascript.contains("<div class=\\\"banner\\\">    <a href="))
        // a data attribute ending in id is not the id
        assertEquals("div.b", HtmlUtils.getElementCssSelectCode("<div data-id=\"x\" class=\"b\">t</div>"))

        dbg.findViewById<View>(R.id.buttonAd).performClick(); Host.idle()
        val te = fragment<TextEditor>(aty)
        // The offered rule is | and the page's origin, then ##, then a selector built from the
        // element's tag and class.
        assertEquals("|http://news.site.test##div.banner", te.mRoot.findViewById<EditText>(R.id.td).text.toString())
        te.mView.findViewById<View>(R.id.buttonComplete).performClick(); Host.idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("querySelectorAll(\"div.banner\")"))
        // The rule covers other pages of the same site, such as site + "more".
        assertTrue(AdManager.pElemList(site + "more")!!.any { it.e == "div.banner" })
        // The custom rule file is written later, so the test polls for it.
        assertTrue(Host.waitFor { File(AppInfo.adRulePath + "custom.txt").takeIf { it.exists() }?.readText()?.contains("|http://news.site.test##div.banner") == true })

        // JSON: a pretty-printed JSON page in its <pre> is a tree, and closing a node removes its own rows only
        mx.mbrowser_element_select_value_callback(0, "<pre>{\n  \"a\": [0, 1, 2, 3, 4, 5, 6, 7, 8, {\"k\": 1}, 10],\n  \"b\": {\"y\": 2}\n}</pre>")
        Host.idle()
        dbg.findViewById<View>(R.id.buttonType).performClick(); Host.idle()
        // Entry 2 of the type popup shows the selection as a JSON tree.
        click(popupList(), 2)
        val json = dbg.findViewById<CodeFormatListView>(R.id.listElem)
        // Row 0 is a, rows 1 to 11 are its items and row 12 is b, which makes 13 rows.
        assertEquals(13, json.getList().size)                           // "a" open: its 11 items, then "b"
        // Row 10 is item 9, the object; opening it adds its k row, and closing it removes only
        // that row, leaving 13 again.
        click(json, 10); click(json, 10)                                // open and close item 9
        assertEquals(13, json.getList().size)
        click(json, 0)                                                  // close "a"
        // Closing a removes its 11 rows, leaving a and b.
        assertEquals(listOf("\"a\"", "\"b\""), json.getList().map { it.text.toString() })

        dbg.findViewById<View>(R.id.buttonExit).performClick(); Host.idle()
        assertNull(page.mElementDebugCodeView)
        // Exit removes the debug view and ends selection mode on the web view.
        assertFalse(web.isElementDebugState)
    }

    /** In element debug, a tap picks the element under the finger in the web view's own coordinates, after a scroll too. */
    @Test
    fun elementDebugTapSelectsUnderTheFinger() {
        val (aty, page, web) = openPage()
        (shadowOf(web).getJavascriptInterface("mbrowser") as MWebKt.WebMx).putScriptCallback("debug")
        menu(aty, aty.getString(R.string.csselementdebug))
        page.mElementDebugCodeView!!.findViewById<View>(R.id.buttonSelete).performClick(); Host.idle()
        val at = IntArray(2).also { web.getLocationOnScreen(it) }
        // A y above 10 shows the web view is offset on the screen, so confusing screen and view
        // coordinates would change the result.
        assertTrue(at[1] > 10)   // below the status bar
        // as the parents pass it on: raw positions on the screen, x and y in the view
        fun touch(action: Int, x: Int, y: Int) = web.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, action, at[0] + x.toFloat(), at[1] + y.toFloat(), 0).apply { offsetLocation(-at[0].toFloat(), -at[1].toFloat()) })
        // First a 200-pixel drag, which is not a tap.
        touch(MotionEvent.ACTION_DOWN, 100, 300); touch(MotionEvent.ACTION_MOVE, 100, 100); touch(MotionEvent.ACTION_UP, 100, 100)
        // Then a tap with a 2-pixel wobble.
        touch(MotionEvent.ACTION_DOWN, 150, 200); touch(MotionEvent.ACTION_MOVE, 152, 202); touch(MotionEvent.ACTION_UP, 152, 202)
        // The expected point is the down position, 150 by 200 view pixels, turned into dips;
        // neither the earlier drag nor the wobble shifts it.
        assertEquals("mbrowser_element_select(document.elementFromPoint(${Fun.px2dip(aty, 150)},${Fun.px2dip(aty, 200)}))",
            shadowOf(web).lastEvaluatedJavascript)
    }

    /** A long press's "审查元素" opens the debug view with element select switched on. */
    @Test
    fun longPressInspectTurnsElementSelectOn() {
        val (_, page, web) = openPage()
        (shadowOf(web).getJavascriptInterface("mbrowser") as MWebKt.WebMx).putScriptCallback("debug")
        // The engine hands a long press back to the view's own long-click listener.
        val li = ReflectionHelpers.getField<Any>(web, "mListenerInfo")
        ReflectionHelpers.getField<View.OnLongClickListener>(li, "mOnLongClickListener").onLongClick(web); Host.idle()
        val popup = popupList() as IListView
        // Picks the popup entry labelled 审查元素.
        click(popup, popup.list.indexOfFirst { it.name == "审查元素" })
        assertTrue(web.isElementDebugState)
        Host.idle()
        // The select button shows the R.color.select color while selection is on.
        assertEquals(page.requireContext().getColor(R.color.select),
            page.mElementDebugCodeView!!.findViewById<TextView>(R.id.buttonSelete).currentTextColor)
    }
}
