/*
 * Robolectric tests of the ad blocker, driven the way a user drives it. Rules come from bundled
 * files, typed custom rules or subscribed files. Pages ask the web view client whether a request
 * is answered empty. The setup, record and rule-file dialogs change what AdManager blocks. Each
 * test starts the activity through Host, then waits on conditions rather than fixed steps, because
 * rule loading, downloads and dialog lists finish after the action that starts them. UiSteps holds
 * the taps, lookups and inputs the tests repeat.
 */
package cn.wellalix

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.dialog.AdblockDisableRuleManagerDialog
import cn.wellalix.dialog.AdblockRecordDialog
import cn.wellalix.dialog.AdblockRuleListDialog
import cn.wellalix.dialog.AdblockRuleManagerDialog
import cn.wellalix.dialog.AdblockSetupDialog
import cn.wellalix.dialog.MenuDia
import cn.wellalix.utils.Configs
import cn.wellalix.utils.Manager
import cn.wellalix.utils.ad.AdFile
import cn.wellalix.utils.ad.AdManager
import cn.wellalix.utils.ad.AdUtils
import cn.wellalix.widget.TextEditor
import cn.nr19.u.view.list.i.IListView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import cn.wellalix.UiSteps.click
import cn.wellalix.UiSteps.confirm
import cn.wellalix.UiSteps.editor
import cn.wellalix.UiSteps.find
import cn.wellalix.UiSteps.fragment
import cn.wellalix.UiSteps.input
import cn.wellalix.UiSteps.popupList
import cn.wellalix.UiSteps.req
import cn.wellalix.UiSteps.row
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdblockTest {

    private val site = "http://news.site.test/"
    /**
     * Asks AdManager directly, so a rule can be checked without a web view. The page defaults to
     * the test site, and a non-null answer means the URL is blocked.
     */
    private fun blocked(url: String, page: String = site) = AdManager.pUrl(url, page) != null

    /** The bundled rules answer a page's ad request empty and hide its ad element; the badge opens the record,
     *  where the rule is disabled; the disabled-rule manager removes it again. */
    @Test
    fun pageAdIsBlockedHiddenCountedAndDisabled() {
        // AdManager's lists outlive a single test, so a rule left disabled by an earlier run would
        // let this test's ad through.
        AdManager.disableList.clear()
        val aty = Host.start()
        // Rule files load after start. Once some file with a positive ID holds rules, the bundled
        // rules are in place.
        Host.waitFor { AdManager.ruleFileList.any { it.ID > 0 && it.size() > 0 } }
        Manager.load(site)
        Host.idle()
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        // Waits for the page's hide-rule list before feeding markup to the bridge, since the
        // markup is matched against that list.
        Host.waitFor { web.nElementHideRuleList != null }
        val client = shadowOf(web).webViewClient
        // A blocked request gets a response with no data. An allowed one gets null, which leaves
        // the engine to fetch it itself.
        val ad = client.shouldInterceptRequest(web, req("http://ads.example.com/a/x.js"))
        assertNull(ad!!.data)
        assertNull(client.shouldInterceptRequest(web, req("http://news.site.test/a/app.js")))

        (shadowOf(web).getJavascriptInterface("webmx") as MWebKt.WebMx)
            .adCodeGet("<div class=\"adsbygoogle\">ad</div><div class=\"popup-ad\">x</div><p>text</p>")
        Host.waitFor { web.nElementEqCompleteList?.size == 1 }   // example.org##div.popup-ad is not for this site
        // Hiding is done by script evaluated in the page, selecting elements with the rule's CSS
        // selector.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("querySelectorAll(\".adsbygoogle\")"))

        val badge = aty.mFrame!!.mNav.mAdSign
        // The badge is updated after the record, so the test waits for it to show the two blocks
        // before reading it.
        Host.waitFor { badge.visibility == View.VISIBLE && badge.text == "2" }
        assertEquals("2", badge.text.toString())
        badge.performClick()
        Host.idle()
        val record = fragment<AdblockRecordDialog>(aty)
        Host.waitFor { record.listView.list.size == 2 }
        // Record entries end with the rule's text, so the check matches the suffix. The backslash
        // keeps Kotlin from reading the dollar sign as a template.
        assertTrue(record.listView.list[0].name.endsWith("||ads.example.com^\$third-party"))
        click(record.listView, 0)
        click(popupList(), 0)   // 禁用
        // The same request now passes at once, without reloading the page, because the disabled
        // rule is skipped.
        assertNull(client.shouldInterceptRequest(web, req("http://ads.example.com/a/x.js")))

        Manager.load("dia:adblock")
        Host.idle()
        // Row 3 of the setup list opens the disabled-rule manager, which lists each disabled rule
        // once.
        click(fragment<AdblockSetupDialog>(aty).mSetList, 3)
        val disabled = fragment<AdblockDisableRuleManagerDialog>(aty)
        val list = find<IListView>(disabled.mView)!!
        Host.waitFor { list.list.size == 1 }
        assertEquals("||ads.example.com^\$third-party", list.list[0].name)
        // The row's button asks to remove the rule. Confirming takes it out of the stored disable
        // list, so the rule blocks again.
        row(list, 0).findViewById<View>(R.id.button).performClick()
        confirm()
        assertTrue(AdManager.readDisableList().isEmpty())
        assertTrue(blocked("http://ads.example.com/a/x.js"))
    }

    /** The bundled site list (text/website) turns adblock off for a listed domain alone, and only while the view shows it. */
    @Test
    fun bundledSiteListTurnsAdblockOffForListedDomainOnly() {
        // Starts on a private-network address that the site list does not name, so the rules apply
        // there. loadUrl then moves the same view onto a listed domain and back off it.
        val aty = Host.start()
        Host.waitFor { AdManager.ruleFileList.any { it.ID > 0 && it.size() > 0 } }
        Manager.load("http://192.168.1.1/")
        Host.idle()
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        // Asks the live client on each call, so the answer follows the page the view shows now
        // rather than the one it started with.
        fun blocks() = shadowOf(web).webViewClient.shouldInterceptRequest(web, req("http://ads.example.com/a/x.js")) != null
        assertTrue(blocks())
        web.loadUrl("http://www.alipay.com/")
        assertFalse(blocks())
        web.loadUrl(site)
        // Leaving the listed domain turns blocking back on, so the exemption does not stay with
        // the view.
        assertTrue(blocks())
    }

    /** Custom rules added, edited, deleted and exported in `dia:adblock`; closing writes custom.txt and the
     *  rules apply; saved as a rule file, the list is emptied and the file's rules apply. */
    @Test
    fun customRulesEditedInSetupDialogAreSavedAndApplied() {
        val aty = Host.start()
        // Granted so that the export and file-writing steps below can write to storage.
        shadowOf(aty.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Manager.load("dia:adblock")
        Host.idle()
        var dia = fragment<AdblockSetupDialog>(aty)
        // Row 1's switch flips the setting checked next: the blocked-count display goes off.
        row(dia.mSetList, 1).findViewById<View>(R.id.switch1).performClick()
        assertFalse(AppInfo.displayAdblockNum)
        val more = dia.mView.findViewById<View>(R.id.buttonMoreCustom)
        // Each pass opens the custom-rule menu, takes its first item to add a rule, and saves the
        // typed rule through the text editor.
        for (rule in listOf("||tracker.test^", "||pixel.test^")) {
            more.performClick(); Host.idle()
            click(popupList(), 0)
            editor(aty, rule)
        }
        // Row 1, the second rule, is replaced with a new text. Then row 0 is deleted and
        // confirmed, which leaves only the edited rule.
        click(dia.mCustomList, 1); click(popupList(), 0); editor(aty, "||beacon.test^")
        click(dia.mCustomList, 0); click(popupList(), 1); confirm()
        assertEquals(listOf("||beacon.test^"), dia.mCustomList.list.map { it.name })

        more.performClick(); Host.idle(); click(popupList(), 1)      // export
        // The exported file holds one rule per line, each ending in a newline.
        input("out.txt")
        assertEquals("||beacon.test^\n", File(AppInfo.outPath + "out.txt").readText())

        // Dismissing the dialog writes custom.txt. After that the edited rule blocks and the
        // deleted one no longer does.
        dia.dismiss(); Host.idle()
        assertEquals("||beacon.test^\n", File(AppInfo.adRulePath + "custom.txt").readText())
        assertTrue(blocked("http://beacon.test/a/b.gif"))
        assertFalse(blocked("http://tracker.test/a/b.gif"))

        Manager.load("dia:adblock"); Host.idle()
        dia = fragment(aty)
        // Reopening reads the saved rule back from custom.txt; the list fills in after the dialog
        // shows, hence the wait.
        Host.waitFor { dia.mCustomList.list.size == 1 }
        dia.mView.findViewById<View>(R.id.buttonMoreCustom).performClick(); Host.idle()
        click(popupList(), 2)                                          // new rule file
        input("mine.txt")
        // After the name is typed, an alert asks for confirmation; the wait makes sure it is up
        // before confirm taps its button.
        Host.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        confirm()
        dia.dismiss(); Host.idle()
        // Saving as a rule file moves the rules: custom.txt is left empty, a database row for the
        // new file exists, and the rule still blocks through that file.
        assertEquals("", File(AppInfo.adRulePath + "custom.txt").readText())
        assertNotNull(LitePal.where("name=?", "mine.txt").findFirst(AdSubscribeSql::class.java))
        assertTrue(blocked("http://beacon.test/a/b.gif"))
    }

    /** Rule files: subscribe by URL, update, edit a file's lines, switch off, import a local .txt, delete. */
    @Test
    fun ruleFilesSubscribedUpdatedEditedStoppedImportedDeleted() {
        val server = Host.server()
        var body = "||sub.test^\n"
        // Serves body at /sub.txt and 404 for every other path. body is read on each request, so
        // changing it later changes what an update downloads.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/sub.txt") MockResponse().setBody(body) else MockResponse().setResponseCode(404)
        }
        val aty = Host.start()
        shadowOf(aty.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Manager.load("dia:adblock"); Host.idle()
        // Row 2 of the setup list opens the rule-file list.
        click(fragment<AdblockSetupDialog>(aty).mSetList, 2)
        val files = fragment<AdblockRuleListDialog>(aty)
        val rows = files.listRule!!
        files.addButton.performClick(); Host.idle()
        // The add menu's first item subscribes to a URL typed into the input dialog.
        click(popupList(), 0)
        input(server.url("/sub.txt").toString())
        // The download finishes after the input closes, so the test waits both for the rule to
        // block and for the file's row to appear.
        Host.waitFor { blocked("http://sub.test/a/b.gif") && rows.list.any { it.name.startsWith("sub.txt") } }
        assertTrue(blocked("http://sub.test/a/b.gif"))
        // The index is looked up again at each use, because adding files changes the list.
        fun subRow() = rows.list.indexOfFirst { it.name.startsWith("sub.txt") }

        body = "||sub.test^\n||sub2.test^\n"
        // The update downloads the changed body again, which adds a second host.
        click(rows, subRow()); click(popupList(), 0)                   // update
        Host.waitFor { blocked("http://sub2.test/a/b.gif") }
        assertTrue(blocked("http://sub2.test/a/b.gif"))

        click(rows, subRow()); click(popupList(), 1)                   // edit
        val editor = fragment<AdblockRuleManagerDialog>(aty)
        Host.waitFor { editor.listRule.list.size == 2 }
        // Row 0 of the file's rules is replaced with a new host. Dismissing the editor saves the
        // file, so the new host blocks and the replaced one does not.
        click(editor.listRule, 0); click(popupList(), 0)
        input("||sub3.test^")
        editor.dismiss()
        Host.waitFor { blocked("http://sub3.test/a/b.gif") }
        assertFalse(blocked("http://sub.test/a/b.gif"))

        // Switching the file off stops all of its rules, the edited one included.
        row(rows, subRow()).findViewById<View>(R.id.switch1).performClick()   // off
        assertFalse(blocked("http://sub3.test/a/b.gif"))

        val dir = File(AppInfo.sdcard, "rules").apply { mkdirs() }
        File(dir, "local.txt").writeText("||local.test^\n")
        // The local file's folder is set as the file selector's folder, so the picker lists
        // local.txt.
        Configs.set("fileSelector", dir.path)
        files.addButton.performClick(); Host.idle()
        click(popupList(), 1)
        // The picker is the first list inside the latest dialog. The file's row is tapped, then
        // the choice is confirmed.
        val picker = find<IListView>(ShadowDialog.getLatestDialog().window!!.decorView)!!
        click(picker, picker.list.indexOfFirst { it.name == "local.txt" })
        confirm()
        Host.waitFor { blocked("http://local.test/a/b.gif") }
        assertTrue(blocked("http://local.test/a/b.gif"))

        // The id is read before deleting, because the database row is gone afterwards.
        val subId = LitePal.where("name=?", "sub.txt").findFirst(AdSubscribeSql::class.java)!!.id
        click(rows, subRow()); click(popupList(), 2); confirm()        // delete
        Host.waitFor { subRow() == -1 }
        // Deleting removes the downloaded file from disk as well as the row from the list.
        assertFalse(File(AppInfo.adRulePath + "sub.txt").exists())
        assertNull(LitePal.where("name=?", "sub.txt").findFirst(AdSubscribeSql::class.java))
        assertEquals(0, AdFile(subId).size())   // as a load started before the delete finds it: empty
    }

    /** The rule grammar AdUtils parses decides what pUrl blocks and which hide rules pElemList gives a page. */
    @Test
    fun ruleGrammar() {
        // A fresh AdFile takes each rule through put2 and then becomes the only rule file, so the
        // checks below see just these rules.
        val f = AdFile(-1)
        listOf(
            "||ads.example.com^", "@@||ads.example.com/allowed/", "|http://cdn.site.test/pop",
            "||media.test^\$script", "||img.test^\$~image", "||vid.test^\$media", "||tpads.test^\$third-party", "||dm.test^\$domain=site.test",
            "||ex.test^\$domain=site.test|~news.site.test", "||ey.test^\$domain=~other.test|site.test", "||xhr.test^\$xmlhttprequest",
            "/\\/ad[0-9]+\\.gif/", "site.test##.ad-box", "##.generic-ad", "! a comment"
        ).forEach { f.put2(it) {} }
        // Clearing both lists leaves no rule file and no disabled rule from an earlier test in
        // play.
        AdManager.ruleFileList.clear(); AdManager.ruleFileList.add(f); AdManager.disableList.clear()

        // domain anchor and exception
        assertTrue(blocked("http://ads.example.com/a/b.gif"))
        // The double-bar anchor matches the named host but not its parent domain.
        assertFalse(blocked("http://example.com/a/b.gif"))
        // The @@ exception wins over the block rule for URLs under its path.
        assertFalse(blocked("http://ads.example.com/allowed/b.gif"))
        // start anchor
        assertTrue(blocked("http://cdn.site.test/pop/1.js"))
        // A single-bar anchor matches only at the start of the URL, not where the same text sits
        // inside a query value.
        assertFalse(blocked("http://x.test/a?u=http://cdn.site.test/pop"))
        // type options: what the request's file is
        assertTrue(blocked("http://media.test/a/p.js"))
        // The type option is judged from the requested file: a .js file is a script, a .gif is
        // not.
        assertFalse(blocked("http://media.test/a/p.gif"))
        assertTrue(blocked("http://img.test/a/p.js"))
        // The negated image option blocks everything except an image.
        assertFalse(blocked("http://img.test/a/p.gif"))
        assertTrue(blocked("http://vid.test/a/c.flv"))
        // The media option covers a video file but not a script.
        assertFalse(blocked("http://vid.test/a/c.js"))
        // third-party and domain= options: which page asks
        assertTrue(blocked("http://tpads.test/a/p.js"))
        // A page on a subdomain of the requested host is not third-party, so the request passes.
        assertFalse(blocked("http://tpads.test/a/p.js", "http://www.tpads.test/"))
        assertTrue(blocked("http://dm.test/a/p.js"))
        // The domain option blocks only for pages under the listed domain; the default page is a
        // subdomain of it.
        assertFalse(blocked("http://dm.test/a/p.js", "http://other.test/"))
        // a domain list with exclusions: an excluded subdomain is spared, and a page on none of the listed domains too
        assertFalse(blocked("http://ex.test/a/p.js"))
        // The default page, news.site.test, is the excluded subdomain. A www page on the listed
        // domain is not excluded, so it is blocked.
        assertTrue(blocked("http://ex.test/a/p.js", "http://www.site.test/"))
        assertTrue(blocked("http://ey.test/a/p.js"))
        assertFalse(blocked("http://ey.test/a/p.js", "http://third.test/"))
        // regex
        assertTrue(blocked("http://x.test/ad12.gif"))
        // A rule between slashes is a regular expression: ad followed by digits matches, ad
        // followed by a letter does not.
        assertFalse(blocked("http://x.test/adx.gif"))
        assertEquals("/\\/ad[0-9]+\\.gif/", AdUtils.reg2String(f.r.first { it.k == 103 }))   // as the record shows it
        // reg2String rebuilds a parsed rule's source text, keeping the @@ of an exception and the
        // dollar option of a typed rule.
        assertEquals("@@||ads.example.com/allowed/", AdUtils.reg2String(f.wr.first()))
        assertEquals("||xhr.test^\$xmlhttprequest", AdUtils.reg2String(f.r.first { it.g == "7" }))
        // element hiding: the site's rule and the generic one
        assertEquals(setOf(".ad-box", ".generic-ad"), AdManager.pElemList(site)!!.map { it.e }.toSet())
        // A page on another site gets only the generic rule; the site-scoped one is left out.
        assertEquals(listOf(".generic-ad"), AdManager.pElemList("http://other.test/")!!.map { it.e })
    }
}

/** The user's part in the tests: taps on lists, popups, alerts, input dialogs, the text editor and
 *  the menu, and the request a page's engine makes. */
internal object UiSteps {

    /**
     * A sub-resource request with no main frame, redirect or gesture, carrying only its URL, as
     * shouldInterceptRequest receives one.
     */
    fun req(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The last matching fragment is taken, since the most recently added dialog comes last in the
     * manager's list.
     */
    inline fun <reified T> fragment(aty: BrowserActivity): T =
        aty.supportFragmentManager.fragments.filterIsInstance<T>().last()

    /** Runs [action] and returns the dialog it opens. */
    fun opens(action: () -> Unit): Dialog {
        // The count of shown dialogs is taken before the action, so any growth means the action
        // opened one. The assert fails the test if none appears.
        val n = ShadowDialog.getShownDialogs().size
        action()
        assertTrue(Host.waitFor { ShadowDialog.getShownDialogs().size > n })
        Host.idle()
        return ShadowDialog.getShownDialogs().last()
    }

    /**
     * Takes the first RecyclerView found depth-first in the latest dialog. With no such list the
     * non-null assertion throws.
     */
    fun popupList(): RecyclerView = find(ShadowDialog.getLatestDialog().window!!.decorView)!!

    inline fun <reified T : View> find(v: View): T? = find(v, T::class.java)

    fun <T : View> find(v: View, c: Class<T>): T? {
        if (c.isInstance(v)) return c.cast(v)
        // Checks the view itself first, then each child in order, depth-first, and returns the
        // first match.
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), c)?.let { return it }
        return null
    }

    /** Row [pos] of a list, laid out as on screen. */
    fun row(rv: RecyclerView, pos: Int): View {
        Host.idle()
        // A list that was never laid out has no view holders. Measuring it 1080 wide and at most
        // 1920 high and laying it out creates the rows that fit, so pos must fall within that
        // first screen.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        rv.layout(0, 0, 1080, rv.measuredHeight)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun click(rv: RecyclerView, pos: Int) {
        row(rv, pos).performClick()
        Host.idle()
    }

    /** The positive button of the latest alert. */
    fun confirm() {
        // Idles first, so the alert opened by the previous step is the latest dialog before its
        // button is pressed.
        Host.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
    }

    /** Types [text] (null: keeps what is offered) into the latest DiaUtils.input dialog and presses its enter button. */
    fun input(text: String?) {
        Host.idle()
        val v = ShadowDialog.getLatestDialog().window!!.decorView
        if (text != null) v.findViewById<EditText>(R.id.td0).setText(text)
        v.findViewById<View>(R.id.enter).performClick()
        Host.idle()
    }

    /** Types [text] into the open TextEditor and saves. */
    fun editor(aty: BrowserActivity, text: String) {
        val te = fragment<TextEditor>(aty)
        te.mRoot.findViewById<EditText>(R.id.td).setText(text)
        te.mView.findViewById<View>(R.id.buttonComplete).performClick()
        Host.idle()
    }

    /** Opens the menu (nav button 4) and taps its item [name]. */
    fun menu(aty: BrowserActivity, name: String) {
        aty.showMenu(); Host.idle()
        val m = fragment<MenuDia>(aty)
        // The menu's pages fill in after it opens. Waiting until some page holds the item avoids
        // searching lists that are still empty.
        Host.waitFor { m.nAdapter.list.any { (it.view as IListView).list.any { i -> i.name == name } } }
        // Uses the first page whose list holds the name, then that item's row within it.
        val lv = m.nAdapter.list.map { it.view as IListView }.first { it.list.any { i -> i.name == name } }
        click(lv, lv.list.indexOfFirst { it.name == name })
    }
}
