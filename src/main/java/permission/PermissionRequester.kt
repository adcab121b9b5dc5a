/*
 * Collects permission names and an optional explainer through chained calls, and request then
 * checks which of them are still missing. When none are missing, the callback runs at once with
 * every name. Otherwise the explainer is shown, and the missing permissions are asked for through
 * a one-off launcher registered on the activity's result registry. Its reply is merged with the
 * permissions already granted.
 */
package permission

import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import prompt.PermissionExplainer

/**
 * Asks for runtime permissions: those not granted yet are asked for, after the explainer's text.
 */
class PermissionRequester private constructor(private val activity: FragmentActivity) {
    private val permissions = mutableListOf<String>()
    private var explainer: PermissionExplainer? = null

    fun permission(vararg names: String) = apply { permissions += names }

    fun explainer(explainer: PermissionExplainer) = apply { this.explainer = explainer }

    /**
     * Calls [callback] with the granted permissions and whether all were granted.
     */
    fun request(callback: (grantedList: MutableList<String?>, allGranted: Boolean) -> Unit) {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            callback(permissions.toMutableList(), true)
            return
        }
        explainer?.show(activity)
        // A fresh key for each call keeps overlapping requests from sharing one registration.
        val key = "permission_request_${System.nanoTime()}"
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = activity.activityResultRegistry.register(key, ActivityResultContracts.RequestMultiplePermissions()) { result ->
            launcher.unregister()
            // Names granted before the request count as granted. For example, with A granted
            // before and B denied now, the callback gets [A] and false.
            val granted = permissions.filter { it !in missing || result[it] == true }
            callback(granted.toMutableList<String?>(), granted.size == permissions.size)
        }
        launcher.launch(missing.toTypedArray())
    }

    companion object {
        fun with(activity: FragmentActivity) = PermissionRequester(activity)
    }
}
