package data

/**
 * 账号信息
 *
 */
data class WeaAccountInfo(
    val wuid: String? = null,
    val email: String? = null,
    val nickname: String? = null,
    val fullName: String? = null
)
