package util

import core.AppContext
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {
    /**
     * Shows a short toast, on the main thread whatever thread calls.
     */
    fun show(msg: String) {
        Handler(Looper.getMainLooper()).post { Toast.makeText(AppContext.get(), msg, Toast.LENGTH_SHORT).show() }
    }
}
