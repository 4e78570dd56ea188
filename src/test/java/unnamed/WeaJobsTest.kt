/*
 * Runs three bots against the WeaStandIn server, started once in the companion on the port of
 * WEA_DOMAIN's domain. At start, each bot gets a collector that copies all it receives into its
 * own unbounded channel. Tests send through one bot, or through the functions that take a bot's
 * config, and read another bot's channel with until or next. Reading consumes the channel, so
 * messages a test skips past are gone for later tests, and each test waits for a body or card
 * content unique to it.
 */
package unnamed

import com.google.gson.Gson
import data.WeaMessageRequest
import difftclient.WeaDifftClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockWebServer
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.startWeaStandIn

/** Each job of the library, end to end against the Wea stand-in started here. */
class WeaJobsTest {
    /**
     * Companion state is shared by every test: one server, one set of bots and their inboxes.
     */
    companion object {
        private lateinit var server: MockWebServer
        /**
         * These ids, app ids and keys must match the bots in the server's data file, or every call
         * is answered 401.
         */
        private val alpha = WeaBot(WeaBotConfig("alpha", "alpha-app", "alpha-key"))
        private val beta = WeaBot(WeaBotConfig("beta", "beta-app", "beta-key"))
        private val echo = WeaBot(WeaBotConfig("echo", "echo-app", "echo-key"))
        private val scope = CoroutineScope(Dispatchers.IO)
        /**
         * UNLIMITED capacity means a collector's send never suspends, so messages pile up until a
         * test reads them.
         */
        private val inboxes = mutableMapOf<WeaBot, Channel<WeaMessageRequest>>()

        @BeforeAll
        @JvmStatic
        fun start() {
            // The domain is host:port, so the port follows the colon; "localhost:8443" gives 8443,
            // and a domain with no colon makes toInt throw.
            val port = WeaGlobalConfig.env.domain.substringAfter(':').toInt()
            // The server writes its new certificate to the file named by javax.net.ssl.trustStore,
            // so that property must be set before the tests start.
            server = startWeaStandIn(port, File("stubs/wea-data.json"), File(System.getProperty("javax.net.ssl.trustStore")))
            for (bot in listOf(alpha, beta, echo)) {
                val inbox = Channel<WeaMessageRequest>(Channel.UNLIMITED)
                inboxes[bot] = inbox
                // Collection starts before any test sends; a message to a bot with no open socket
                // is held by the server and pushed once the socket opens.
                scope.launch { bot.receiveMessages().collect { inbox.send(it) } }
            }
        }

        @AfterAll
        @JvmStatic
        fun stop() {
            // Cancelling the scope ends the collectors before the server goes away.
            scope.cancel()
            server.close()
        }

        /** What the bot receives up to the first message that matches, waiting ten seconds at most. */
        private fun WeaBot.until(match: (WeaMessageRequest) -> Boolean): List<WeaMessageRequest> = runBlocking {
            // After 10,000 ms withTimeout throws, failing the test when no matching message
            // arrives.
            withTimeout(10_000) {
                val seen = mutableListOf<WeaMessageRequest>()
                // The channel is never closed, so this loop ends only at break or timeout; each
                // message read is removed from the inbox.
                for (message in inboxes.getValue(this@until)) {
                    seen += message
                    if (match(message)) break
                }
                seen
            }
        }

        /**
         * last() is the match itself, since the loop breaks right after adding it.
         */
        private fun WeaBot.next(body: String) = until { it.msg?.body == body }.last()
    }

    @Test
    fun `text goes to one user`() {
        alpha.sendMessage("beta", "to one")
        assertEquals("alpha", beta.next("to one").src)
        sendWeaMessage(alpha.botConfig, "", listOf("beta"), "to one, top-level")
        // The top-level function, given an empty string and a one-user list, is expected to
        // address that user, so dest type is USER.
        assertEquals("USER", beta.next("to one, top-level").dest?.type)
    }

    @Test
    fun `text goes to several users`() {
        alpha.sendMessage(listOf("beta", "echo"), "to several")
        beta.next("to several")
        echo.next("to several")
    }

    @Test
    fun `text goes to a group with mentions, and to the default group`() {
        alpha.sendMessageToGroup(DEFAULT_WEA_GROUP_ID, "to group", listOf("beta"))
        val received = beta.next("to group")
        assertEquals(DEFAULT_WEA_GROUP_ID, received.dest?.groupID)
        // The third argument of sendMessageToGroup ends up as the message's atPersons.
        assertEquals(listOf("beta"), received.atPersons)
        // With no recipients given the message is expected to go to DEFAULT_WEA_GROUP_ID; echo
        // reads it because the server delivers a group message to every member but the sender.
        sendWeaMessage(alpha.botConfig, message = "to default group")
        assertEquals(DEFAULT_WEA_GROUP_ID, echo.next("to default group").dest?.groupID)
    }

    @Test
    fun `a file is uploaded first and rides in the message`(@TempDir dir: File) {
        val file = File(dir, "notes.txt").apply { writeText("file body") }
        alpha.sendMessageToGroup(DEFAULT_WEA_GROUP_ID, "with file", file = file)
        val attachment = beta.next("with file").msg?.attachment!!
        assertEquals("notes.txt", attachment.fileName)
        // "file body" is 9 bytes, and the server's SHA-256 digest is 32 bytes written as 64 hex
        // characters.
        assertEquals(9, attachment.size)
        assertEquals(64, attachment.digest?.length)
        assertTrue(!attachment.authorizeId.isNullOrEmpty() && !attachment.key.isNullOrEmpty())
    }

    @Test
    fun `a markdown card goes to a user and to a group, and is updated under its id`() {
        beta.sendMarkdownMessage("alpha", "# v1", cardId = "card-1", version = 1)
        beta.sendMarkdownMessage(listOf("alpha"), "# v2", cardId = "card-1", version = 2)
        // until reads up to the v2 card, and the filter drops anything else that arrived
        // meanwhile, leaving v1 then v2 in order.
        val cards = alpha.until { it.card?.content == "# v2" }.filter { it.card?.id == "card-1" }
        assertEquals(listOf("# v1" to 1, "# v2" to 2), cards.map { it.card?.content to it.card?.version })
        assertEquals("CARD", cards[0].type)
        beta.sendMarkdownMessageToGroup(DEFAULT_WEA_GROUP_ID, "# group", listOf("alpha"))
        assertEquals("beta-app", alpha.until { it.card?.content == "# group" }.last().card?.appID)
    }

    @Test
    fun `received messages pass on all but READ receipts`() {
        val receipt = WeaMessageRequest.builder().sender("beta").toUser(mutableListOf("alpha")).build()
        receipt.receipt = Gson().fromJson("""{"type":"READ"}""", WeaMessageRequest.Receipt::class.java)
        // The READ receipt goes out through the client directly, and the server delivers it like
        // any message, so leaving it out is up to receiveMessages.
        WeaDifftClient("beta-app", "beta-key", "https://${WeaGlobalConfig.env.domain}").sendMessage(receipt)
        beta.sendMessage("alpha", "after receipt")
        assertTrue(alpha.until { it.msg?.body == "after receipt" }.none { it.receipt != null })
    }

    @Test
    fun `a reply goes to the incoming group or sender, mentioning and quoting it`() {
        alpha.sendMessageToGroup(DEFAULT_WEA_GROUP_ID, "ping")
        val ping = beta.next("ping")
        // The reply is expected back in the group, mentioning alpha and quoting ping's refID.
        beta.replyMessage(ping, "pong")
        val pong = alpha.next("pong")
        assertEquals(DEFAULT_WEA_GROUP_ID, pong.dest?.groupID)
        assertEquals(listOf("alpha"), pong.atPersons)
        assertEquals(ping.refID, pong.msg?.quote?.refID)
        beta.replyMarkdownMessage(ping, "**pong**")
        assertEquals(ping.refID, alpha.until { it.card?.content == "**pong**" }.last().msg?.quote?.refID)
        alpha.sendMessage("beta", "direct")
        // A reply to a direct message goes to its sender as a USER message.
        beta.replyMessage(beta.next("direct"), "direct back")
        assertEquals("USER", alpha.next("direct back").dest?.type)
    }

    @Test
    fun `a bot's groups are listed`() {
        assertEquals(listOf(DEFAULT_WEA_GROUP_ID), getGroupByBotId(alpha.botConfig).map { it.gid })
        // Groups come back in the data file's order; beta belongs to two.
        assertEquals(listOf(DEFAULT_WEA_GROUP_ID, "g-beta"), getGroupByBotId(beta.botConfig).map { it.gid })
    }

    @Test
    fun `a group's members are listed`() {
        val group = getGroupMembers(alpha.botConfig, "g-beta")
        assertEquals("Beta only", group.name)
        assertEquals(listOf("beta" to 1, "u-bo" to 2), group.members?.map { it.wuid to it.role })
        // The server answers an unknown group with 404, which the client turns into
        // IllegalStateException.
        assertThrows<IllegalStateException> { getGroupMembers(alpha.botConfig, "no-such-group") }
    }

    @Test
    fun `accounts are looked up by wuid, email or every given param`() {
        assertEquals("Ann Lee", getAccountByWuid(alpha.botConfig, "u-ann")?.fullName)
        assertEquals("u-bo", getAccountByEmail(alpha.botConfig, "bo@example.com")?.wuid)
        // No account matches, so the lookup gives null rather than throwing.
        assertNull(getAccountByEmail(alpha.botConfig, "nobody@example.com"))
        assertEquals(listOf("u-ann", "u-bo"), getAccount(alpha.botConfig, mapOf("nickname" to "Ann")).map { it.wuid })
        // Every param must match: nickname alone matches two accounts, adding fullName leaves one.
        assertEquals(listOf("u-bo"), getAccount(alpha.botConfig, mapOf("nickname" to "Ann", "fullName" to "Bo Lee")).map { it.wuid })
    }

    @Test
    fun `a built request is sent and recalled, and unknown recipients are reported`() {
        val client = WeaDifftClient("alpha-app", "alpha-key", "https://${WeaGlobalConfig.env.domain}")
        // "nobody" is neither an account nor a bot, so it comes back in errors while beta still
        // receives the message.
        val text = WeaMessageRequest.builder().sender("alpha").toUser(mutableListOf("beta", "nobody"))
            .message("to recall").timestampNow().withRefID().build()
        val sent = client.sendMessage(text)
        assertEquals(text.refID, sent.refID)
        assertEquals(listOf("nobody"), sent.errors?.map { it.recipient })
        assertEquals(text.refID, beta.next("to recall").refID)
        // The recall uses the refID the server answered with, here the same one the request
        // carried.
        client.sendMessage(WeaMessageRequest.builder().sender("alpha").toUser(mutableListOf("beta")).recall(sent.refID)!!.build())
        assertEquals(sent.refID, beta.until { it.recall != null }.last().recall?.refID)
    }

    @Test
    fun `a wrong key is refused`() {
        val error = assertThrows<IllegalStateException> {
            sendWeaMessage(WeaBotConfig("alpha", "alpha-app", "wrong-key"), "", listOf("beta"), "refused")
        }
        // The server refuses the wrong key with 401, and the client's exception message names that
        // status.
        assertTrue("401" in error.message!!)
    }
}
