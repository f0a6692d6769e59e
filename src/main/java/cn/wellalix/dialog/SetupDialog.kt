/*
 * Shows a settings menu as a list whose clicks either open a sub-dialog, load a page through
 * Manager, or offer cache clearing. The constructor registers an onCreateCompleteEvent callback
 * that builds the EdListView, wires its click handler, fills the items on a background thread and
 * refreshes the list on the UI thread. Any sub-dialog opened from here gets a listener that
 * dismisses this dialog when its parent-exit event fires. showCacheClear asks which kinds of data
 * to clear, then clears them using two temporary WebViews and the process-wide WebView storage.
 */
package cn.wellalix.dialog

import android.view.View
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewDatabase
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.third.DataCleanManagerUtils
import cn.nr19.u.UFile
import cn.nr19.u.UView
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView

class SetupDialog: DiaPage3() {
    init {
        onCreateCompleteEvent = {
            val view = EdListView(ctx)
            view.inin()
            view.nAdapter?.apply {
                // Items are matched by their displayed name against the same string resources used
                // to build them. A name with no case leaves dpage null, so the ?. calls below do
                // nothing.
                setOnItemClickListener { adapter, v, i ->
                    var dpage: DiaPage3? = null
                    val item = view.get(i)
                    when(item.name){
                        App.getString(R.string.setup_ui)->{
                            dpage = UiSetupDialog()
                        }
                        App.getString(R.string.setup_default)->{
                            dpage = DefaultSetupDialog()
                        }
                        App.getString(R.string.adblock)->{
                            dpage = AdblockSetupDialog()
                        }
                        App.getString(R.string.script_setup)->{
                            dpage = ScriptDialog()
                        }
                        App.getString(R.string.setup_clearCache)->{
                            showCacheClear()
                        }
                        App.getString(R.string.setup_help)->{
                            Manager.load(getString(R.string.helpUrl))
                            dismiss()
                        }
                        App.getString(R.string.setup_about)->{
                            Manager.load("m:about")
                            dismiss()
                        }
                    }
                    // The show call runs on the UI thread, using the fragment manager of the
                    // object App.uiThread passes in.
                    App.uiThread {
                        dpage?.setExitPatentDialogEventListener {
                            this@SetupDialog.dismiss()
                        }
                        dpage?.show(it.supportFragmentManager,null)
                    }
                }
            }
            setName("设置")
            setView(view)
            App.thread {
                // Items are added off the UI thread and only become visible after re() runs on the
                // UI thread below.
                view.add(EdListItem(5, App.getString(R.string.setup_ui)))
                view.add(EdListItem(5, App.getString(R.string.setup_default)))
                view.add(EdListItem(5, App.getString(R.string.adblock)))
                view.add(EdListItem(5, App.getString(R.string.script_setup)))
                // This item has no case in the click handler, so clicking it does nothing.
                view.add(EdListItem(8, App.getString(R.string.other)))
                view.add(EdListItem(5, App.getString(R.string.setup_clearCache)))
                view.add(EdListItem(5, App.getString(R.string.setup_help)))
                view.add(EdListItem(5, App.getString(R.string.setup_about)))
                App.uiThread {
                    view.re()
                }
            }
        }
    }



    fun showCacheClear(){
        val view = View.inflate(ctx, R.layout.dia_setup_delcache, null)
        DiaUtils.newView(view){ dia,act->
            view.findViewById<View>(com.wwwie.wow.R.id.enter).setOnClickListener {
                dia.dismiss()
                // These WebViews exist only to call their per-instance clear methods. Both are
                // destroyed below, whichever boxes are checked.
                val wv = WebView(act)
                val fafawv = WebView(act)
                // Each checkbox is handled on its own. With none checked, the WebViews are simply
                // destroyed and the message still shows.
                if (UView.getChecBox(view,R.id.cache).isChecked){
                    wv.clearCache(true)
                    wv.clearMatches()
                    wv.clearHistory()
                    fafawv.clearCache(true)
                    fafawv.clearMatches()
                    fafawv.clearHistory()
                    // Deleting the cache files runs in the background, so the message at the end
                    // can appear before that deletion finishes.
                    App.thread {
                        act.externalCacheDir?.let { it1 -> UFile.clear(it1) }
                        act.externalCacheDir?.let { it1 -> UFile.clear(it1) }
                        DataCleanManagerUtils.clearAllCache(App.aty)
                    }
                }
                if (UView.getChecBox(view,R.id.form).isChecked){
                    wv.clearFormData()
                    fafawv.clearFormData()
                    // WebStorage and WebViewDatabase are process-wide, so these calls affect every
                    // WebView in the app and not just the two above.
                    WebStorage.getInstance().deleteAllData()
                    val ins = WebViewDatabase.getInstance(context)
                    ins.clearFormData()
                    ins.clearHttpAuthUsernamePassword()
                }
                if (UView.getChecBox(view,R.id.ssl).isChecked){
                    wv.clearSslPreferences()
                    fafawv.clearSslPreferences()
                }
                wv.destroy()
                fafawv.destroy()
                App.echo("清理完毕")



            }
            view.findViewById<View>(com.wwwie.wow.R.id.cancel).setOnClickListener {
                dia.dismiss()
            }
            dia.show()
        }

    }


}
