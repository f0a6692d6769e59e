/*
 * Builds the extensions settings panel shown inside a local page. It inflates a layout, wires a
 * button that opens the full ExtensionsPage, and fills an IListView with three rows that can be
 * switched on or off: ad blocking, page scripts and video sniffing. Each row's switch starts from
 * an AppInfo flag and writes back to it, and tapping a row opens that feature's setup. Both
 * listeners pick the feature by row position, so they rely on the rows being added in the order of
 * the add calls at the end of init.
 */
package cn.wellalix.page.local

import android.content.Context
import android.view.View
import android.widget.ImageView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.dialog.AdblockSetupDialog
import cn.wellalix.page.extensions_fq.ExtensionsPage
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView

class ExtensionsLpage(context: Context):LocalChildPage(context){
    init {
        View.inflate(context,R.layout.lpage_extensions,this)
        findViewById<ImageView>(R.id.btnMore).setOnClickListener {
            App.uiThread { it.addPage(ExtensionsPage()) }
        }

        // The row layout is set up before the listener assignments below, which reach the list
        // through nAdapter and do nothing if it is null.
        findViewById<IListView>(R.id.listData).inin(R.layout.lpage_extensions_item)

        findViewById<IListView>(R.id.listData).nAdapter?.setOnItemClickListener { adapter, view, position ->
            App.uiThread {
                // Positions follow the add order at the end of init: 0 is ad blocking, 1 is
                // scripts and 2 is video sniffing.
                when (position) {
                    0 -> {
                        AdblockSetupDialog ().show(it.supportFragmentManager,"adblock")
                    }
                    1 -> {
                        //跳转脚本页面
                        Manager.load("dia:script")
                    }
                    2 -> {
                        // Builds the four numbered button choices for the video-sniffing row.
                        val list = mutableListOf<IListItem>()
                        for (i in 1..4){
                            IListItem(App.getString(R.string.button)+"  "+i).apply {
                                // The stored setting is compared one below the row number, so a
                                // stored 0 marks "button 1" as selected and a stored 3 marks
                                // "button 4".
                                if (i == AppInfo.videoScreenChangeButton+1) {
                                    select = true
                                }
                                list.add(this)
                            }
                        }
                        // The mini radio dialog is placed at the list's nDownX and the tapped
                        // row's Y, and the chosen value is written straight into AppInfo.
                        DiaUtils.redio_mini(findViewById<IListView>(R.id.listData).nDownX,UView.getY(view),list){
                            AppInfo.videoScreenChangeButton = it
                        }
                    }
                }
            }
        }
        // A switch toggle saves at once to the AppInfo flag for the same position; positions other
        // than 0 to 2 are ignored.
        findViewById<IListView>(R.id.listData).nAdapter?.nOnSwitchCheckedChangeListener = { value, position ->
            when (position) {
                0 ->{
                    AppInfo.enableAdblock = value
                }
                1 -> {
                    AppInfo.enableScript = value
                }
                2 ->{
                    AppInfo.enableVideoScreen = value
                }
            }
        }

        findViewById<IListView>(R.id.listData).add(IListItem("广告拦截").apply {
            msg = "兼容 Adblock Plus 拦截规则"
            select = AppInfo.enableAdblock
        })
        findViewById<IListView>(R.id.listData).add(IListItem("网页脚本").apply {
            msg = "网页注入脚本并兼容油猴脚本"
            select = AppInfo.enableScript
        })

        findViewById<IListView>(R.id.listData).add(IListItem("视频嗅探").apply {
            msg = "获取并列出加载资源中的视频数据"
            select = AppInfo.enableVideoScreen
        })
    }
}
