/*
 * Robolectric tests of the browser's tools: the translate dialog and page translation, reader
 * mode, the foldable page-source view, reading a QR code from a picked image, and the path of a
 * picked image. Each test starts the main activity with Host.start, drives it through SetUi and
 * waits with Host.waitFor, whose Boolean result the asserts check. No page is really loaded, so
 * where the app asks a web page for its html, answerHtml replies through the page's JavaScript
 * bridge.
 */
package cn.wellalix

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt
import cn.nr19.u.USystem
import cn.wellalix.SetUi.shown
import cn.wellalix.SetUi.tap
import cn.wellalix.SetUi.view
import cn.wellalix.activity.ScanActivity
import cn.wellalix.dialog.FanyiDialog
import cn.wellalix.page.local.LocalPage
import cn.wellalix.page.mso.MsoPage
import cn.wellalix.page.reader.ReaderPage
import cn.wellalix.widget.CodeFormat.CodeFormatListView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboCursor
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    /** The page engine answers the app's html request through the page's JavaScript bridge. */
    private fun answerHtml(web: MWebKt, html: String) {
        // Waits until the last script run on the page mentions htmlCallback, the sign that the app
        // has asked for the html; a reply sent before that would answer a request not yet made.
        Host.waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("htmlCallback") == true }
        val bridge = shadowOf(web).getJavascriptInterface("mbrowser")
        // getJavascriptInterface gives the registered object as a plain Object, so htmlCallback is
        // looked up by reflection and called with the html as its only String argument.
        bridge.javaClass.getMethod("htmlCallback", String::class.java).invoke(bridge, html)
        Host.idle()
    }

    @Test
    fun translateSendsTheTextInTheChosenLanguagesAndShowsTheResult() {
        val server = Host.server()
        var down = true
        server.dispatcher = object : Dispatcher() {
            // While down is true, every request gets a 500. Afterwards only a request line with
            // the translate path gets the JSON, whose trans_result dst is the expected text, and
            // anything else gets a 404.
            override fun dispatch(request: RecordedRequest) =
                if (down) MockResponse().setResponseCode(500)
                else if (request.requestLine.contains("/api/trans/vip/translate?")) MockResponse().setBody("""{"from":"en","to":"zh","trans_result":[{"src":"salt & pepper","dst":"盐和胡椒"}]}""")
                else MockResponse().setResponseCode(404)
        }
        val aty = Host.start()
        SetUi.menu(aty, R.string.fanyi)            // on the home page: the translate dialog
        val dia = view(shown<FanyiDialog>(aty))
        dia.findViewById<View>(R.id.yi1).performClick(); Host.idle()
        tap(SetUi.dialog().window!!.decorView, "英文")
        dia.findViewById<View>(R.id.yi2).performClick(); Host.idle()
        tap(SetUi.dialog().window!!.decorView, "中文")
        assertEquals("英文", dia.findViewById<TextView>(R.id.yi1).text.toString())
        // A space and an ampersand check how the query is encoded: "salt & pepper" must travel as
        // q=salt+%26+pepper.
        dia.findViewById<TextView>(R.id.td).text = "salt & pepper"
        // the service fails once: the button comes back for another try
        dia.findViewById<View>(R.id.yi).performClick()
        assertTrue(Host.waitFor { dia.findViewById<TextView>(R.id.yi).text.toString() == SetUi.str(R.string.yi) })
        down = false
        dia.findViewById<View>(R.id.yi).performClick()

        val result = dia.findViewById<TextView>(R.id.result)
        assertTrue(Host.waitFor { result.text.toString() == "盐和胡椒" })
        var line = ""
        // takeRequest blocks until a recorded request is there. This walks the requests in arrival
        // order, skipping those the app makes on its own, until the first request line that names
        // translate.
        while (!line.contains("translate")) line = server.takeRequest().requestLine
        assertTrue(line, line.contains("api.fanyi.baidu.com/api/trans/vip/translate?q=salt+%26+pepper&from=en&to=zh"))

        // on a web page the menu item runs the bundled page-translation script
        val web = SetUi.web(aty, "http://fanyi.test/").mWeb as MWebKt
        SetUi.menu(aty, R.string.fanyi)
        // Only the script marker is checked, since the page is never loaded and no translated text
        // can appear.
        assertTrue(Host.waitFor { shadowOf(web).lastEvaluatedJavascript?.contains("google_translate_element") == true })
        server.shutdown()
    }

    @Test
    fun readerModeShowsThePageContentInReadHtml() {
        val aty = Host.start()
        val page = SetUi.web(aty, "http://read.test/chapter")
        SetUi.menu(aty, R.string.readMode)
        var reader: ReaderPage? = null
        Host.waitFor { reader = aty.cur() as? ReaderPage; reader != null }
        val rweb = reader!!.mWeb
        // The reader's WebView gets its template through loadDataWithBaseURL. With the chapter
        // address as the base URL, relative links in the content resolve against the source page.
        val tpl = shadowOf(rweb).lastLoadDataWithBaseURL
        assertEquals("http://read.test/chapter", tpl.baseUrl)
        assertTrue(tpl.data.contains("function setContent"))

        // Robolectric's WebView never finishes loading by itself, so the template's page-finished
        // event is sent by hand before the source page answers with its html.
        shadowOf(rweb).webViewClient.onPageFinished(rweb, "http://read.test/chapter")
        // The html puts a site menu outside the content div and a script inside it, so the checks
        // below can tell extraction apart from copying the whole body.
        answerHtml(page.mWeb as MWebKt, "<head><title>c</title></head><body><div class=\"nav\">Site menu</div>" +
            "<div id=\"content\"><p>Chapter one text.</p><script>track()</script></div></body>")
        assertTrue(Host.waitFor { shadowOf(rweb).lastEvaluatedJavascript?.startsWith("setContent(") == true })
        val js = shadowOf(rweb).lastEvaluatedJavascript
        assertTrue(js, js.contains("Chapter one text."))
        assertFalse(js, js.contains("Site menu") || js.contains("track()"))
    }

    @Test
    fun pageSourceIsAFoldableTree() {
        val aty = Host.start()
        val page = SetUi.web(aty, "http://code.test/")
        SetUi.menu(aty, R.string.code)
        // The source view opens as a new page whose address is m:code?sign= followed by the web
        // page's PAGE_SIGN, which ties it to the page it reads.
        Host.waitFor { aty.cur()?.PAGE_URL == "m:code?sign=" + page.PAGE_SIGN }
        answerHtml(page.mWeb as MWebKt, "<head><title>T</title></head><body><div id=\"box\"><p>one</p><p>two</p></div></body>")
        val tree = SetUi.find((aty.cur() as LocalPage).requireView(), CodeFormatListView::class.java)!!
        Host.waitFor { tree.getList().isNotEmpty() }
        // findViewHolderForAdapterPosition finds only rows the RecyclerView has laid out, so the
        // list goes through SetUi.lay before each click.
        SetUi.lay(tree)
        val open = tree.getList().indexOfFirst { it.isOpen }
        val rows = tree.getList().size
        assertTrue(tree.getList().joinToString { it.text.toString() }, open >= 0 && tree.getList().any { it.text.toString().contains("body") })

        tree.findViewHolderForAdapterPosition(open)!!.itemView.performClick()      // fold
        assertFalse(tree.getList()[open].isOpen)
        assertTrue(tree.getList().size < rows)
        SetUi.lay(tree)
        tree.findViewHolderForAdapterPosition(open)!!.itemView.performClick()      // unfold
        assertTrue(tree.getList()[open].isOpen)
        assertEquals(rows, tree.getList().size)
    }

    /**
     * Native graphics give Bitmaps real pixels, which the PNG encoding and the QR decoding of the
     * file need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanReadsTheQrCodeOfAPickedImageAndSearchesIt() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val aty = Host.start()
        aty.findViewById<View>(R.id.btnScan).performClick()
        Host.idle()
        val scanIntent = shadowOf(aty).nextStartedActivityForResult
        // The main activity starts the scan for a result under this request code. The same started
        // intent is handed back below together with the scan's result.
        assertEquals(11, scanIntent.requestCode)
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanIntent.intent).setup().get()

        scan.findViewById<View>(R.id.btnLocalPic).performClick()
        val pick = shadowOf(scan).nextStartedActivityForResult
        // The zxing writer turns the text into a 300 by 300 bit matrix. Each true cell becomes a
        // black pixel and each false cell a white one.
        val m = QRCodeWriter().encode("qr words", BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val png = File(app.cacheDir, "qr.png")
        FileOutputStream(png).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))

        // The code is read asynchronously, so the test waits until the scan screen finishes.
        assertTrue(Host.waitFor { scan.isFinishing })
        val back = shadowOf(scan).resultIntent
        assertEquals("qr words", back.getStringExtra("result"))
        shadowOf(aty).receiveResult(scanIntent.intent, shadowOf(scan).resultCode, back)
        assertTrue(Host.waitFor { (aty.cur() as? MsoPage)?.PAGE_KEYWORD == "qr words" })
    }

    @Test
    fun aPickedImageWithNoRowGivesNoPath() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).setCursor(uri, RoboCursor().apply { setColumnNames(listOf(MediaStore.Images.Media.DATA)); setResults(arrayOf()) })
        // getIntentPath gives null, not an exception, when the query for the picked item finds no
        // row.
        assertNull(USystem.getIntentPath(app, Intent().setData(uri)))
    }
}
