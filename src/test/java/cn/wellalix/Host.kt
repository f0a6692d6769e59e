/*
 * Runs BrowserActivity under Robolectric's paused main looper and gives the tests three tools
 * around it: idle() drains the tasks queued on the main thread, waitFor() repeats that until a
 * condition holds or time runs out, and texts() gathers the visible text of a view tree. server()
 * is meant to run before start(), so the app's first requests already go to the mock server.
 * start() returns the activity resumed, with its looper drained.
 */
package cn.wellalix

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.wellalix.activity.BrowserActivity
import com.liulishuo.okdownload.OkDownloadProvider
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (the launcher or a VIEW intent) under Robolectric, and points the
 * JVM's HTTP proxy setting at a local MockWebServer, so every request the app makes by itself lands there.
 */
object Host {

    fun server(): MockWebServer {
        val server = MockWebServer()
        // start() picks the port, so hostName and port are read only after it.
        server.start()
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
        // the X5 SDK fetches its own config over https
        System.setProperty("https.proxyHost", server.hostName)
        System.setProperty("https.proxyPort", server.port.toString())
        return server
    }

    /** A later start unless [firstOpen]: the welcome dialog was accepted before. */
    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), firstOpen: Boolean = false): BrowserActivity {
        // commit() writes synchronously, so the flag is stored before the activity reads it during
        // creation.
        if (!firstOpen) RuntimeEnvironment.getApplication().getSharedPreferences("setup", Context.MODE_PRIVATE)
            .edit().putBoolean("firstOpen", false).commit()
        // Android creates the libraries' content providers before the activity; Robolectric leaves it to the caller.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        // setup() runs create, start, postCreate, resume and visible, and idle() then runs
        // whatever those callbacks posted.
        val aty = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        idle()
        return aty
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds (background threads finish their work), at most [ms]. */
    fun waitFor(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return true
            // The sleep gives background threads time to post their results before the next
            // idle().
            Thread.sleep(20)
        }
        // One last check after the deadline; a timeout gives false rather than throwing, so a
        // caller such as Launch can use waitFor(2000) { false } simply to run the looper for two
        // seconds.
        return done()
    }

    /** The texts that the visible views under [v] show. */
    fun texts(v: View, out: MutableList<String> = ArrayList()): MutableList<String> {
        // A hidden view drops its whole subtree, children included; texts come out depth-first,
        // each parent before its children.
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }
}
