/*
 * Hosts the browser screen. Creation applies night mode, styles the system bars, runs start-up and
 * adds a hidden search fragment and a visible frame fragment into the layout. When the frame
 * fragment reports it has loaded, the launching intent goes to getDataFromBrowser, and a home page
 * window opens only if that returns false. The back key runs through a fixed chain: floating
 * player, search, full screen, current page, window history, then closing a tab or exiting after a
 * second press. Scan results start a search; any other activity result goes once to
 * nResultListener.
 */
package cn.wellalix.activity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.Start
import cn.wellalix.config.type.DataType
import cn.wellalix.frame.FrameFt
import cn.wellalix.frame.SearchFt
import cn.wellalix.utils.AppTouchManager
import cn.wellalix.utils.DownloadUtils
import cn.wellalix.utils.FloatPlayerUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.PageUtils
import cn.nr19.u.J
import cn.nr19.u.UColor

import com.gyf.immersionbar.ImmersionBar
import com.umeng.analytics.MobclickAgent

class BrowserActivity : AppCompatActivity() , Browser {

    // 用户按下返回键的时间
    private var onDownEnterTime: Long = 0


    override var ctx: BrowserActivity= this

    /**
     * 搜索
     */
    override var mSearch: SearchFt? = null

    /**
     * 网页窗口集合
     */
    override var mFrame: FrameFt? = null


    /**
     * Holds the value getDataFromBrowser returned for the launching intent in the frame's load
     * callback; false means a home page window was opened instead.
     */
    override var isWakeUP = false

    /**
     * 回调事件，用于接收其他界面返回的结果
     */
    var nResultListener: ((requestCode : Int , resultCode : Int, data : Intent?) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 重新应用黑夜模式
        reloadNightMode()
        // 导航条颜色设置
        val iDrak = UColor.isDarkFont(getColor(R.color.back))
        ImmersionBar.with(this)
            .navigationBarDarkIcon(iDrak)
            .statusBarDarkFont(iDrak)
            .fitsSystemWindows(false)
            .navigationBarColorInt(getColor(R.color.back))
            .init()
        // 调用启动方法
        Start.r(this)
        // 初始化ui

        setContentView(R.layout.browser_start)
        // Must come after setContentView, since the fragments are added into R.id.browser from
        // that layout.
        initView()
    }
    override fun onResume() {
        super.onResume()
    }
    // The activity is singleTask: a link sent while it runs comes here instead of to onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        getDataFromBrowser(intent)
    }
    // 初始化ui
    fun initView(){
        mFrame = FrameFt.newItem()
        // Windows can only be added once the frame fragment has loaded, so the launching intent is
        // handled here rather than in onCreate.
        mFrame?.nLoadCallbackEvent = {
            isWakeUP = getDataFromBrowser(intent)
            if ( !isWakeUP ) addWindow(PageUtils.getHomePage())
        }
        mSearch = SearchFt()
        // commitAllowingStateLoss does not throw if state was already saved, but the transaction
        // can then be lost on restore.
        supportFragmentManager.beginTransaction()
            .add(R.id.browser,mSearch!!)
            .add(R.id.browser,mFrame!!)
            .hide(mSearch!!)
            .show(mFrame!!)
            .commitAllowingStateLoss()
    }

    // 监听按键
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Each step below consumes the press and stops the chain, so the earlier checks take
        // priority over page and window navigation.
        if ( keyCode == KeyEvent.KEYCODE_BACK ){
            // 判断是否存在小窗口对象
            if ( FloatPlayerUtils.onBack() ) return true
            // 判断是否存在搜索页面
            if ( mSearch!!.isVisible ){
                // Closing the search overlay takes precedence over anything in the page.
                hideSearch()
                return true
            }
            // 判断全屏状态并退出
            if ( Manager.getFullScreenView() != null ){
                Manager.closeFullScreen()
                return true
            }
            // 获取当前页面，并判断拦截情况
            if ( cur()?.onBack() == true )return true
            // 检测当前窗口是否可回退，如果不可以则判断当前窗口数量
            if ( win() == null ) {
                finish()
                return true
            }
            // Page history is used before any tab is closed.
            if ( win()!!.canGoBack() ) {
                win()!!.goBack()
                return true
            }
            // 回退失败，检测窗口数
            if ( winSize() >1 ){
                // With several tabs, a first press shows a hint and stamps the time; a second
                // within 1300 ms closes the tab. Example: press at t, press again at t+1000, then
                // t+1300 > t+1000, so delWindow(-1) runs.
                if ( (onDownEnterTime+1300) < System.currentTimeMillis() ) {
                    App.echo("再点击一次关闭本标签")
                    onDownEnterTime = System.currentTimeMillis()
                }
                else {
                    delWindow(-1)
                }
                return true
            }else{
                // With one tab the window is 700 ms, and the time is stamped on every press, so
                // only two presses less than 700 ms apart finish the activity.
                if ( (onDownEnterTime+700) < System.currentTimeMillis() ) {
                    App.echo(getString(R.string.tips_click2exit))
                }
                else {
                    finish()
                }
                onDownEnterTime = System.currentTimeMillis()
                return true
            }
        }else
            return super.onKeyDown(keyCode, event)
    }
    //处理图片选择界面等页面的回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //处理二维码扫描结果
        if (requestCode == DataType.ACTIVITY_SCAN) {
            //以扫描结果进行搜索
            if (null == data) return
            if ( J.empty2(data.getStringExtra("result")) ) return
            Manager.search(data.getStringExtra("result") ?: "null")
        } else {
            // The listener is cleared after one call, so each registration receives exactly one
            // result.
            nResultListener?.let {
                it(requestCode,resultCode,data)
                nResultListener = null
            }
        }
    }

    /**
     * Null events are dropped with false; others are reported to AppTouchManager before normal
     * dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if ( ev != null ) {
            AppTouchManager.onTouch(ev)
            return super.dispatchTouchEvent(ev)
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        // Download setup here is paired with DownloadUtils.kill in onDestroy.
        DownloadUtils.inin(this)
        //友盟
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        // Ends the analytics session begun in onStart.
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        DownloadUtils.kill()
    }
}
