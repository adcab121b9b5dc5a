package model

/**
 * A member's points or level as the backend gives them.
 */
data class IntegralInfo(val name: String? = null, val value: Long = 0, val level: Int = 0)
