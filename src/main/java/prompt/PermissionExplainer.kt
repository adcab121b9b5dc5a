package prompt

import android.content.Context
import androidx.annotation.StringRes
import util.ToastUtils

/**
 * Why a permission is asked for, shown to the user before the system asks.
 */
class PermissionExplainer(@StringRes private val messageRes: Int) {
    fun show(context: Context) {
        ToastUtils.show(context.getString(messageRes))
    }
}
