/*
 * Shows a UI preferences page as an editable list in which each row starts from a value read from
 * AppInfo and writes the user's change back to it. When creation completes, the page builds an
 * EdListView and attaches a click listener and a switch listener. The click listener handles
 * choice popups, text input, image picking and navigation; the switch listener handles boolean
 * flags. The page then sets the view, adds the rows on a background thread and redraws the list on
 * the UI thread. Both listeners find a row by comparing its display name with string resources, so
 * a row's label must match the string its listener checks.
 */
package cn.wellalix.dialog

import android.content.Intent
import cn.wellalix.R
import cn.wellalix.activity.SortActivity
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.nr19.u.J
import cn.nr19.u.UView
import cn.nr19.u.view.list.list_ed.EdListAdapter
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView

/**
 * All setup is deferred into onCreateCompleteEvent, so nothing here runs until the base page
 * invokes that callback.
 */
class UiSetupDialog:DiaPage3() {
    init {
        onCreateCompleteEvent = {
            val showType = arrayOf("覆盖","无","平滑")
            val PageModeName = arrayOf("智能","反半屏","边缘","关闭")
            val navButtonMode = arrayOf("底部上滑","导航上滑","关闭")
            val mList = EdListView(ctx)
            mList.inin()
            mList.nAdapter?.setOnItemClickListener { adapter,v,pos->
                val name = mList.getName(pos)
                // Branches compare the row's name against resource strings; a name that matches no
                // branch makes the click do nothing.
                mList.get(pos)?.let { item ->
                    if( name == App.getString(R.string.setup_ui_touchAnim) ){
                        // The popup is anchored at the touch X and the row's Y; the chosen index
                        // is stored as pageAnim, so which = 2 stores 2 and labels the row "平滑".
                        DiaUtils.redio_mini2(mList.nDownPositionX,UView.getY(v),{ which ->
                            AppInfo.pageAnim = which
                            // Every window from the activity's winList gets reAnim, so open
                            // windows pick up the new animation setting.
                            App.uiThread { activity ->
                                activity.winList()?.forEach {
                                    it.reAnim()
                                }
                            }
                            // The label comes from the same array as the stored index, which keeps
                            // the text and the setting consistent; re(pos) redraws only this row.
                            mList.get(pos).value = showType.get(which)
                            mList.re(pos)
                        },showType)
                    }else if( name == App.getString(R.string.setup_ui_touchMode) ){
                        DiaUtils.redio_mini2(mList.nDownPositionX,UView.getY(v),{
                            AppInfo.pageTouchMode = it
                            // pageTouchMode is an index into PageModeName, so 3 shows "关闭".
                            mList.get(pos).value = PageModeName[it]
                            mList.re(pos)
                        },PageModeName)
                    }else if( name == App.getString(R.string.homePath) ){
                        // The input is prefilled with the current homeUrl; an empty entry stores
                        // "m:home" instead of a blank string.
                        DiaUtils.input(getString(R.string.homePath),App.getString(R.string.tips_default2Null),AppInfo.homeUrl){ str,dia->
                            AppInfo.homeUrl = if( J.empty(str) ) "m:home" else str
                            // The row shows the stored value, so after a blank entry it reads
                            // "m:home".
                            item.value = AppInfo.homeUrl
                            mList.nAdapter?.notifyItemChanged(pos)
                        }
                    }else if( name == App.getString(R.string.homeBackImage) ){
                        // An empty homeBackImage sends the click straight to the image picker;
                        // otherwise a popup offers to pick again or to clear the image.
                        if( AppInfo.homeBackImage == "" ){
                            AppUtils.selectImage {
                                AppInfo.homeBackImage = "file://$it"
                                item.value = AppInfo.homeBackImage
                                mList.nAdapter?.notifyItemChanged(pos)
                            }
                        }else{
                            DiaUtils.redio_mini(mList.nDownPositionX,UView.getY(v),{
                                // Index 0 is the reSetup option and index 1 is setNull, following
                                // the order of the array below.
                                if( it == 0 ){
                                    AppUtils.selectImage {
                                        AppInfo.homeBackImage = "file://$it"
                                        item.value = AppInfo.homeBackImage
                                        mList.nAdapter?.notifyItemChanged(pos)
                                    }
                                }else{
                                    // Clearing to "" makes the next click open the picker directly
                                    // through the branch above.
                                    AppInfo.homeBackImage = ""
                                    item.value = AppInfo.homeBackImage
                                    mList.nAdapter?.notifyItemChanged(pos)
                                }
                            }, *arrayOf(
                                getString(R.string.reSetup),
                                getString(R.string.setNull)
                            ))
                        }
                    }else if( name == App.getString(R.string.homeLogo) ){
                        // The options are a custom image, the default "m:logo" and none, as
                        // indices 0, 1 and 2.
                        DiaUtils.redio_mini(mList.nDownPositionX,UView.getY(v),{
                            when(it){
                                0->{
                                    // For option 0 the row is also refreshed inside the picker
                                    // callback, once a path has been stored.
                                    AppUtils.selectImage {
                                        AppInfo.homeLogo = "file://$it"
                                        item.value = AppInfo.homeLogo
                                        mList.nAdapter?.notifyItemChanged(pos)
                                    }
                                }
                                1->{
                                    AppInfo.homeLogo = "m:logo"
                                }
                                2->{
                                    AppInfo.homeLogo = ""
                                }
                            }
                            // These two lines run for every option, so after choosing 1 or 2 the
                            // row shows "m:logo" or "" right away.
                            item.value = AppInfo.homeLogo
                            mList.nAdapter?.notifyItemChanged(pos)
                        }, *arrayOf(
                            getString(R.string.customSelect),
                            getString(R.string.name_default),
                            getString(R.string.setNull)
                        ))
                    }else if( name == App.getString(R.string.setup_ui_menuSort) ){
                        // SortActivity receives rowSize 5, a layout resource and type 14, and it
                        // is started for a result with request code 5 from the activity given by
                        // App.uiThread.
                        val inten = Intent(ctx, SortActivity::class.java)
                        inten.putExtra("rowSize",5)
                        inten.putExtra("layout",R.layout.item_home_item)
                        inten.putExtra("type",14)
                        App.uiThread {
                            it.startActivityForResult(inten,5)
                        }
                    }else if( name == App.getString(R.string.setup_ui_navbarSet) ){
                        // The order is load the "m:naver" page, invoke the parent-exit listener if
                        // one is set, then dismiss this dialog.
                        Manager.load("m:naver")
                        nExitPatentDialogEventListener?.invoke()
                        dismiss()
                    }else if( name == App.getString(R.string.setup_ui_touchNavMode) ){
                        // The same pattern applies here: which indexes navButtonMode, so 0 stores
                        // 0 and shows "底部上滑".
                        DiaUtils.redio_mini2(mList.nDownPositionX,UView.getY(v),{ which ->
                            AppInfo.touchNavMode = which
                            mList.get(pos).value = navButtonMode[which]
                            mList.re(pos)
                        },navButtonMode)
                    }
                }
            }
            mList.nAdapter?.setOnSwitchCheckedChangeListener(object : EdListAdapter.OnSwitchCheckedChangeListener{
                // The row's name picks which AppInfo flag receives checked; unmatched names are
                // ignored, and no redraw is requested here.
                override fun change(checked: Boolean, position: Int) {
                    val name = mList.getName(position)
                    if( name == App.getString(R.string.setup_ui_nightMode) ){
                        AppInfo.nightMode = checked
                    }else if( name == App.getString(R.string.setup_ui_fullScreenMode) ){
                        AppInfo.fullscreenMode = checked
                    }else if(name == App.getString(R.string.noPicMode)){
                        AppInfo.noPic = checked
                    }else if(name == App.getString(R.string.setup_ui_fixedNav)){
                        AppInfo.fixedNavigation = checked
                    }else if(name == App.getString(R.string.setup_ui_statebarAutoColor)){
                        AppInfo.stateBarAutoColor = checked
                    }else if(name == App.getString(R.string.setup_ui_navbarAutoColor) ){
                        AppInfo.navbarAutoColor = checked
                    }else if(name == App.getString(R.string.setup_ui_navbar_transparent)){
                        AppInfo.navbarTransparent = checked
                    }else if(name == App.getString(R.string.setup_ui_displayWindowNumer)){
                        AppInfo.displayWindowNum = checked
                    }
                }
            })
            setView(mList)
            setName("个性化设置")
            App.thread {
                // Type 2 rows get their flag as the string "true" or "false"; their names match
                // the switch listener's branches.
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_nightMode),AppInfo.nightMode.toString()))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_fullScreenMode),AppInfo.fullscreenMode.toString()))
                mList.add(EdListItem(2,getString(R.string.noPicMode),AppInfo.noPic.toString()))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_displayWindowNumer),AppInfo.displayWindowNum.toString()))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_statebarAutoColor),AppInfo.stateBarAutoColor.toString()))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_navbarAutoColor),AppInfo.navbarAutoColor.toString()))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_navbar_transparent),AppInfo.navbarTransparent.toString()))
                // Type 8 rows carry only a title and have no branch in either listener.
                mList.add(EdListItem(8,App.getString(R.string.habit)))
                mList.add(EdListItem(2,App.getString(R.string.setup_ui_fixedNav),AppInfo.fixedNavigation.toString()))
                // Type 5 rows have no value; their clicks go to the navbar and sort branches.
                mList.add(EdListItem(5,App.getString(R.string.setup_ui_navbarSet)))
                mList.add(EdListItem(5,App.getString(R.string.setup_ui_menuSort)))
                // Type 6 rows show the array label at the stored index, so touchNavMode must be
                // 0..2, pageAnim 0..2 and pageTouchMode 0..3, or the lookup throws.
                mList.add(EdListItem(6,App.getString(R.string.setup_ui_touchNavMode),navButtonMode[AppInfo.touchNavMode]))
                mList.add(EdListItem(6,App.getString(R.string.setup_ui_touchAnim),showType[AppInfo.pageAnim]))
                mList.add(EdListItem(6,App.getString(R.string.setup_ui_touchMode),PageModeName[AppInfo.pageTouchMode]))
                mList.add(EdListItem(8,App.getString(R.string.name)))
                mList.add(EdListItem(10,getString(R.string.homeLogo), AppInfo.homeLogo))
                mList.add(EdListItem(10,getString(R.string.homeBackImage),AppInfo.homeBackImage))
                // Rows are added off the UI thread, then re() redraws the whole list on the UI
                // thread.
                App.uiThread {
                    mList.re()
                }
            }
        }
    }
}
