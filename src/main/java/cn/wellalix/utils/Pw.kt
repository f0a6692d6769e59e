/*
 * Requests runtime permissions by posting to the UI thread. There a PermissionFragment with no
 * view is found, or added under a fixed tag, and asked to request the permissions, and the result
 * reaches the listener as a Boolean.
 */
package cn.wellalix.utils

import android.Manifest
import cn.wellalix.config.App
import cn.wellalix.utils.permissions.PermissionFragment

class Pw(listener:(Boolean)->Unit, vararg permissions: String) {

    private val TAG : String = "PermissionFragment"
    private var aBoolean = false
    private var index = 0

    init {
        App.uiThread {
            try {
                val fragmentManager = it.supportFragmentManager
                var fragment = fragmentManager.findFragmentByTag(TAG) as PermissionFragment?
                if (fragment == null) {
                    fragment = PermissionFragment()
                    // commitNow attaches the fragment synchronously, so requestNow on the next
                    // line runs on an attached fragment.
                    fragmentManager.beginTransaction().add(fragment, TAG).commitNow()
                }
                fragment.requestNow(listener, *permissions)
            }catch (e: Exception){
                // Any exception during setup is reported to the listener as false.
                listener(false)
            }
        }
    }

    companion object{

        fun get(listener:(Boolean)->Unit, vararg vars: String): Pw{
            return Pw(listener, *vars)
        }

        const val 文件读写 = Manifest.permission.WRITE_EXTERNAL_STORAGE
        const val 相机 = Manifest.permission.CAMERA
    }

}
