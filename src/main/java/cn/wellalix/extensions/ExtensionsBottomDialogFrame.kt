/*
 * Shows a bottom-sheet dialog whose whole content is an ExtensionsWebView loading a bundled HTML
 * asset. onCreateView builds that view, pads its bottom by AppInfo.navigetion and logs height
 * changes. onActivityCreated runs once the view exists, then climbs its parents to turn off
 * fitsSystemWindows and clear the sheet background.
 */
package cn.wellalix.extensions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.extensions.webview.ExtensionsWebView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class ExtensionsBottomDialogFrame : BottomSheetDialogFragment(){
    lateinit var mRoot: ExtensionsWebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        mRoot = ExtensionsWebView(inflater.context).apply {
            loadUrl("file:///android_asset/test.html")
            onHeightChangeListener = {
                App.log("height",mRoot.layoutParams.height,it)
            }
        }

        mRoot.setPadding(0,0,0, AppInfo.navigetion)

        return mRoot
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        try {
            (view!!.parent.parent.parent  as View).fitsSystemWindows = false
            val bg = view!!.parent as ViewGroup
            bg.setBackgroundResource(android.R.color.transparent)
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

}
