package cn.wellalix

import android.content.Intent
import android.os.Looper
import cn.wellalix.activity.BrowserActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsHome() {
        Robolectric.setupContentProvider(com.liulishuo.okdownload.OkDownloadProvider::class.java)
        val aty = Robolectric.buildActivity(BrowserActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(aty.cur()?.PAGE_URL)
    }
}
