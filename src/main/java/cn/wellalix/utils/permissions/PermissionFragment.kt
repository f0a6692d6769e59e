/*
 * Asks for runtime permissions through this fragment and reports one Boolean to the listener that
 * requestNow stores. requestNow must be called while the fragment is attached to a host, because
 * it saves the listener and then issues request code 1. onRequestPermissionsResult then collects
 * every permission that was not granted for that code.
 */
package cn.wellalix.utils.permissions

import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

import cn.wellalix.config.App

class PermissionFragment : Fragment() {

    private var callbackListener: ((Boolean) -> Unit)? = null

    init {
        App.log("initinitinit")
    }

    fun requestNow(listener: (Boolean) -> Unit, vararg permission:String) {
        callbackListener = listener
        App.log("requestNoew",callbackListener == null)
        requestPermissions(permission,1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        App.log("onquest",requestCode,callbackListener == null)
        if(requestCode == 1){
            val ls = arrayListOf<String>()
            grantResults.forEachIndexed { index, i ->
                if(i != PackageManager.PERMISSION_GRANTED){
                    ls.add(permissions[index])
                }
            }
            // 全部结果检查完后再回调一次
            if (grantResults.isNotEmpty()) {
                App.log("claa",ls.isEmpty(),callbackListener == null)
                // The listener gets true only when no permission was denied. An empty result
                // array, as after an interrupted request, gives no callback at all.
                callbackListener?.invoke(ls.isEmpty())
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
