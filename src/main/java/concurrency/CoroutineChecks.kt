package concurrency

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

object CoroutineChecks {
    /**
     * Throws CancellationException when the job of [context] is no longer active.
     */
    fun ensureActive(context: CoroutineContext) {
        context.ensureActive()
    }
}
