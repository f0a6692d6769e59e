package cn.wellalix

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.DownloadSql
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun probe() {
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                println("PROBE req " + request.path + " " + request.headers)
                return when (request.path) {
                    "/a.bin" -> MockResponse().setBody(Buffer().write(body))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val aty = Host.start(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html").toString())))
        val web = (aty.cur() as WebPage).mWeb as MWebKt
        val url = server.url("/a.bin").toString()
        shadowOf(web).downloadListener.onDownloadStart(url, "UA", null, "application/octet-stream", body.size.toLong())
        Host.idle()
        val tips = ShadowDialog.getLatestDialog()
        println("PROBE tips " + Host.texts(tips.window!!.decorView))
        tips.findViewById<View>(R.id.downStart).performClick()
        Host.idle()
        Host.waitFor(8000) { LitePal.findAll(DownloadSql::class.java).any { it.state == 8 || it.state == 16 } }
        println("PROBE rows " + LitePal.findAll(DownloadSql::class.java).map { "${it.id} ${it.name} ${it.state} ${it.cur}/${it.total} ${it.dir} ${it.downloadId}" })
        println("PROBE path " + AppInfo.downloadPath + " " + File(AppInfo.downloadPath).list()?.toList())
        val t = com.liulishuo.okdownload.DownloadTask.Builder(url, File(AppInfo.downloadPath)).setFilename("b.bin").build()
        t.execute(object : com.liulishuo.okdownload.core.listener.DownloadListener1() {
            override fun taskStart(task: com.liulishuo.okdownload.DownloadTask, model: com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model) {}
            override fun retry(task: com.liulishuo.okdownload.DownloadTask, cause: com.liulishuo.okdownload.core.cause.ResumeFailedCause) {}
            override fun connected(task: com.liulishuo.okdownload.DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {}
            override fun progress(task: com.liulishuo.okdownload.DownloadTask, currentOffset: Long, totalLength: Long) {}
            override fun taskEnd(task: com.liulishuo.okdownload.DownloadTask, cause: com.liulishuo.okdownload.core.cause.EndCause, realCause: Exception?, model: com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model) {
                println("PROBE end $cause"); realCause?.printStackTrace(System.out)
            }
        })
        Host.idle()
        println("PROBE dialog " + Host.texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }
}
