/*
 * Robolectric tests of finding videos among a page's requests and playing them in the floating
 * player. Each test gets its own MockWebServer holding the video and opens the activity on a page
 * address from that server. sniffAndOpen feeds two requests through the page's WebView client,
 * waits until the nav button switches to the video list and returns the opened VideoScreenDialog.
 * row, more and click then act on that dialog and on the player.
 */
package cn.wellalix

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.dialog.VideoScreenDialog
import cn.wellalix.utils.FloatPlayerUtils
import cn.nr19.dkplayer.VmPlayer
import cn.nr19.dkplayer.vm.VmCompleteVue
import cn.nr19.dkplayer.vm.VmDefaultVue
import cn.nr19.dkplayer.vm.VmSpeed
import cn.nr19.dkplayer.vm.VmTinyVue
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListView
import cn.wellalix.UiSteps.find
import cn.wellalix.UiSteps.req
import com.google.android.exoplayer2.Player
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import xyz.doikki.videoplayer.player.BaseVideoView
import xyz.doikki.videoplayer.player.VideoView

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private lateinit var server: MockWebServer
    private lateinit var aty: BrowserActivity
    private lateinit var url: String

    @Before
    fun page() {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Only the video address answers, with the short body "video"; the page itself and the
            // script get a 404.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/v/movie.mp4") MockResponse().setBody("video") else MockResponse().setResponseCode(404)
        }
        server.start()
        // what the app fetches by itself is answered at once
        Host.server().dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404) }
        FloatPlayerUtils.vmPlayer = null // the float belongs to an earlier test's activity
        // The activity starts from an ACTION_VIEW intent on the page address, the way a link
        // handed over by another app opens.
        aty = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html").toString())))
        url = server.url("/v/movie.mp4").toString()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun sniffedVideoOpensFromTheNavButtonAndPlaysInTheFloat() {
        val dia = sniffAndOpen()
        // The list holds exactly two texts, the file name and the full address, so the sniffed
        // script is not listed as a video.
        assertEquals(listOf("movie.mp4", url), Host.texts(dia.dialog!!.window!!.decorView))
        row(dia).findViewById<View>(R.id.btnPlay).performClick()
        Host.idle()
        // Choosing play closes the dialog.
        assertFalse(dia.isAdded)
        val p = FloatPlayerUtils.vmPlayer!!
        assertEquals(url, p.nUrl)
        assertTrue(FloatPlayerUtils.frame!!.isShown)
        // the player fetched the video from the page's server and plays it
        assertTrue(Host.waitFor { p.currentPlayState == VmPlayer.STATE_PLAYING })
    }

    @Test
    fun videoDialogCopiesHandsOffAndDownloads() {
        // Each action reopens the dialog through sniffAndOpen, which feeds the two requests in
        // again.
        more(sniffAndOpen(), 0) // copy
        val clip = aty.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clip.primaryClip!!.getItemAt(0).text.toString())

        more(sniffAndOpen(), 3) // play in another app
        val sent = shadowOf(aty).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals(url, sent.dataString)

        row(sniffAndOpen()).findViewById<View>(R.id.btnDownload).performClick()
        Host.idle()
        // The download dialog begins with the file name, a size of 0B and the address.
        assertEquals(listOf("movie.mp4", "0B", url), Host.texts(ShadowDialog.getLatestDialog().window!!.decorView).take(3))
    }

    @Test
    fun floatControllerButtonsDoTheirJobsAndBackLeavesFullScreenFirst() {
        row(sniffAndOpen()).findViewById<View>(R.id.btnPlay).performClick()
        Host.idle()
        val p = FloatPlayerUtils.vmPlayer!!
        assertTrue(Host.waitFor { p.currentPlayState == VmPlayer.STATE_PLAYING })
        val bar = find(p, VmDefaultVue::class.java)!!

        // Two presses of the bar's play button pause and then resume playback.
        click(bar, R.id.btnPlay)
        assertEquals(VmPlayer.STATE_PAUSED, p.currentPlayState)
        click(bar, R.id.btnPlay)
        assertEquals(VmPlayer.STATE_PLAYING, p.currentPlayState)

        click(bar, R.id.btnSpeed)
        val speed = find(p, VmSpeed::class.java)!!
        assertTrue(speed.isShown)
        click(speed, R.id.t15)
        assertEquals(1.5f, p.speed)
        assertTrue(speed.findViewById<View>(R.id.t15).isSelected)
        assertEquals("1.5", bar.findViewById<TextView>(R.id.btnSpeed).text.toString())

        click(bar, R.id.btnTiny)
        assertTrue(p.isTinyScreen)
        assertEquals(230, FloatPlayerUtils.frame!!.layoutParams.width) // 230 dp at density 1
        click(find(p, VmTinyVue::class.java)!!, R.id.btnFullScreen)
        assertFalse(p.isTinyScreen)
        assertEquals(AppInfo.width, FloatPlayerUtils.frame!!.layoutParams.width)

        click(bar, R.id.btnFull)
        assertTrue(p.isFullScreen)
        assertFalse(FloatPlayerUtils.frame!!.isShown)
        // The current page is kept so the checks after the back key can show that back only left
        // full screen. onKeyDown returning true means the key was consumed.
        val page = aty.cur()
        assertTrue(aty.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        Host.idle()
        assertFalse(p.isFullScreen)
        assertTrue(FloatPlayerUtils.frame!!.isShown)
        assertTrue(page === aty.cur())

        // the media engine reaches the end: replay starts it again
        engine(p).onPlaybackStateChanged(Player.STATE_ENDED)
        Host.idle()
        assertEquals(VmPlayer.STATE_PLAYBACK_COMPLETED, p.currentPlayState)
        click(find(p, VmCompleteVue::class.java)!!, R.id.btnRePlay)
        assertTrue(Host.waitFor { p.currentPlayState == VmPlayer.STATE_PLAYING })

        click(bar, R.id.btnBack) // close
        assertEquals(VmPlayer.STATE_IDLE, p.currentPlayState)
        assertFalse(FloatPlayerUtils.frame!!.isShown)
    }

    @Test
    fun videoAddressIsFoundInTextAlsoWithALonePercentSign() {
        // In the second text the % in "50%}" is not followed by two hex digits, so it is no
        // escape, and the address must still be found.
        assertEquals(listOf("http://v.test/a.m3u8"), UUrl.getVideoUrlReg("src=http://v.test/a.m3u8", null))
        assertEquals(listOf("http://v.test/a.m3u8"), UUrl.getVideoUrlReg("a{width:50%} src=http://v.test/a.m3u8", null))
    }

    /** The page loads a script and a video; the nav button that the video raises opens the video list. */
    private fun sniffAndOpen(): VideoScreenDialog {
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        // seen is taken before the two requests, so the wait below also holds on later calls, when
        // entries from earlier calls are already in the list.
        val seen = web.nResList.size
        // The script and the video go through shouldInterceptRequest the way the page's own
        // subresource loads would; the page itself is never loaded.
        for (u in listOf(server.url("/a.js").toString(), url)) shadowOf(web).webViewClient.shouldInterceptRequest(web, req(u))
        val bt = aty.mFrame!!.mNav.mButtonList[AppInfo.videoScreenChangeButton]
        // the resources are listed in the background; the button's list is read once they are
        assertTrue(Host.waitFor { web.nResList.size == seen + 2 && bt.function == "page:showVideoScreenDialog" })
        bt.performClick()
        // Only a resumed VideoScreenDialog counts, so a dialog that is still attached but not
        // resumed is never returned.
        assertTrue(Host.waitFor { aty.supportFragmentManager.fragments.any { it is VideoScreenDialog && it.isResumed } })
        return aty.supportFragmentManager.fragments.first { it is VideoScreenDialog && it.isResumed } as VideoScreenDialog
    }

    /** Picks entry [i] of the row's "more" menu. */
    private fun more(dia: VideoScreenDialog, i: Int) {
        row(dia).findViewById<View>(com.wwwie.wow.R.id.btnMore).performClick()
        Host.idle()
        // The menu opens as the latest dialog, and entry i of its list is clicked.
        UiSteps.row(find(ShadowDialog.getLatestDialog().window!!.decorView, IListView::class.java)!!, i).performClick()
        Host.idle()
    }

    /**
     * Row 0 of the dialog's list is the sniffed video, the only one listed.
     */
    private fun row(dia: VideoScreenDialog) = UiSteps.row(find(dia.dialog!!.window!!.decorView, IListView::class.java)!!, 0)

    private fun click(v: View, id: Int) {
        v.findViewById<View>(id).performClick()
        // Idling lets posted work finish before the next assertion reads the state.
        Host.idle()
    }

    /** The player's media engine (player-exo's ExoMediaPlayer, a Player.Listener of the device's player). */
    private fun engine(p: VideoView): Player.Listener =
        BaseVideoView::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }.get(p) as Player.Listener
}
