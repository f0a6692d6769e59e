/*
 * Robolectric tests of app start: the first start installs data and shows the welcome dialog,
 * later starts must neither install again nor ask again, and the search engine template is fetched
 * from the mock server. ShadowDialog.getLatestDialog reaches the dialogs the app shows by itself.
 */
package cn.wellalix

import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.widget.TextView
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.AdSubscribeSql
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.config.sql.UaSql
import cn.wellalix.utils.Configs
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun firstStartInstallsDataAndAsksWelcome() {
        val aty = Host.start(firstOpen = true)
        // Polled because the install completes after start returns. The UA and home item counts
        // are checked once it is done.
        assertTrue(Host.waitFor { LitePal.where("name=?", "adt").count(AdSubscribeSql::class.java) == 1 })
        assertEquals(4, LitePal.count(UaSql::class.java))
        assertEquals(10, LitePal.count(HomeItemSql::class.java))
        assertTrue(Configs.get("installVersion", 0) != 0)
        assertEquals("m:home", aty.cur()?.PAGE_URL)
        assertTrue(Host.texts(aty.window.decorView).containsAll(listOf("知乎", "计算器")))

        val welcome = ShadowDialog.getLatestDialog()
        val tips = welcome.findViewById<TextView>(R.id.ttTips).text as Spanned
        // URLSpan links are left out, so only links handled inside the app are counted; the tips
        // have two.
        val links = tips.getSpans(0, tips.length, ClickableSpan::class.java).filter { it !is URLSpan }
        assertEquals(2, links.size)
        // The first link opens a second dialog over the welcome dialog.
        links[0].onClick(welcome.findViewById(R.id.ttTips))
        Host.idle()
        val service = ShadowDialog.getLatestDialog()
        assertTrue(service !== welcome && service.isShowing)

        welcome.findViewById<android.view.View>(R.id.btnYes).performClick()
        Host.idle()
        assertFalse(welcome.isShowing)
        assertFalse(Configs.get("firstOpen", true))
        assertFalse(aty.isFinishing)
    }

    @Test
    fun laterStartKeepsDataAndNoClosesApp() {
        Host.start(firstOpen = true)
        val welcome = ShadowDialog.getLatestDialog()
        welcome.findViewById<android.view.View>(R.id.btnYes).performClick()
        // Clearing the shadow's record means getLatestDialog sees only dialogs from the next
        // start.
        ShadowDialog.reset()
        Host.start()
        assertEquals(null, ShadowDialog.getLatestDialog())
        // The second start leaves the UA count at 4, so the data was not installed twice.
        assertEquals(4, LitePal.count(UaSql::class.java))

        Configs.set("firstOpen", true)
        val aty = Host.start(firstOpen = true)
        // Declining with btnNo on the welcome dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.btnNo).performClick()
        assertTrue(aty.isFinishing)
    }

    @Test
    fun engineUpdateTakesOnlyATemplate() {
        val server = Host.server()
        server.enqueue(MockResponse().setBody("http://search.test/?q=%s"))
        Host.start()
        assertTrue(Host.waitFor { AppInfo.engineUrl == "http://search.test/?q=%s" })
        // takeRequest returns the first request received, which is the fetch of /engine.txt.
        assertTrue(server.takeRequest().requestLine.contains("/engine.txt "))

        server.enqueue(MockResponse().setBody("no template"))
        Host.start()
        // A fixed 1.5-second wait. A reply without a template then leaves engineUrl unchanged.
        Host.waitFor(1500) { false }
        assertEquals("http://search.test/?q=%s", AppInfo.engineUrl)
        server.shutdown()
    }
}
