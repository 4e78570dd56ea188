/*
 * Holds the bot id, app id and key; any argument left out is read from its environment variable.
 */
package unnamed

data class WeaBotConfig(val  botId: String = System.getenv("WEA_BOT_ID"),
                        val appId: String = System.getenv("WEA_BOT_APP_ID"),
                        val key: String = System.getenv("WEA_BOT_KEY")
                        )
