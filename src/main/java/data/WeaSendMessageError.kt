package data

/**
 * One recipient (a wuid, or the gid of an unknown group) that a send failed for, and why.
 */
data class WeaSendMessageError(
    val recipient: String? = null,
    val reason: String? = null
)
