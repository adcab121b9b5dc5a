package session

import core.SessionStore
import kotlinx.coroutines.flow.StateFlow

object LocalSource {
    /**
     * The saved account key, following its changes.
     */
    fun accountFlow(): StateFlow<String?> = SessionStore.flowOf("account_key")
}
