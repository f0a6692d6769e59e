/*
 * Keeps process-wide state and helpers in App's companion: the application context, the current
 * BrowserActivity in aty, and two EasyThread executors, one single-threaded and one with ten
 * threads. onCreate fills ctx and both executors, so thread, thread2, getString and getColor only
 * work after it has run. UI helpers such as echo and the loading dialog post through uiThread,
 * which needs aty to be set and not destroyed.
 */
package cn.wellalix.config

import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cc.duduhuo.applicationtoast.AppToast

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.nr19.u.Fun
import cn.nr19.u.J

import com.lzh.easythread.EasyThread

import org.litepal.LitePal

class App : Application() {
    companion object {
        lateinit var ctx:Context
        /**
         * Assigned elsewhere; while it is null, uiThread drops its work, and uiThread2 drops work
         * sent from background threads.
         */
        var aty: BrowserActivity?=null
        /**
         * Single-thread executor, so tasks passed to thread run one at a time in the order they
         * were submitted.
         */
        lateinit var nEasyThread: EasyThread
        /**
         * Fixed pool of ten threads, so tasks passed to thread2 may run in parallel.
         */
        lateinit var nEasyThread2: EasyThread

        /**
         * Read and written only inside uiThread blocks, so only on aty's UI thread.
         */
        private var mLoadingDialog: AlertDialog? = null

        fun thread(
            l:()->Unit
        ){
            nEasyThread.execute {
                l()
            }
        }
        fun thread(
            name:String,
            l:()->Unit
        ){
            // The name is set on the shared executor, not on this one task.
            nEasyThread.setName(name)
            thread(l)
        }

        fun thread2(
            l:()->Unit
        ){
            nEasyThread2.execute {
                l()
            }
        }

        @JvmStatic
        fun uiThread(l:(aty: BrowserActivity)->Unit) {
            // While no live BrowserActivity is registered, the work is dropped, not queued.
            if (aty == null) return
            if (aty!!.isDestroyed) return
            aty?.runOnUiThread {
                l(aty!!)
            }
        }

        fun uiThread2(
            l:()->Unit
        ){
            // On the main thread the block runs at once; otherwise it is posted to aty and lost if
            // aty is null.
            if (Fun.isMainThread()) {
                l()
                return
            }
            aty?.runOnUiThread {
                l()
            }
        }

        @JvmStatic
        fun log(vararg t: Any?){
            // 非空参数以逗号拼接，数组参数逐项展开
            var s = ""
            for (o in t) {
                if (o != null) {
                    if (o is Array<*>) {
                        for (item in o) {
                            s = s + "," + item
                        }
                    } else {
                        s = s + "," + o
                    }
                }
            }
            // Example: log("a", null, arrayOf(1, 2)) logs ",a,1,2" under the tag "mlog", with a
            // leading comma before every value; null items inside an array print as "null".
            Log.i("mlog",s)
        }

        fun getString(i:Int):String{
            return ctx.getString(i)
        }

        fun getColor(i:Int):Int{
            return ctx.getColor(i)
        }

        @JvmStatic
        fun echo(text:String?){
            // Nothing is shown when J.empty2 returns true or when uiThread has no live
            // BrowserActivity.
            if (J.empty2(text)) return
            uiThread {
                AppToast.showToast(text)
            }
        }

        fun showLoadingDialog(vararg tips: String){
            uiThread{
                // Only one loading dialog exists at a time; a call made while one is open does
                // nothing, even with different tips.
                if (mLoadingDialog != null){
                    return@uiThread
                }
                val builder = AlertDialog.Builder(aty!!, R.style.Translucent_NoTitle)
                val view = View.inflate(aty, R.layout.dialog_loading, null)
                builder.setView(view).setCancelable(false)
                mLoadingDialog = builder.create()
                mLoadingDialog!!.show()
                // Only the first tip is used.
                if (tips.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.text).text = tips[0]
                }
                mLoadingDialog!!.window?.setBackgroundDrawableResource(R.color.transparent)
                val window = mLoadingDialog!!.window
                val attributes = window!!.attributes
                // An alpha of 0.8 makes the whole dialog window partly see-through over its
                // transparent background.
                attributes.alpha = 0.8f
                window.attributes = attributes
            }
        }

        fun closeLoadingDialog(){
            uiThread{
                if (mLoadingDialog != null && mLoadingDialog!!.isShowing){
                    mLoadingDialog!!.dismiss()
                }
                // The reference is cleared even if the dialog was already hidden, so the next
                // showLoadingDialog builds a new one.
                mLoadingDialog = null
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ctx = baseContext
        AppToast.init(this)
        LitePal.initialize(this)
        // Both executors are lateinit, so this must run before any call to thread or thread2.
        nEasyThread = EasyThread.Builder.createSingle().build()
        nEasyThread2 = EasyThread.Builder.createFixed(10).build()
    }
}
