// Example: a bot loaded from a credentials file that answers each message it receives.
// Run it against the stand-in in stubs/ as the README shows.
package example

import kotlinx.coroutines.runBlocking
import unnamed.WeaBot

fun main(args: Array<String>) = runBlocking {
    val bot = WeaBot(args[0])
    bot.receiveMessages().collect { bot.replyMessage(it, "echo: ${it.msg?.body}") }
}
