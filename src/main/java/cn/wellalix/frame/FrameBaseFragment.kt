/*
 * A base fragment that keeps its host BrowserActivity in ctx and runs a one-shot callback once the
 * activity is created, so subclasses can defer work until then.
 */
package cn.wellalix.frame

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import cn.wellalix.activity.BrowserActivity

open class FrameBaseFragment : Fragment() {
    lateinit var ctx: BrowserActivity

    var nLoadCallbackEvent: (()->Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The cast throws if the host activity is not a BrowserActivity.
        ctx = context as BrowserActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        nLoadCallbackEvent?.invoke()
        // The callback is cleared after it runs, so a later onActivityCreated on the same instance
        // does not repeat it.
        nLoadCallbackEvent = null
    }

}
