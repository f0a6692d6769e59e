/*
 * Shows one centred text view: the app name from resources, a line break, then the version code
 * that USystem reports for this context.
 */
package cn.wellalix.page.local

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.nr19.u.USystem

class AboutLpage(context: Context) : LocalChildPage(context) {
    init {
        addView(TextView(context).apply {
            gravity = Gravity.CENTER
            text = App.getString(R.string.app_name) + "\n" + USystem.versionCode(context)
        })
    }
}
