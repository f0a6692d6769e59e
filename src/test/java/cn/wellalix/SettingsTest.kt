/*
 * Robolectric tests walk the settings dialogs as a user would, tapping rows found by their text
 * and flipping switches. Each then checks two things: that Configs or the LitePal tables hold the
 * new value, and that a page opened afterwards, or the activity itself, applies it. AppInfo is one
 * object shared by every test in the run, so restore sets its switches back after each test. SetUi
 * and Host helpers find, lay out and tap views, and wait for work that runs later.
 */
package cn.wellalix

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.wellalix.SetUi.flip
import cn.wellalix.SetUi.shown
import cn.wellalix.SetUi.str
import cn.wellalix.SetUi.tap
import cn.wellalix.SetUi.view
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.NavConfigItem
import cn.wellalix.config.sql.UaSql
import cn.wellalix.config.sql.WebsiteSql
import cn.wellalix.dialog.AdblockSetupDialog
import cn.wellalix.dialog.DefaultSetupDialog
import cn.wellalix.dialog.SetupDialog
import cn.wellalix.dialog.UaManagerDialog
import cn.wellalix.dialog.UiSetupDialog
import cn.wellalix.dialog.WebsiteDialog
import cn.wellalix.frame.nav.NavButton
import cn.wellalix.page.local.NavBtnSetupView
import cn.wellalix.utils.Configs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /** AppInfo is one object for the whole run: put back what these tests switch. */
    @After
    fun restore() {
        AppInfo.enableJavascript = true
        AppInfo.enableThirdCookie = true
        AppInfo.enableSSLSafeCheup = false
        AppInfo.enableAdblock = true
        AppInfo.fullscreenMode = false
        AppInfo.noPic = false
        AppInfo.nightMode = false
        AppInfo.ua = ""
        AppInfo.navConfig = NavConfigItem().apply { u1 = 1; u2 = 2; u3 = 3; u4 = 4; v1 = 2; v2 = 7; v3 = 3; v4 = 8; v5 = 10 }
    }

    private fun statusBarShown(aty: cn.wellalix.activity.BrowserActivity): Boolean {
        val c = aty.window.decorView.windowInsetsController!!
        // getRequestedVisibleTypes is called by reflection, and its bit mask is tested against the
        // statusBars bit. A nonzero result means the status bar is requested visible.
        return (c.javaClass.getMethod("getRequestedVisibleTypes").invoke(c) as Int) and android.view.WindowInsets.Type.statusBars() != 0
    }

    /**
     * Lays the view out first, so rows bound late are included in the collected texts.
     */
    private fun shows(v: android.view.View, t: String): Boolean { SetUi.lay(v); return Host.texts(v).contains(t) }

    @Test
    fun generalSwitchesAreSavedAndReadByTheNextPage() {
        val aty = Host.start()
        // JavaScript on, third-party cookies off (as a user left them), SSL check off
        AppInfo.enableJavascript = true; AppInfo.enableThirdCookie = false; AppInfo.enableSSLSafeCheup = false; AppInfo.enableAdblock = true
        SetUi.menu(aty, R.string.setup)
        tap(view(shown<SetupDialog>(aty)), str(R.string.setup_default))
        val general = view(shown<DefaultSetupDialog>(aty))
        flip(general, str(R.string.setup_enableJs))
        flip(general, str(R.string.setup_enableThirdCookie))
        flip(general, str(R.string.setup_web2ssl))

        // Each fallback passed to Configs.get is the opposite of the expected value, so a key that
        // was never written fails the check.
        assertFalse(Configs.get("enableJavascript", true))
        assertTrue(Configs.get("enableThirdCookie", false))
        assertTrue(Configs.get("enableSSLSafeCheup", false))
        tap(view(shown<SetupDialog>(aty)), str(R.string.adblock))
        val ad = view(shown<AdblockSetupDialog>(aty))
        var onOff: android.widget.Switch? = null
        // The adblock switch is found by the prefix of its text. It is polled with a fresh layout
        // on each try because the row may bind late.
        Host.waitFor { SetUi.lay(ad); onOff = SetUi.find(ad, android.widget.Switch::class.java) { it.text.startsWith(str(R.string.adblock_open)) }; onOff != null }
        onOff!!.performClick()
        assertFalse(Configs.get("enableAdblock", true))

        // A page opened after the changes proves its WebView settings and config read the saved
        // values.
        val web = SetUi.web(aty, "http://setup.test/").mWeb as MWebKt
        assertFalse(web.settings.javaScriptEnabled)
        assertTrue(web.config.enableThirdCookie)
        assertTrue(web.config.enableSSLSafeCheup)
        assertFalse(web.config.enableAdblock)
    }

    @Test
    fun uiPageAppliesFullScreenNoPicAndNavButtons() {
        val aty = Host.start()
        SetUi.menu(aty, R.string.setup)
        val setup = shown<SetupDialog>(aty)
        tap(view(setup), str(R.string.setup_ui))
        val ui = view(shown<UiSetupDialog>(aty))
        assertTrue(statusBarShown(aty))
        flip(ui, str(R.string.setup_ui_fullScreenMode))
        flip(ui, str(R.string.noPicMode))
        // the list binds its rows again (as when it scrolls): the switch keeps, and shows, its new state
        SetUi.find(ui, androidx.recyclerview.widget.RecyclerView::class.java)!!.adapter!!.notifyDataSetChanged()
        SetUi.lay(ui)
        assertTrue(SetUi.find(ui, android.widget.Switch::class.java) { it.text.toString() == str(R.string.setup_ui_fullScreenMode) }!!.isChecked)
        assertTrue(Configs.get("enableFullMode", false))
        assertTrue(Configs.get("noPicMode", false))
        // the nav buttons page: the 2nd button becomes "bookmarks" (function 11)
        tap(view(shown<UiSetupDialog>(aty)), str(R.string.setup_ui_navbarSet))
        // The nav buttons page has the address m:naver, and full-screen has taken effect by the
        // time it shows.
        Host.waitFor { aty.cur()?.PAGE_URL == "m:naver" }
        assertFalse("status bar hidden in full screen", statusBarShown(aty))
        val naver = SetUi.find(aty.window.decorView, NavBtnSetupView::class.java)!!
        // Clicking button u2 opens a popup of functions, and its row "书签" picks function 11.
        naver.findViewById<android.view.View>(R.id.u2).performClick()
        Host.idle()
        tap(SetUi.dialog().window!!.decorView, "书签")
        // navConfig is stored as JSON text, so the new choice appears as "u2":11.
        assertTrue(Configs.get("navConfig", "").contains("\"u2\":11"))
        val bt2 = aty.findViewById<NavButton>(R.id.bt2)
        // The nav bar's second button takes the new type without the activity restarting.
        assertTrue(Host.waitFor { bt2.type == 11 })
    }

    @Test
    fun nightModeSwitchTurnsTheAppNight() {
        val aty = Host.start()
        SetUi.menu(aty, R.string.setup)
        tap(view(shown<SetupDialog>(aty)), str(R.string.setup_ui))
        val ui = view(shown<UiSetupDialog>(aty))
        var night: android.widget.Switch? = null
        // The switch is matched by its exact text and polled with a fresh layout.
        Host.waitFor { SetUi.lay(ui); night = SetUi.find(ui, android.widget.Switch::class.java) { it.text.toString() == str(R.string.setup_ui_nightMode) }; night != null }
        // no idling after: the host's own restart of the activity (AppCompat under Robolectric) is not part of the app
        night!!.performClick()
        assertTrue(Configs.get("enableNightMode", false))
        // Besides the saved flag, AppCompat's process-wide default night mode becomes
        // MODE_NIGHT_YES.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun userAgentsAddedEditedChosenAndDeleted() {
        val aty = Host.start()
        // A page is opened first so that the later UA choice can be seen reloading it.
        SetUi.web(aty, "http://ua.test/")
        // the UA menu item lists the UAs; its last row opens the manager
        SetUi.menu(aty, R.string.uasetup)
        // The manager row of the UA menu opens UaManagerDialog.
        tap(SetUi.dialog().window!!.decorView, str(R.string.manager))
        val manager = shown<UaManagerDialog>(aty)
        manager.addButton.performClick()
        Host.idle()
        // SetUi.input fills the name, then the value, and the UaSql row keeps that value under
        // that name.
        SetUi.input("Phone", "PhoneUA/1")
        assertEquals("PhoneUA/1", LitePal.where("name=?", "Phone").findFirst(UaSql::class.java)!!.value)
        // Tapping a row opens its menu. Edit changes the name and the value in one input.
        tap(view(manager), "Phone")
        tap(SetUi.dialog().window!!.decorView, str(R.string.edit))
        SetUi.input("Phone2", "PhoneUA/2")
        assertEquals("PhoneUA/2", LitePal.where("name=?", "Phone2").findFirst(UaSql::class.java)!!.value)
        assertTrue(shows(view(manager), "Phone2"))

        SetUi.menu(aty, R.string.uasetup)
        // Picking a UA from the menu sets AppInfo.ua.
        tap(SetUi.dialog().window!!.decorView, "Phone2")
        assertEquals("PhoneUA/2", AppInfo.ua)
        // the open page is reloaded with it
        assertTrue(Host.waitFor { ((aty.cur() as? cn.nr19.mbrowser.view.main.pageview.web.WebPage)?.mWeb as? MWebKt)?.settings?.userAgentString == "PhoneUA/2" })

        tap(view(manager), "Phone2")
        tap(SetUi.dialog().window!!.decorView, str(R.string.delete))
        (SetUi.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        // Both the table row and the manager's list lose the entry.
        assertEquals(0, LitePal.where("name=?", "Phone2").count(UaSql::class.java))
        assertFalse(shows(view(manager), "Phone2"))
    }

    @Test
    fun siteSettingsAreAppliedWhenThatHostLoads() {
        val aty = Host.start()
        SetUi.web(aty, "http://site.test/a")
        SetUi.menu(aty, R.string.websiteSetup)
        val site = view(shown<WebsiteDialog>(aty))
        // Tapping the "UA：" row opens an input for this site's UA.
        tap(site, "UA：")
        SetUi.input("SiteUA/1")
        // Switch labels are built from string resources, such as the "disable" text plus "
        // JavaScript".
        flip(site, str(R.string.disable) + " JavaScript")
        flip(site, str(R.string.noPicMode))
        // The settings are saved under the page's host, site.test, not under the full URL.
        val sql = LitePal.where("host=?", "site.test").findFirst(WebsiteSql::class.java)!!
        assertEquals("SiteUA/1", sql.ua)
        assertTrue(sql.disableJavascript && sql.enableNoPicMode)

        // Another path on the same host gets all three site settings.
        val there = (SetUi.web(aty, "http://site.test/b").mWeb as MWebKt).settings
        assertEquals("SiteUA/1", there.userAgentString)
        assertFalse(there.javaScriptEnabled)
        assertTrue(there.blockNetworkImage)
        // A different host keeps the global UA and JavaScript on.
        val elsewhere = (SetUi.web(aty, "http://other.test/").mWeb as MWebKt).settings
        assertNotEquals("SiteUA/1", elsewhere.userAgentString)
        assertTrue(elsewhere.javaScriptEnabled)
    }

    @Test
    fun setupClearsCacheAndOpensAbout() {
        val aty = Host.start()
        // A file placed in the cache directory shows whether clearing really deletes files.
        val cached = java.io.File(aty.cacheDir, "page.cache").apply { writeText("x") }
        SetUi.menu(aty, R.string.setup)
        tap(view(shown<SetupDialog>(aty)), str(R.string.setup_clearCache))
        // Clearing asks for confirmation first; the enter button confirms it.
        SetUi.dialog().window!!.decorView.findViewById<android.view.View>(R.id.enter).performClick()
        assertTrue(Host.waitFor { !cached.exists() })

        tap(view(shown<SetupDialog>(aty)), str(R.string.setup_about))
        // About is the internal page m:about, and one of its texts starts with the app name.
        assertTrue(Host.waitFor { aty.cur()?.PAGE_URL == "m:about" })
        assertTrue(Host.texts(aty.cur()!!.requireView()).any { it.startsWith(str(R.string.app_name)) })
    }
}
