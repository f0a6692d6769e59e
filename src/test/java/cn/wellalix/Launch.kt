/*
 * Builds an intent from the url system property, starts the app through Host and lets the main
 * looper run for two seconds. It then saves a PNG of the window and prints the current page
 * address and the visible texts, plus those of the latest dialog if it is still showing.
 */
package cn.wellalix

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/**
 * The app's start here (not a test): `mvn test -Dtest=Launch [-Durl=https://…]` starts BrowserActivity from the
 * launcher intent, or from a VIEW intent for the given URL, writes target/launch.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi") // a phone's screen density
class Launch {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                     else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Only the exact value "true" makes it a first start.
        val aty = Host.start(intent, firstOpen = System.getProperty("firstOpen") == "true")
        Host.waitFor(2000) { false }
        val root = aty.window.decorView
        shot(root, File("target/launch.png"))
        println("page: " + aty.cur()?.PAGE_URL)
        println("texts: " + Host.texts(root))
        // Only the latest dialog is checked, and only while it has not been dismissed.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            shot(it.window!!.decorView, File("target/launch-dialog.png"))
            println("dialog: " + Host.texts(it.window!!.decorView))
        }
    }

    private fun shot(v: View, f: File) {
        // Sizes are raised to at least 1 because createBitmap refuses a zero width or height,
        // which a view that was never laid out has.
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + f.absolutePath)
    }
}
