/*
 * Builds the general settings dialog as an EdListView whose rows read and write fields on AppInfo.
 * Rows are created on a background thread with App.thread, then list.re() on the UI thread shows
 * them all at once. Clicking a row dispatches on its displayed name to a choice popup, a numeric
 * input or a page load through Manager.load, while switch rows write straight into the matching
 * AppInfo boolean. After each edit the row's shown value is replaced and re(position) redraws only
 * that row, so the list stays in step with AppInfo without rebuilding.
 */
package cn.wellalix.dialog

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.nr19.u.J
import cn.nr19.u.UText
import cn.nr19.u.UView
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView
import com.chad.library.adapter.base.BaseQuickAdapter

class DefaultSetupDialog : DiaPage3() {

    init {

        // The two arrays below are indexed by the integers stored in AppInfo.webviewCore and
        // AppInfo.downloader, both when choosing and when showing the current value, so their
        // order must stay aligned with those stored values.
        onCreateCompleteEvent = {

            val webCore = arrayOf("System WebView","X5 WebView")
            val valueset = arrayOf("Default", "System", "IDM+", "ADM")

            val list = EdListView(ctx)
            list.inin()

            list.nAdapter?.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                val item = list.get(position)
                // Rows are told apart only by comparing their name with localized strings, so
                // every row name must be unique and must come from the same getString call used
                // when the row was added.
                val name = item.name
                if (name == App.getString(R.string.setup_webcore)) {
                    // 选择webcore
                    DiaUtils.redio_mini2(list.nDownPositionX,UView.getY(view),{
                        // The callback receives the index chosen in the popup; it is stored as-is
                        // and mapped back to a label for display.
                        AppInfo.webviewCore = it
                        list.get(position).value = webCore[it]
                        list.re(position)

                    },webCore)
                } else if( name == App.getString(R.string.setup_downloader) ) {
                    // 选择下载器
                    DiaUtils.redio_mini2(list.nDownPositionX,UView.getY(view),{
                        AppInfo.downloader = it
                        list.get(position).value = valueset[it]
                        list.re(position)
                    },valueset)
                }else if( name == App.getString(R.string.setup_wordsize) ){
                    // 网页文字大小
                    DiaUtils.input_num(App.getString(R.string.setup_wordsize),"默认大小请置 100"){td0,td1->
                        if (J.empty2(td0))return@input_num
                        // Accepted sizes run from 10 to 300 inclusive: 5 shows a message and keeps
                        // the old value, while 150 is stored and shown as "150%".
                        var size = UText.toInt(td0)
                        if ( size < 10 ){
                            DiaUtils.text("不得少于 10%");
                            return@input_num
                        }
                        if ( size > 300 ){
                            DiaUtils.text("不得大于 300%");
                            return@input_num
                        }
                        AppInfo.webTextSize = size
                        list.get(position).value = "$size%"
                        list.re(position)
                    }
                }else if ( name == App.getString(R.string.setup_cachePageSize) ){
                    // 设置缓存页面最大容量
                    DiaUtils.input_num(App.getString(R.string.setup_cachePageSize),"2 ~ 20"){td0,td1->
                        var size = UText.toInt(td0)
                        // Unlike the text size, the cache size is clamped rather than rejected: 1
                        // becomes 2 and 80 becomes 50 before being saved.
                        if ( size < 2 ){
                            size = 2
                        }
                        if ( size > 50 ){
                            size = 50
                        }
                        AppInfo.cachePageSize = size
                        list.get(position).value = "$size"
                        list.re(position)
                    }
                }else if ( name == App.getString(R.string.setup_uamanager) ){

                    // This leaves the settings dialog open and asks Manager to open the UA manager
                    // through a "dia:" address.
                    Manager.load("dia:ua-manager")
                }else if ( name == App.getString(R.string.setup_x5debug) ){
                    // The parent is notified and this dialog dismissed before the page loads, so
                    // the page is not left behind stacked dialogs.
                    nExitPatentDialogEventListener?.invoke()
                    dismiss()
                    Manager.load("http://debugtbs.qq.com/")
                }
            });

            list.nAdapter?.setOnSwitchCheckedChangeListener { checked, position ->
                val name = list.get(position).name
                // Each branch compares against a freshly fetched localized string; a switch row
                // whose name matches none of them changes nothing.
                when(name){
                    App.getString(R.string.dwRefersh) -> AppInfo.enableDownRefresh = checked
                    App.getString(R.string.setup_nopic) -> AppInfo.noPic = checked
                    App.getString(R.string.setup_web2systemMenu) -> AppInfo.enableSystemLongMenu = checked
                    App.getString(R.string.setup_web2thridapp) -> AppInfo.enableThirdUrl = checked
                    App.getString(R.string.setup_norecord) -> AppInfo.noRecordMode = checked
                    App.getString(R.string.setup_enableJs) -> AppInfo.enableJavascript = checked
                    App.getString(R.string.setup_enableThirdCookie) -> AppInfo.enableThirdCookie = checked
                    App.getString(R.string.setup_web2ssl) -> AppInfo.enableSSLSafeCheup = checked
                }
            }

            setName("通用")
            setView(list)

            App.thread {
                // Rows are added in display order; those with a current value receive it as text
                // built from AppInfo at the moment the dialog is created.
                list.add(EdListItem(6,App.getString(R.string.setup_webcore),webCore[AppInfo.webviewCore]))
                list.add(EdListItem(6,App.getString(R.string.setup_downloader),valueset[AppInfo.downloader]))
                list.add(EdListItem(6,App.getString(R.string.setup_wordsize),AppInfo.webTextSize.toString()+"%"))
                list.add(EdListItem(6,App.getString(R.string.setup_cachePageSize),"${AppInfo.cachePageSize}"))
                list.add(EdListItem(5,App.getString(R.string.setup_uamanager)))
                list.add(EdListItem(5,App.getString(R.string.setup_x5debug)))
                list.add(EdListItem(8,App.getString(R.string.setup_tips_ui)))
                // Switch rows get their state as the string form of the boolean, "true" or
                // "false".
                list.add(EdListItem(2,App.getString(R.string.dwRefersh),AppInfo.enableDownRefresh.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_nopic),AppInfo.noPic.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_web2systemMenu),AppInfo.enableSystemLongMenu.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_web2thridapp),AppInfo.enableThirdUrl.toString()))
                list.add(EdListItem(8,App.getString(R.string.setup_tips_safe)))
                list.add(EdListItem(2,App.getString(R.string.setup_norecord),AppInfo.noRecordMode.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_enableJs),AppInfo.enableJavascript.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_enableThirdCookie),AppInfo.enableThirdCookie.toString()))
                list.add(EdListItem(2,App.getString(R.string.setup_web2ssl),AppInfo.enableSSLSafeCheup.toString()))
                // The rows were added off the UI thread, so the full refresh is posted back to the
                // UI thread to display them.
                App.uiThread {
                    list.re()
                }
            }

        }

    }


}
