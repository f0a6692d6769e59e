/*
 * Shows a code-scanning view and returns the decoded text to the caller. Text arrives either from
 * the live scan callback or from an image chosen in the Matisse picker and passed to toParse.
 * Either way, the callback puts it under the "result" extra, sets result code 11 and finishes;
 * BrowserActivity reads that extra for its scan request without checking the result code.
 */
package cn.wellalix.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.os.Bundle
import android.view.View

import cn.wellalix.R
import cn.wellalix.widget.CusScanView

import com.gyf.immersionbar.ImmersionBar
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import me.imid.swipebacklayout.lib.app.SwipeBackActivity

class ScanActivity : SwipeBackActivity() {

    /**
     * Set in onCreate before any click or result can reach it.
     */
    private lateinit var mZxingView : CusScanView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        ImmersionBar.with(this)
            .navigationBarDarkIcon(false)
            .statusBarDarkFont(false)
            .fitsSystemWindows(false)
            .navigationBarColorInt(getColor(android.R.color.black))
            .init()
        mZxingView = findViewById(R.id.zxingview)
        mZxingView.synchLifeStart(this)
        // Both camera scans and parsed images end here.
        mZxingView.callback = {
            val intent = Intent()
            intent.putExtra("result",it)
            setResult(11,intent)
            finish()
        }
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        // The picker is opened with request code 1, which onActivityResult matches, and allows
        // only one selection.
        findViewById<View>(R.id.btnLocalPic).setOnClickListener {
            Matisse.from(this)
                .choose(MimeType.ofAll())
                .countable(true)
                .maxSelectable(1)
                .gridExpectedSize(300)
                .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(GlideEngine())
                .showPreview(false)
                .forResult(1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ( requestCode == 1 && resultCode == Activity.RESULT_OK ){
            // Index 0 is the single picked file, since maxSelectable is 1; cancelled picks are
            // ignored by the RESULT_OK check.
            mZxingView.toParse(Matisse.obtainPathResult(data)[0])
        }
    }


}
