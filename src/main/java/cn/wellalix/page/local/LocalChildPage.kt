/*
 * Base for views hosted by LocalPage; its hooks do nothing, and onBack returns false to mean not
 * handled.
 */
package cn.wellalix.page.local

import android.content.Context
import android.widget.FrameLayout

open class LocalChildPage(context: Context) : FrameLayout(context) {
    open fun onResume(){

    }

    open fun onPause() {

    }

    open fun onBack(): Boolean {
        return false
    }

    open fun onReload() {

    }
}
