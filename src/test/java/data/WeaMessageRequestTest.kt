/*
 * Checks WeaMessageRequest.builder() on its own, with no server: each test starts from a fresh
 * builder, chains setters and asserts on the built request and its msg. Together the tests pin how
 * refID is formed and copied, that message, attachment and quote can be set in any order, the two
 * forms of recall, the choice between TEXT and CARD, and getRefID's fallback to msg.
 */
package data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class WeaMessageRequestTest {
    /**
     * A new builder on every call, so no state carries over from one chain or test to the next.
     */
    private fun builder() = WeaMessageRequest.builder()

    @Test
    fun `withRefID joins timestamp and sender into the request and its msg, and needs a sender`() {
        val request = builder().sender("bot").message("hi").withRefID().build()
        assertEquals("v1:${request.timestamp}:bot", request.refID)
        assertEquals(request.refID, request.msg?.refID)
        // The refID is built from the sender, so withRefID after sender(null) must throw
        // IllegalArgumentException there and then, before build is reached.
        assertThrows<IllegalArgumentException> { builder().sender(null).withRefID() }
    }

    @Test
    fun `message, attachment and quote keep each other in any order`() {
        val attachment = WeaAttachment(authorizeId = "a1")
        // The two chains set the same three parts in opposite orders, and both msgs must hold all
        // three, so no setter may replace msg and lose what an earlier one put in it; quote
        // returns a nullable builder, hence the !!.
        val quoteFirst = builder().quote("r1", "q")!!.attachment(attachment).message("body").build().msg!!
        val messageFirst = builder().message("body").attachment(attachment).quote("r1", "q")!!.build().msg!!
        for (msg in listOf(quoteFirst, messageFirst)) {
            assertEquals("body", msg.body)
            assertSame(attachment, msg.attachment)
            assertEquals("r1", msg.quote?.refID)
        }
    }

    @Test
    fun `recall by refID or by source and timestamp, and card sets CARD`() {
        val byRefID = builder().recall("v1:1:bot")!!.build().recall!!
        assertEquals("v1:1:bot", byRefID.refID)
        // A later recall(source, timestamp) replaces the refID form: refID becomes null and
        // realSource holds source "bot", sourceDevice 1 and timestamp 5.
        val bySource = builder().recall("v1:1:bot")!!.recall("bot", 5L)!!.build().recall!!
        assertNull(bySource.refID)
        assertEquals(listOf<Any?>("bot", 1, 5L), bySource.realSource!!.run { listOf(source, sourceDevice, timestamp) })
        assertEquals("TEXT", builder().build().type)
        assertEquals("CARD", builder().card(WeaCard(content = "# hi"))!!.build().type)
    }

    @Test
    fun `getRefID falls back to the msg refID when its own is null or empty`() {
        val request = builder().message("x").build()
        // Only msg's refID is set here; the request's own stays unset, then becomes "" and then
        // "own", so the first two reads must fall back to msg and the last must not.
        request.msg!!.refID = "from-msg"
        assertEquals("from-msg", request.getRefID())
        request.refID = ""
        assertEquals("from-msg", request.getRefID())
        request.refID = "own"
        assertEquals("own", request.getRefID())
    }
}
