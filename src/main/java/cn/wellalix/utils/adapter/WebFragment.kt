/*
 * Shows a page in an MWebKt nested in a SwipeRefreshLayout inside a FrameLayout root. newItem
 * stores the URL in the arguments bundle, and onStart reads it back, reloads the config for it and
 * loads it. Web events drive the refresh control: pull-to-refresh is enabled only at the top of
 * the page, and the spinner follows load progress. Pause, resume and view teardown are forwarded
 * to the web view.
 */
package cn.wellalix.utils.adapter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.wellalix.config.App
import cn.wellalix.utils.Manager
import cn.nr19.mbrowser.view.main.pageview.web.c.WebEvent
import cn.nr19.mbrowser.view.main.pageview.web.mvue.MWebKt

class WebFragment : Fragment() {

    private lateinit var mWeb: MWebKt
    private lateinit var mRoot: FrameLayout
    private lateinit var mSwipe: SwipeRefreshLayout

    /**
     * Copied into mWeb during onCreateView, so it must be set before the view is created; a later
     * change is not passed on.
     */
    var touchSlideStateListener: ((Boolean) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        App.log("aa")
        mRoot = FrameLayout(inflater.context)

        //创建webview
        mWeb = MWebKt(inflater.context,object: WebEvent(){

            // Pull-down refresh is enabled only when the page is at the top, and any scroll
            // disables it so that dragging down mid-page scrolls the page instead.
            override fun scrollToTop() {
                App.uiThread {
                    mSwipe.isEnabled = true
                }
            }

            override fun scroll(contentHeight: Float, curPosition: Float) {
                App.uiThread{
                    mSwipe.isEnabled = false
                }
            }


            override fun onProgressChanged(webView: View?, i: Int) {
                super.onProgressChanged(webView, i)
                App.uiThread {
                    // For example, progress 60 shows the spinner and 100 hides it.
                    mSwipe.isRefreshing = i < 100
                }
            }

            // A non-null URL is passed to Manager.load with an empty referer in place of null and
            // reported as handled; a null URL returns false.
            override fun onNewUrl(webView: View?, url: String?,referer: String?): Boolean {
                if (url != null) {
                    Manager.load(url,referer ?: "")
                    return true
                }
                return false
            }
        })

        mSwipe = SwipeRefreshLayout(inflater.context)
        mSwipe.addView(mWeb)

        App.log("bb")

        //下拉刷新
        mSwipe.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mWeb.reload()
            }
        })

        App.log("cc")

        mRoot.addView(mSwipe)

        App.log("dd", mWeb)
        mWeb.nRequestDisallowInterceptTouchEventListener = touchSlideStateListener
        App.log("ee")

        // 返回一个Layout
        return mRoot
    }


    companion object{
        /**
         * 创建一个新的Fragment条目
         */
        fun newItem(url: String): WebFragment {
            // The URL is stored under "url", the key onStart reads.
            var fragment = WebFragment()
            fragment.arguments = Bundle()
            fragment.arguments!!.putString("url",url)
            return fragment
        }
    }

    override fun onStart() {
        super.onStart()
        // Both !! throw if the fragment was not built through newItem.
        var url = arguments!!.getString("url")!!

        // onStart runs on every start, so the page is reconfigured and loaded again each time.
        mWeb.ininConfig(mWeb.config.reloadConfig(url))
        mWeb.loadUrl(url )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mRoot.removeAllViews()
        mWeb.onKill()
    }

    override fun onPause() {
        super.onPause()
        mWeb.onPause()
    }

    override fun onResume() {
        super.onResume()
        mWeb.onResume()
    }
}
