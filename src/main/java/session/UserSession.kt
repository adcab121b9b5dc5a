package session

/**
 * Which member features the signed-in user has; the loaders' caller hands it in.
 */
interface UserSession {
    fun isIntegralEnabled(): Boolean
    fun isMemberEnabled(): Boolean
}
