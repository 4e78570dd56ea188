/*
 * Holds mutable card data whose defaults are computed for each new instance: appID from the
 * WEA_BOT_APP_ID environment variable (null if it is unset), a random UUID as id, and the creation
 * time in epoch milliseconds.
 */
package data

import java.util.UUID

data class WeaCard(
    var appID: String? = System.getenv("WEA_BOT_APP_ID"),
    var id: String? = UUID.randomUUID().toString(),
    var content: String? = "",
    var creator: String? = "",
    var timestamp: Long? = System.currentTimeMillis(),
    var fixedWidth: Boolean? = false,
    var version: Int = 0
)
