package cn.wellalix

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.recyclerview.widget.RecyclerView
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.dialog.VideoScreenDialog
import cn.wellalix.utils.FloatPlayerUtils
import cn.nr19.dkplayer.VmController
import cn.nr19.dkplayer.vm.VmCompleteVue
import cn.nr19.dkplayer.vm.VmDefaultVue
import cn.nr19.dkplayer.vm.VmSpeed
import cn.nr19.dkplayer.vm.VmTinyVue
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.view.list.i.IListView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    @Test
    fun probe() {
        val server = MockWebServer()
        server.start()
        Host.server()
        val aty = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html").toString())))
        val url = server.url("/v/movie.mp4").toString()
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request(server.url("/a.js").toString()))
        shadowOf(web).webViewClient.shouldInterceptRequest(web, request(url))
        val bt = aty.mFrame!!.mNav.mButtonList[AppInfo.videoScreenChangeButton]
        println("PROBE waited " + Host.waitFor { bt.function == "page:showVideoScreenDialog" })
        bt.performClick()
        Host.waitFor(1000) { aty.supportFragmentManager.fragments.any { it is VideoScreenDialog } }
        val dia = aty.supportFragmentManager.fragments.first { it is VideoScreenDialog } as VideoScreenDialog
        println("PROBE dialog " + Host.texts(dia.dialog!!.window!!.decorView))
        val list = find(dia.dialog!!.window!!.decorView, IListView::class.java)!!
        item(list, 0).findViewById<View>(R.id.btnPlay).performClick()
        Host.idle()
        val p = FloatPlayerUtils.vmPlayer!!
        println("PROBE player " + p.nUrl + " state " + p.currentPlayState + " float " + (FloatPlayerUtils.frame?.visibility) + " parent " + FloatPlayerUtils.frame?.parent)
        Host.waitFor(2000) { false }
        println("PROBE player state " + p.currentPlayState + " playing " + p.isPlaying)
        val def = find(p, VmDefaultVue::class.java)!!
        def.findViewById<View>(R.id.btnPlay).performClick(); Host.idle()
        println("PROBE after play " + p.currentPlayState)
        def.findViewById<View>(R.id.btnSpeed).performClick(); Host.idle()
        val speed = find(p, VmSpeed::class.java)!!
        println("PROBE speed vis " + speed.visibility)
        speed.findViewById<View>(R.id.t15).performClick(); Host.idle()
        println("PROBE speed " + speed.findViewById<View>(R.id.t15).isSelected + " " + (def.findViewById<View>(R.id.btnSpeed) as android.widget.TextView).text + " vis " + speed.visibility)
        def.findViewById<View>(R.id.btnTiny).performClick(); Host.idle()
        println("PROBE tiny " + p.isTinyScreen + " w " + p.layoutParams.width + " frame " + FloatPlayerUtils.frame!!.layoutParams.width)
        val tiny = find(p, VmTinyVue::class.java)!!
        tiny.findViewById<View>(R.id.btnFullScreen).performClick(); Host.idle()
        println("PROBE untiny " + p.isTinyScreen + " w " + p.layoutParams.width + " " + AppInfo.width)
        def.findViewById<View>(R.id.btnFull).performClick(); Host.idle()
        println("PROBE full " + p.isFullScreen + " float " + FloatPlayerUtils.frame!!.visibility)
        println("PROBE back " + aty.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        Host.idle()
        println("PROBE after back full " + p.isFullScreen + " float " + FloatPlayerUtils.frame!!.visibility + " page " + aty.cur()?.PAGE_URL)
        val complete = find(p, VmCompleteVue::class.java)!!
        complete.findViewById<View>(R.id.btnRePlay).performClick(); Host.idle()
        println("PROBE replay " + p.currentPlayState)
        def.findViewById<View>(R.id.btnBack).performClick(); Host.idle()
        println("PROBE exit " + p.currentPlayState + " float " + FloatPlayerUtils.frame!!.visibility)
        server.shutdown()
    }

    private fun request(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun item(list: RecyclerView, pos: Int): View {
        Host.idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun <T : View> find(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }
}
