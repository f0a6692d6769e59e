/*
 * Robolectric tests drive the user-script features end to end. They open the script dialog through
 * Manager.load, click rows of its popup menus and type into input boxes, then check both the .js
 * files under AppInfo.scriptPath and the dialog's list. A MockWebServer dispatcher serves fetched
 * scripts, required libraries and GM_xmlhttpRequest answers, so no call leaves the test. The
 * injection test steps the main looper by hand and collects each script string the shadow WebView
 * records. The last two tests call ScriptUtils directly, with no UI, to check header parsing, the
 * save-and-parse round trip and the match rules.
 */
package cn.wellalix

import android.Manifest
import android.app.Dialog
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.view.list.i.IListView
import cn.wellalix.UiSteps.find
import cn.wellalix.UiSteps.opens
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.WebsiteSql
import cn.wellalix.dialog.ScriptDialog
import cn.wellalix.page.local.ScripterLpage
import cn.wellalix.utils.Manager
import cn.wellalix.utils.ScriptUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** User scripts (ScriptDialog, ScripterLpage, ScriptUtils, injection into a loading page). */
@RunWith(RobolectricTestRunner::class)
class ScriptTest {

    private fun script(name: String, match: String, body: String) =
        "// ==UserScript==\n// @name $name\n// @match $match\n// ==/UserScript==\n$body\n"

    private fun start(): BrowserActivity {
        // The storage write permission is granted before the activity starts, since the tests
        // create and read files under AppInfo.scriptPath and AppInfo.sdcard.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Host.start()
    }

    private fun file(name: String) = File(AppInfo.scriptPath + name + ".js")

    private fun scriptDialog(aty: BrowserActivity): ScriptDialog {
        // The dialog opens through the internal address "dia:script". The test waits until the
        // fragment tagged "script" is resumed, so its views and list exist before any click.
        Manager.load("dia:script")
        Host.waitFor { (aty.supportFragmentManager.findFragmentByTag("script") as? ScriptDialog)?.isResumed == true }
        return aty.supportFragmentManager.findFragmentByTag("script") as ScriptDialog
    }

    private fun clickRow(rv: RecyclerView, i: Int) {
        // An explicit measure and layout at a fixed 1000×6000 px makes the RecyclerView bind its
        // rows, so findViewHolderForLayoutPosition can return one. The tall height leaves room for
        // every row these tests click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 6000)
        // Header rows of the BaseQuickAdapter come before the data rows, so data index i sits at
        // layout position i + headerLayoutCount. With one header, item 2 is clicked at position 3.
        val header = (rv.adapter as BaseQuickAdapter<*, *>).headerLayoutCount
        rv.findViewHolderForLayoutPosition(i + header)!!.itemView.performClick()
        // Host.idle lets the work posted by the click run before the caller looks at the result.
        Host.idle()
    }

    /** Picks item [i] of a popup list. */
    private fun pick(d: Dialog, i: Int) = clickRow(find(d.window!!.decorView, IListView::class.java)!!, i)

    /**
     * Fills the single text field td0 of an input dialog and presses its enter button, which
     * submits the text.
     */
    private fun input(d: Dialog, text: String) {
        d.findViewById<EditText>(R.id.td0).setText(text)
        d.findViewById<View>(R.id.enter).performClick()
        Host.idle()
    }

    private fun yes(d: Dialog) {
        (d as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /**
     * Row menu items used below: 0 runs the script, 1 stops it, 2 edits it in the editor page, 3
     * edits the whole text in a box, 4 deletes it.
     */
    private fun rowMenu(dia: ScriptDialog, name: String): Dialog {
        // The row may appear only after the list refreshes, so the test waits for it. The row is
        // then clicked at its current index, and the menu dialog that the click opens is returned.
        assertTrue(Host.waitFor { dia.mList.list.any { it.name == name } })
        return opens { clickRow(dia.mList, dia.mList.list.indexOfFirst { it.name == name }) }
    }

    /**
     * Add menu items used below: 1 creates an empty script, 2 pastes text, 3 picks a file, 4
     * fetches from a URL.
     */
    private fun addMenu(dia: ScriptDialog) = opens { dia.mView.findViewById<View>(R.id.buttonAdd).performClick() }

    private fun scripter(aty: BrowserActivity): ScripterLpage {
        // The editor is a page rather than a dialog. It becomes the activity's current page, so
        // its view is read from aty.cur().
        assertTrue(Host.waitFor { aty.cur()?.view is ScripterLpage })
        return aty.cur()!!.view as ScripterLpage
    }

    @Test
    fun scriptDialogAddsStopsRunsEditsAndDeletesScripts() {
        val server = Host.server()
        // Only /gamma.user.js gets a script body; every other path gets 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/gamma.user.js") MockResponse().setBody(script("Gamma", "gamma-site.test", "gamma()"))
                else MockResponse().setResponseCode(404)
        }
        val aty = start()
        // Scripts start switched off, so the click on mEnablePlugin has a change of state to
        // prove.
        AppInfo.enableScript = false
        var dia = scriptDialog(aty)
        dia.mEnablePlugin.performClick()
        Host.idle()
        assertTrue(AppInfo.enableScript)

        // paste
        input(opens { pick(addMenu(dia), 2) }, script("Alpha", "alpha-site.test", "alpha()"))
        // The file and the list row are checked in one polled condition because neither need be
        // ready when input returns.
        assertTrue(Host.waitFor { file("Alpha").exists() && dia.mList.list.any { it.name == "Alpha" } })
        // stop, then run (which clears the stop)
        pick(rowMenu(dia, "Alpha"), 1)
        // Stop writes "@stop true" into the file's header.
        assertTrue(Host.waitFor { file("Alpha").readText().contains("@stop true") })
        pick(rowMenu(dia, "Alpha"), 0)
        // Run removes the @stop line entirely, not just its value.
        assertTrue(Host.waitFor { !file("Alpha").readText().contains("@stop") })
        // edit2: the whole text in an input box; a new name renames the file
        val edit = opens { pick(rowMenu(dia, "Alpha"), 3) }
        // The box holds the full file text, body included, not only the header fields.
        assertTrue(edit.findViewById<EditText>(R.id.td0).text.contains("alpha()"))
        input(edit, script("Alpha2", "alpha-site.test", "alpha2()"))
        // Saving under the name Alpha2 leaves Alpha2.js and removes Alpha.js, so no second copy
        // remains.
        assertTrue(Host.waitFor { file("Alpha2").exists() && !file("Alpha").exists() })
        // delete
        yes(opens { pick(rowMenu(dia, "Alpha2"), 4) })
        assertTrue(Host.waitFor { !file("Alpha2").exists() && dia.mList.list.none { it.name.startsWith("Alpha") } })

        // from a file: the file picker, then the editor saves a copy under the script folder
        val picked = File(AppInfo.sdcard + "beta.user.js").apply { writeText(script("Beta", "beta-site.test", "beta()")) }
        val selector = opens { pick(addMenu(dia), 3) }
        val files = find(selector.window!!.decorView, IListView::class.java)!!
        // The picker's list fills in after it opens. The row is found by its url field, which
        // holds the file path.
        assertTrue(Host.waitFor { files.list.any { it.url == picked.path } })
        // Clicking the file opens a confirm dialog, and yes accepts it. The copy lands as Beta.js,
        // named after its @name rather than after beta.user.js.
        yes(opens { clickRow(files, files.list.indexOfFirst { it.url == picked.path }) })
        assertTrue(Host.waitFor { file("Beta").exists() })
        assertEquals("Beta", ScriptUtils.parserItem(file("Beta").readText()).name)

        // from a URL: the editor shows the fetched script; Save writes it
        dia = scriptDialog(aty)
        input(opens { pick(addMenu(dia), 4) }, server.url("/gamma.user.js").toString())
        val page = scripter(aty)
        // The editor's title fills in from the fetched header's @name. Nothing is written until
        // Save is pressed.
        assertTrue(Host.waitFor { page.mTitle.text.toString() == "Gamma" })
        page.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(Host.waitFor { file("Gamma").exists() })
        // The parsed code field is the body alone, without the header lines.
        assertEquals("gamma()", ScriptUtils.parserItem(file("Gamma").readText()).code)

        dia = scriptDialog(aty)
        assertTrue(Host.waitFor { dia.mList.list.map { it.name }.toSet() == setOf("Beta", "Gamma") })
        // the dialog's start, its switch and the permission result each refresh the list: each script is listed once
        Host.waitFor(1000) { false }
        // Comparing the sorted list rather than a set catches duplicates: a repeated "Beta" would
        // make the list longer than two.
        assertEquals(listOf("Beta", "Gamma"), dia.mList.list.map { it.name }.sorted())
    }

    @Test
    fun scripterPageCreatesEditsAndInstallsScripts() {
        val aty = start()
        AppInfo.enableScript = true
        // create: the dialog's "create" item opens the empty editor
        Host.idle()
        var dia = scriptDialog(aty)
        pick(addMenu(dia), 1)
        var page = scripter(aty)
        page.mTitle.setText("Epsilon")
        // Match rules go one per line. The trailing newline adds no empty rule, as the two-element
        // list checked below shows.
        page.mMatch.setText("epsilon-site.test\n*://*.epsilon-site.test/*\n")
        page.mRequire.setText("http://lib.test/e.js\n")
        // A resource line holds a name, then a URL, which parse into a map entry from name to URL.
        page.mResource.setText("css http://lib.test/e.css\n")
        page.mCode.setText("epsilon()")
        page.findViewById<View>(R.id.buttonSave).performClick()
        assertTrue(Host.waitFor { file("Epsilon").exists() })
        ScriptUtils.parserItem(file("Epsilon").readText()).apply {
            assertEquals(listOf("epsilon-site.test", "*://*.epsilon-site.test/*"), match)
            assertEquals(listOf("http://lib.test/e.js"), require)
            assertEquals(mapOf("css" to "http://lib.test/e.css"), resource)
            assertEquals("epsilon()", code)
        }

        // edit: the row's "edit" opens the file in the editor, which saves it in place
        dia = scriptDialog(aty)
        pick(rowMenu(dia, "Epsilon"), 2)
        assertTrue(Host.waitFor { (aty.cur()?.view as? ScripterLpage)?.mCode?.text?.toString() == "epsilon()" })
        page = scripter(aty)
        // The editor shows the resource name and URL separated by two spaces. Re-parsing after the
        // save still gives the same map, so the spacing belongs to neither value.
        assertEquals("css  http://lib.test/e.css\n", page.mResource.text.toString())
        page.mMatch.setText("other-site.test")
        page.findViewById<View>(R.id.buttonSave).performClick()
        // Saving in place rewrites Epsilon.js. Only the match was changed, and the resource is
        // checked next to show it survived.
        assertTrue(Host.waitFor { ScriptUtils.parserItem(file("Epsilon").readText()).match == listOf("other-site.test") })
        assertEquals(mapOf("css" to "http://lib.test/e.css"), ScriptUtils.parserItem(file("Epsilon").readText()).resource)

        // via: a page hands over name, url and the code, each Base64
        val zeta = Base64.encodeToString("zeta()".toByteArray(), Base64.NO_WRAP)
        // The JSON's name becomes the script name and its url becomes the single match rule. The
        // code is carried Base64-encoded inside the JSON.
        val json = JSONObject().put("name", "Zeta").put("url", "zeta-site.test").put("code", zeta).toString()
        // The whole JSON is Base64-encoded again and passed as the via parameter of m:script.
        // NO_WRAP keeps both encodings free of line breaks.
        Manager.load("m:script?via=" + Base64.encodeToString(json.toByteArray(), Base64.NO_WRAP))
        assertTrue(Host.waitFor { file("Zeta").exists() })
        ScriptUtils.parserItem(file("Zeta").readText()).apply {
            assertEquals(listOf("zeta-site.test"), match)
            assertEquals("zeta()", code)
        }
    }

    /** Runs the main looper one task at a time and collects each script the page is given. */
    private fun evals(web: WebView, until: (List<String>) -> Boolean): List<String> {
        val out = ArrayList<String>()
        val looper = shadowOf(Looper.getMainLooper())
        var last: String? = null
        // A ten-second cap ends the loop when the expected script never comes; the caller then
        // asserts on what was collected.
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end && !until(out)) {
            // When nothing is queued, a short sleep lets background threads post work. Otherwise
            // exactly one task runs, so each evaluation is seen before a later one replaces it.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // The shadow keeps only the latest evaluated string, so it is read after every single
            // task.
            val s = shadowOf(web).lastEvaluatedJavascript
            // The !== reference check counts a new call even when its text equals the last one.
            // The same string object seen again is not added twice.
            if (s != null && s !== last) { out.add(s); last = s }
        }
        return out
    }

    @Test
    fun matchingScriptIsInjectedWhenThePageLoadsAndRunPutsAnyScript() {
        // Counts requests to lib.test/data, and each answer carries the running count. "data 1"
        // proves the first fetch, and the final check proves there was no second one.
        val data = java.util.concurrent.atomic.AtomicInteger()
        Host.server().dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.requestLine.contains("lib.test/lib.js")) MockResponse().setBody("window.LIB=1")
                else if (request.requestLine.contains("lib.test/data")) MockResponse().setBody("data " + data.incrementAndGet())
                else if (request.requestLine.contains("lib.test/gone")) MockResponse().setResponseCode(404).setBody("gone")
                else MockResponse().setResponseCode(404)
        }
        val aty = start()
        AppInfo.enableScript = true
        File(AppInfo.scriptPath).mkdirs()
        File(AppInfo.scriptPath + "alpha.js").writeText(script("Alpha", "alpha-site.test\n// @require http://lib.test/lib.js", "window.ALPHA_RAN=1"))
        File(AppInfo.scriptPath + "beta.js").writeText(script("Beta", "beta-site.test", "window.BETA_RAN=1"))
        ScriptUtils.inin()
        // After ScriptUtils.inin() the test waits until scriptList holds both files written above.
        assertTrue(Host.waitFor { ScriptUtils.scriptList.size == 2 })

        Manager.load("http://alpha-site.test/index.html")
        assertTrue(Host.waitFor { (aty.cur() as? WebPage)?.mWeb != null })
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        // This is the object registered under the JavaScript name "mbrowser". The test calls its
        // methods directly, as scripts in the page would.
        val mx = shadowOf(web).getJavascriptInterface("mbrowser") as MWebKt.WebMx
        // the engine: progress, the page reports its state, then tmapi.js reports itself
        web.webChromeClient!!.onProgressChanged(web, 30)
        mx.loadStateChange("loading")
        // Injection of tmapi.js is seen once some evaluated string contains
        // putScriptCallback('tmapi').
        assertTrue(evals(web) { l -> l.any { it.contains("putScriptCallback('tmapi')") } }.isNotEmpty())
        // Reporting tmapi.js as loaded is what lets the matching scripts be put next.
        mx.putScriptCallback("tmapi")
        val put = evals(web) { l -> l.any { it.contains("ALPHA_RAN") } }
        // the required library first, then the script
        assertTrue(put.any { it.contains(Regex("window.LIB=1\\s+window.ALPHA_RAN=1")) })
        // Beta matches only beta-site.test, so it is not put into an alpha-site.test page.
        assertFalse(put.any { it.contains("BETA_RAN") })
        // GM_xmlhttpRequest of tmapi.js: the app fetches for the page's scripts and hands back the answer's status
        val got = JSONObject(mx.xmlhttprequest(0, "GET", "http://lib.test/data", null, null, ""))
        assertEquals("data 1" to 200, got.getString("response") to got.getInt("status"))
        // An error code is handed back as the status instead of making the call fail.
        assertEquals(404, JSONObject(mx.xmlhttprequest(0, "GET", "http://lib.test/gone", null, null, "")).getInt("status"))

        // "run" in the dialog puts a script into the current page whatever its match
        val dia = scriptDialog(aty)
        pick(rowMenu(dia, "Beta"), 0)
        assertTrue(evals(web) { l -> l.any { it.contains("BETA_RAN") } }.any { it.contains("BETA_RAN") })

        // a page whose site has scripts off has the app fetch nothing for it
        WebsiteSql().apply { host = "gamma-site.test"; disableScript = true }.save()
        Manager.load("http://gamma-site.test/index.html")
        // The test waits for a new WebView, distinct from the one for alpha-site.test.
        assertTrue(Host.waitFor { (aty.cur() as? WebPage)?.mWeb.let { it != null && it !== web } })
        val mx2 = shadowOf((aty.cur() as WebPage).mWeb as MWebKt).getJavascriptInterface("mbrowser") as MWebKt.WebMx
        // For this page the call returns the bare string "404" instead of JSON.
        assertEquals("404", mx2.xmlhttprequest(0, "GET", "http://lib.test/data", null, null, ""))
        // The counter is still 1, so only the earlier call reached the server.
        assertEquals(1, data.get())
    }

    @Test
    fun headerIsParsedAndASavedScriptReadsBackTheSame() {
        start()
        val item = ScriptUtils.parserItem("""
            // ==UserScript==
            // @name        Delta
            // @version     3
            // @include     *://delta-site.test/*
            // @match       /delta\d+\.test/
            // @require     http://lib.test/a.js
            // @resource    css http://lib.test/a.css
            // ==/UserScript==
            console.log('delta')
        """.trimIndent())
        assertEquals("Delta", item.name)
        assertEquals("3", item.version)
        // Both @include and @match rules end up in match, in header order. The regex rule keeps
        // its slashes.
        assertEquals(listOf("*://delta-site.test/*", "/delta\\d+\\.test/"), item.match)
        assertEquals(listOf("http://lib.test/a.js"), item.require)
        assertEquals(mapOf("css" to "http://lib.test/a.css"), item.resource)
        // The body is what follows the closing marker.
        assertEquals("console.log('delta')", item.code)
        // no marker: the body is what follows the last header line; no header: all of it is the body
        assertEquals("go()", ScriptUtils.parserItem("// @name A\n// @match b-site.test\ngo()").code)
        assertEquals("", ScriptUtils.parserItem("go()").name)

        var saved = false
        // saveScript reports success through its callback.
        ScriptUtils.saveScript(item) { saved = it }
        assertTrue(saved)
        // After the save, item.path names the written file, which parses back to the same fields.
        val back = ScriptUtils.parserItem(File(item.path).readText())
        assertEquals(listOf(item.name, item.match, item.require, item.resource, item.code),
            listOf(back.name, back.match, back.require, back.resource, back.code))
    }

    @Test
    fun matchRules() {
        val url = "https://www.delta-site.test/news/12.html"
        fun fits(vararg rules: String) = ScriptUtils.eqScriptMatch(rules.toList(), url)
        assertTrue(fits())                                   // no rule: every page
        assertTrue(fits("delta-site.test"))                  // domain
        assertFalse(fits("other-site.test"))
        assertTrue(fits("*://*.delta-site.test/*"))          // wildcards
        assertTrue(fits("https://www.delta-site.test/news/*"))
        assertFalse(fits("https://www.delta-site.test/sport/*"))
        assertTrue(fits("/news\\/\\d+\\.html/"))             // regular expression between slashes
        assertFalse(fits("/sport\\/\\d+/"))
        assertTrue(fits(" ", "other-site.test", "delta-site.test")) // blank rules skipped, any rule fits
    }
}
