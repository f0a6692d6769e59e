/*
 * Drives the browser's download feature end to end under Robolectric. A page's download request
 * goes through the tips dialog and becomes a DownloadSql row and a running task. The tests check
 * that task's progress, pause, resume, failure and completion in the database, the download
 * dialog's lists, the notification and the saved file. A MockWebServer built by serve answers each
 * test's files, records every request in ranges and can fail a path's first tries through
 * failFirst; the tests read both afterwards. The helpers wrap the user's steps: request starts a
 * download, doneDialog waits for the finish question, row reads the stored task, and button and
 * pick tap list rows and menus.
 */
package cn.wellalix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.DownloadSql
import cn.wellalix.dialog.DefaultSetupDialog
import cn.wellalix.dialog.DownloadDialog
import cn.wellalix.dialog.SetupDialog
import cn.wellalix.utils.DownloadUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.m3u8.M3u8DownloadTask
import cn.wellalix.utils.m3u8.OnDownloadListener
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.UDialog
import cn.nr19.u.UUrl
import cn.nr19.u.view.list.i.IListView
import cn.wellalix.UiSteps.find
import com.liulishuo.okdownload.StatusUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    /**
     * 200,000 bytes repeating every 251 values; since 251 does not divide the 8192-byte throttle
     * step, a chunk written at a wrong offset changes the bytes and the final array comparison
     * fails.
     */
    private val big = ByteArray(200_000) { (it % 251).toByte() }

    @Test
    fun pageDownloadRunsWithProgressPauseAndResume() {
        // slow throttles the body to 8192 bytes per 100 ms, so the 200,000 bytes take about 25
        // steps, roughly 2.5 s, long enough to pause in the middle.
        val server = serve(hashMapOf("/a.bin" to big), slow = true)
        val aty = startPage(server)
        val url = server.url("/a.bin").toString()
        // Calls the WebView's download listener as a page would, passing the real length so the
        // tips dialog can show a size.
        shadowOf(web(aty)).downloadListener.onDownloadStart(url, "UA", null, "application/octet-stream", big.size.toLong())
        Host.idle()
        val tips = ShadowDialog.getLatestDialog()
        // The dialog's first three texts are name, size and link; 200,000 / 1024 = 195.3125, shown
        // with two places as 195.31KB.
        assertEquals(listOf("a.bin", "195.31KB", url), Host.texts(tips.window!!.decorView).take(3))
        tips.findViewById<View>(R.id.downStart).performClick()
        // Waits until the row is running and has taken its total from the server before the
        // notification is read.
        assertTrue(Host.waitFor { row()?.state == 1 && row()!!.total == big.size.toLong() })
        val nm = shadowOf(aty.getSystemService(NotificationManager::class.java))
        assertEquals("有1个任务正在下载中", nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))

        // Opens the download dialog by its action string; it is then found as the fragment tagged
        // download.
        Manager.load("dia:download")
        Host.idle()
        val dia = aty.supportFragmentManager.findFragmentByTag("download") as DownloadDialog
        assertTrue(Host.waitFor { dia.listDownloadIng.get(0)?.button == "暂停" })
        assertEquals("a.bin|下载中", dia.listDownloadIng.get(0)!!.let { it.name + "|" + it.msg })
        // okdownload saves the offset now and then: a pause before the first save starts again from 0
        assertTrue(Host.waitFor { (StatusUtil.getCurrentInfo(url, AppInfo.downloadPath, "a.bin")?.totalOffset ?: 0) > 0 })
        // The row's button pauses the task; the same button, relabelled, resumes it on the next
        // click.
        button(dia.listDownloadIng, 0).performClick()
        assertTrue(Host.waitFor { row()?.state == 4 && dia.listDownloadIng.get(0)?.button == "继续" })
        button(dia.listDownloadIng, 0).performClick()
        // Resuming waits up to 20 s, as the throttled rest of the file still has to arrive.
        assertTrue(Host.waitFor(20000) { row()?.state == 8 })
        assertArrayEquals(big, File(AppInfo.downloadPath, "a.bin").readBytes())
        // the second request went on from where the pause left the file
        assertTrue(ranges.last().let { it.startsWith("GET /a.bin bytes=") && !it.startsWith("GET /a.bin bytes=0-") })
        // Once done, the task leaves the running list and shows in the finished list.
        assertTrue(Host.waitFor { dia.listDownloadComplete.get(0)?.msg == "完成" && dia.listDownloadIng.size() == 0 })
        // the list changes first; the notification is then cleared and the task asks whether to open the file
        val done = doneDialog()
        assertTrue(Host.texts(done.window!!.decorView).contains("a.bin 下载完成，是否打开"))
        assertEquals(0, nm.size())
        // Accepting the question opens the file, seen as the data of the next started activity.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertEquals(Uri.fromFile(File(AppInfo.downloadPath, "a.bin")), shadowOf(aty).nextStartedActivity.data)
        server.shutdown()
    }

    @Test
    fun finishedDownloadIsOpenedRenamedAndDeleted() {
        // Not slow: the 5-byte file finishes at once.
        val server = serve(hashMapOf("/a.txt" to "hello".toByteArray()))
        val aty = startPage(server)
        // a name whose percent sign starts no escape is offered as it is
        shadowOf(web(aty)).downloadListener.onDownloadStart(server.url("/a.txt").toString(), "UA", "attachment; filename=\"100% done.txt\"", "text/plain", 5)
        Host.idle()
        // The tips dialog of this first request is only checked and closed, so no task starts from
        // it.
        ShadowDialog.getLatestDialog().let { assertEquals("100% done.txt", it.findViewById<TextView>(R.id.downName).text.toString()); it.dismiss() }
        // Starts the real download under the name b.txt, which becomes the file name in the
        // download folder.
        request(aty, server.url("/a.txt").toString(), "text/plain", "b.txt")
        assertTrue(Host.waitFor { row()?.state == 8 })
        // Declining the open question leaves the finished row for the list to open.
        doneDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Manager.load("dia:download")
        Host.idle()
        val dia = aty.supportFragmentManager.findFragmentByTag("download") as DownloadDialog
        assertTrue(Host.waitFor { dia.listDownloadComplete.get(0)?.button == "打开" })
        val dir = AppInfo.downloadPath

        // The finished row's button opens the file under the name chosen in the tips dialog.
        button(dia.listDownloadComplete, 0).performClick()
        Host.idle()
        assertEquals(Uri.fromFile(File(dir, "b.txt")), shadowOf(aty).nextStartedActivity.data)

        // A tap on the row itself opens its menu; entry 0 renames both the row and the file on
        // disk.
        UiSteps.row(dia.listDownloadComplete, 0).performClick()
        pick(0) // rename
        val input = ShadowDialog.getLatestDialog()
        input.findViewById<EditText>(R.id.td0).setText("c.txt")
        input.findViewById<View>(R.id.enter).performClick()
        assertTrue(Host.waitFor { row()?.name == "c.txt" && dia.listDownloadComplete.get(0)?.name == "c.txt" })
        assertEquals("hello", File(dir, "c.txt").readText())
        assertFalse(File(dir, "b.txt").exists())

        UiSteps.row(dia.listDownloadComplete, 0).performClick()
        pick(2) // delete, with the file
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming removes the row and, as the next check shows, the file too.
        assertTrue(Host.waitFor { row() == null && dia.listDownloadComplete.size() == 0 })
        assertFalse(File(dir, "c.txt").exists())
        server.shutdown()
    }

    /** A paused download kept in a folder of its own goes on in that folder. */
    @Test
    fun aResumedDownloadStaysInItsFolder() {
        val server = serve(hashMapOf("/d.txt" to "hello".toByteArray()))
        startPage(server)
        val dir = AppInfo.downloadPath + "mine/"
        // A row written straight to the database as a paused task would be, with a folder of its
        // own under the download path; no tips dialog is involved.
        val sql = DownloadSql().apply { downloadUrl = server.url("/d.txt").toString(); name = "d.txt"; this.dir = dir; state = 4 }
        sql.save()
        // resume takes the row's id, which save assigned.
        DownloadUtils.resume(sql.id)
        assertTrue(Host.waitFor { row()?.state == 8 })
        // The file lands in mine/, not in the plain download path.
        assertEquals("hello", File(dir, "d.txt").readText())
        server.shutdown()
    }

    @Test
    fun failedDownloadRetriesAndSameUrlAsksFirst() {
        // Starts empty, so the first request gets 404; the dispatcher reads this same map on every
        // request, so adding to it later makes the file appear.
        val files = HashMap<String, ByteArray>()
        val server = serve(files, slow = true)
        val aty = startPage(server)
        val url = server.url("/a.bin").toString()
        request(aty, url, "application/octet-stream")
        assertTrue(Host.waitFor { row()?.state == 16 }) // the server answered 404
        Manager.load("dia:download")
        Host.idle()
        val dia = aty.supportFragmentManager.findFragmentByTag("download") as DownloadDialog
        assertTrue(Host.waitFor { dia.listDownloadIng.get(0)?.let { it.msg == "下载失败" && it.button == "重试" } == true })

        files["/a.bin"] = big
        // The failed row's button retries, now against the added file.
        button(dia.listDownloadIng, 0).performClick()
        assertTrue(Host.waitFor { row()?.state == 1 })
        // Asking again for a link that already has a row shows a question instead of starting a
        // new task.
        request(aty, url, "application/octet-stream")
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(Host.texts(ask.window!!.decorView).contains("下载任务已存在，是否重新下载？"))
        // Declining keeps the running task, so the database still holds one row after it finishes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(Host.waitFor(20000) { row()?.state == 8 })
        assertEquals(1, LitePal.count(DownloadSql::class.java))
        assertArrayEquals(big, File(AppInfo.downloadPath, "a.bin").readBytes())
        server.shutdown()
    }

    @Test
    fun nestedM3u8IsFetchedBySegmentRetriedAndMergedInOrder() {
        // Three segments of 3000, 3001 and 3002 bytes with different patterns, so a merge in the
        // wrong order or a missing part changes the result.
        val segs = (0..2).map { i -> ByteArray(3000 + i) { (it * (i + 3)).toByte() } }
        // master names hd/index.m3u8 relative to its own folder; the inner playlist mixes relative
        // names with an absolute path; /w has no end tag and names a gone.ts that is not served.
        val files = hashMapOf(
            "/v/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nhd/index.m3u8\n".toByteArray(),
            "/v/hd/index.m3u8" to "#EXTM3U\n#EXTINF:9.5,\nseg0.ts\n#EXTINF:9.5,\nseg1.ts\n#EXTINF:4,\n/v/hd/seg2.ts\n#EXT-X-ENDLIST\n".toByteArray(),
            "/v/hd/seg0.ts" to segs[0], "/v/hd/seg1.ts" to segs[1], "/v/hd/seg2.ts" to segs[2],
            "/w/index.m3u8" to "#EXTM3U\n#EXTINF:9.5,\na.ts\n#EXTINF:9.5,\ngone.ts\n".toByteArray(),
            "/w/a.ts" to segs[0],
            "/t/titled.m3u8" to "#EXTM3U\n#EXTINF:9.5,Intro\na.ts\n#EXTINF:4.0,Outro\nb.ts\n#EXT-X-ENDLIST\n".toByteArray(),
            "/t/a.ts" to segs[0], "/t/b.ts" to segs[2],
            "/o/one.m3u8" to "#EXTM3U\n#EXTINF:4,\nonly.ts\n#EXT-X-ENDLIST\n".toByteArray(), "/o/only.ts" to segs[1])
        // With the check in serve, the first two GETs of seg1 get 500 and the third is served.
        failFirst["/v/hd/seg1.ts"] = 2
        val server = serve(files)
        val aty = startPage(server)
        request(aty, server.url("/v/master.m3u8").toString(), "application/vnd.apple.mpegurl")
        assertTrue(Host.waitFor(20000) { row()?.state == 8 })
        val sql = row()!!
        assertTrue(sql.isM3u8)
        // cur and total count segments here, not bytes: three of three.
        assertEquals(3L, sql.cur)
        assertEquals(3L, sql.total)
        // seg1 was answered 500 twice before it came
        assertArrayEquals(segs[0] + segs[1] + segs[2], File(sql.dir, sql.name).readBytes())
        // the task asks whether to open the file once it is saved
        doneDialog().dismiss()

        // a segment that never comes: the fourth failure ends the task in the error state
        request(aty, server.url("/w/index.m3u8").toString(), "application/vnd.apple.mpegurl")
        assertTrue(Host.waitFor(20000) { row("index.m3u8")?.state == 16 })
        // gets counts only GETs, so HEAD requests do not add to the four tries.
        assertEquals(4, gets("/w/gone.ts"))

        // a title after the duration, and a playlist of a single segment
        request(aty, server.url("/t/titled.m3u8").toString(), "application/vnd.apple.mpegurl")
        assertTrue(Host.waitFor(20000) { row("titled.m3u8")?.state == 8 })
        // The titles after the durations are ignored; only a.ts and b.ts are merged, in playlist
        // order.
        assertArrayEquals(segs[0] + segs[2], row("titled.m3u8")!!.let { File(it.dir, it.name).readBytes() })
        doneDialog().dismiss()
        request(aty, server.url("/o/one.m3u8").toString(), "application/vnd.apple.mpegurl")
        assertTrue(Host.waitFor(20000) { row("one.m3u8")?.state == 8 })
        assertArrayEquals(segs[1], row("one.m3u8")!!.let { File(it.dir, it.name).readBytes() })
        server.shutdown()
    }

    /** Segments that arrive while the task is paused are counted, and resuming merges them. */
    @Test
    fun m3u8PausedWhileSegmentsArriveMergesOnResume() {
        // Two 100,000-byte segments; throttled, each takes about 13 steps of 100 ms, so both are
        // still in flight when the pause is set.
        val segs = (0..1).map { i -> ByteArray(100_000) { (it * (i + 5)).toByte() } }
        val server = serve(hashMapOf("/p/index.m3u8" to "#EXTM3U\n#EXTINF:9.5,\ns0.ts\n#EXTINF:9.5,\ns1.ts\n".toByteArray(),
            "/p/s0.ts" to segs[0], "/p/s1.ts" to segs[1]), slow = true)
        startPage(server)
        var done = false
        // The task is driven directly, without a DownloadSql row, so only its listener and fields
        // show progress.
        val task = M3u8DownloadTask()
        task.onListener = object : OnDownloadListener {
            override fun onComplete() { done = true }
            override fun onError(msg: String, exception: Exception?) {}
        }
        val out = File(AppInfo.downloadPath, "p.ts")
        task.start(server.url("/p/index.m3u8").toString(), out.path)
        // Both segments have been asked for before the pause, so both finish arriving while
        // paused.
        assertTrue(Host.waitFor { gets("/p/s0.ts") > 0 && gets("/p/s1.ts") > 0 })
        task.isPause = true
        // completeSize reaches 2 while paused, yet onComplete does not fire until the pause ends.
        assertTrue(Host.waitFor { task.completeSize == 2 })
        assertFalse(done)
        task.isPause = false
        assertTrue(Host.waitFor { done })
        assertArrayEquals(segs[0] + segs[1], out.readBytes())
        server.shutdown()
        // a segment named after a playlist whose address ends in a query sits in that playlist's folder
        assertEquals("http://h.test/live/seg0.ts", UUrl.newUrl("seg0.ts", "http://h.test/live/play?id=1"))
    }

    @Test
    fun aDialogSetNotToCloseOnOutsideTapsStaysOpen() {
        val aty = Host.start()
        // With isOutsideDismiss false, the dialog is expected to stay open after an outside tap.
        val dialog = UDialog(aty).apply { isOutsideDismiss = false }
        val shown = dialog.show(TextView(aty), Gravity.BOTTOM)!!
        val t = SystemClock.uptimeMillis()
        // An ACTION_UP at (-100, -100) lies outside the content, as a tap beside the dialog would.
        shown.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -100f, -100f, 0))
        Host.idle()
        assertTrue(shown.isShowing)
    }

    @Test
    fun downloaderSettingHandsTheUrlToAnotherApp() {
        val server = serve(hashMapOf())
        val aty = startPage(server)
        val url = server.url("/a.bin").toString()
        // Opens settings from the menu, then its general page by the setup_default label.
        SetUi.menu(aty, R.string.setup)
        SetUi.tap(SetUi.view(SetUi.shown<SetupDialog>(aty)), SetUi.str(R.string.setup_default))
        val general = SetUi.view(SetUi.shown<DefaultSetupDialog>(aty))
        // each label of the downloader setting hands the link to its own app
        for ((label, app) in listOf("System" to "com.android.providers.downloads.ui", "IDM+" to "idm.internet.download.manager.plus", "ADM" to "com.dv.adm")) {
            // Each pass picks one label in the downloader setting and then triggers a download;
            // the result is an ACTION_SEND to that app's package carrying the link, not a task.
            SetUi.tap(general, SetUi.str(R.string.setup_downloader))
            SetUi.tap(SetUi.dialog().window!!.decorView, label)
            shadowOf(web(aty)).downloadListener.onDownloadStart(url, "UA", null, "application/octet-stream", 1)
            Host.idle()
            val sent = shadowOf(aty).nextStartedActivity
            assertEquals(Intent.ACTION_SEND, sent.action)
            assertEquals(app, sent.`package`)
            assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Sets the downloader setting back to 0 after the loop; none of the three hand-offs made a
        // DownloadSql row.
        AppInfo.downloader = 0
        assertEquals(0, LitePal.count(DownloadSql::class.java))
        server.shutdown()
    }

    /**
     * Every request the server gets, as method, path and Range header (null when absent); guarded
     * by itself because the server dispatches on its own threads. JUnit makes a new instance per
     * test, so each test starts with this list and failFirst empty.
     */
    private val ranges = ArrayList<String>()
    /**
     * Maps a path to how many of its first GETs are answered 500.
     */
    private val failFirst = HashMap<String, Int>()

    /** How many times [path] was asked for (okdownload follows each GET of a missing file with a HEAD). */
    private fun gets(path: String) = synchronized(ranges) { ranges.count { it.startsWith("GET $path ") } }

    /** A local server for [files]: answers HEAD and Range requests as a file server does, 404 for the rest,
     *  and 500 to the first [failFirst] tries of a path. */
    private fun serve(files: HashMap<String, ByteArray>, slow: Boolean = false): MockWebServer {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before anything else, so gets already counts this request when the
                // failure check runs.
                synchronized(ranges) { ranges.add(request.method + " " + request.path + " " + request.getHeader("Range")) }
                // A missing path is answered 404 before the failure check, so failFirst only
                // affects paths that exist.
                val data = files[request.path] ?: return MockResponse().setResponseCode(404)
                // The check also applies to HEAD, using the GET count: with seg1 at 2, a HEAD
                // before any GET sees 0 ≤ 2 and gets 500.
                if (gets(request.path!!) <= (failFirst[request.path] ?: 0)) return MockResponse().setResponseCode(500)
                // HEAD returns only the length, with no body.
                if (request.method == "HEAD") return MockResponse().setHeader("Content-Length", data.size)
                val range = request.getHeader("Range")
                val r = if (range == null) MockResponse().setBody(Buffer().write(data)) else {
                    // A header bytes=100- splits into a = 100 and an empty b, so end is the last
                    // byte; for big this answers 206 with Content-Range bytes 100-199999/200000
                    // and 199,900 bytes.
                    val (a, b) = range.removePrefix("bytes=").split("-")
                    val end = if (b.isEmpty()) data.size - 1 else b.toInt()
                    MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $a-$end/${data.size}")
                        .setBody(Buffer().write(data.copyOfRange(a.toInt(), end + 1)))
                }
                // On a slow server, throttling applies to every response, full or partial.
                return if (slow) r.throttleBody(8192, 100, TimeUnit.MILLISECONDS) else r
            }
        }
        server.start()
        return server
    }

    private fun startPage(server: MockWebServer): BrowserActivity {
        // what the app fetches by itself is answered at once
        Host.server().dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404) }
        // Granted before start so the download folder can be written.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The activity opens the test server's page, so the web page whose listener the tests call
        // exists.
        return Host.start(Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html").toString())))
    }

    /** The page asks to download [url]; the user starts it from the tips dialog, named [name] there if given. */
    private fun request(aty: BrowserActivity, url: String, mimetype: String, name: String? = null) {
        // Length 0 is passed, so the size comes from the server.
        shadowOf(web(aty)).downloadListener.onDownloadStart(url, "UA", null, mimetype, 0)
        Host.idle()
        val tips = ShadowDialog.getLatestDialog()
        if (name != null) {
            tips.findViewById<View>(R.id.downName).performClick()
            Host.idle()
            // SetUi.input enters the name in the dialog that tapping the name opened.
            SetUi.input(name)
            assertEquals(name, tips.findViewById<TextView>(R.id.downName).text.toString())
        }
        tips.findViewById<View>(R.id.downStart).performClick()
        Host.idle()
    }

    /** The finished task's question whether to open its file, once it shows. */
    private fun doneDialog(): AlertDialog {
        // Polls until the newest dialog is an AlertDialog with a text ending in the finish
        // question, which shows only after the file is saved.
        assertTrue(Host.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d -> Host.texts(d.window!!.decorView).any { it.endsWith("下载完成，是否打开") } } == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The current page must be a WebPage whose view is MWebKt, or the casts throw.
     */
    private fun web(aty: BrowserActivity) = (aty.cur() as WebPage).mWeb as MWebKt

    /**
     * With no name, the first row of all is taken; tests that hold one task rely on that.
     */
    private fun row(name: String? = null): DownloadSql? = LitePal.findAll(DownloadSql::class.java).firstOrNull { name == null || it.name == name }

    /**
     * The action button of the row at pos, whose label the tests check in the lists.
     */
    private fun button(list: IListView, pos: Int): View = UiSteps.row(list, pos).findViewById<TextView>(R.id.button)

    /** Picks entry [i] of the small menu that just opened. */
    private fun pick(i: Int) {
        Host.idle()
        // The menu's list is the first IListView found among the newest dialog's views.
        UiSteps.row(find<IListView>(ShadowDialog.getLatestDialog().window!!.decorView)!!, i).performClick()
        Host.idle()
    }
}
