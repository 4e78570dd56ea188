/*
 * Models an outgoing chat message request and a fluent builder that fills it in. A new builder
 * starts from a request stamped with the current time. Its chained calls set the sender, the
 * destination (a user list or a group), text, attachment, quote, card, mentions and recall, and
 * they create the nested Msg only when first needed, so later calls keep the fields set earlier.
 * withRefID needs src and the timestamp in place, and it copies the derived ID into a Msg only if
 * one exists, so it belongs after the sender and content calls.
 */
package data

import com.google.gson.JsonObject

class WeaMessageRequest(
    var version: Int = 1,
    var src: String? = "",
    var dest: Destination? = null,
    var type: String = "TEXT",
    var timestamp: Long = 0L,


    var msg: Msg? = null,
    var receipt: Receipt? = null,
    var recall: Recall? = null,

    var notify: JsonObject? = null,
    var card: WeaCard? = null,

    var atPersons: MutableList<String>? = null,

    var refID: String? = null,
    var context: WeaMessageReqCtx? = null
) {
    companion object {
        fun builder() = MessageRequestBuilder()
    }

    class MessageRequestBuilder {

        /**
         * The builder keeps one request and mutates it in place, so build returns this same object
         * each time and later builder calls also change requests already built.
         */
        private val messageRequest = WeaMessageRequest()

        init {
            // Stamping here lets withRefID pass its timestamp check even without a timestampNow
            // call.
            messageRequest.timestamp = System.currentTimeMillis()
        }

        /**
         * sender() is to set the src of the message.
         *
         * @param botId source bot ID
         * @return MessageRequestBuilder class
         */
        fun sender(botId: String?): MessageRequestBuilder {
            messageRequest.src = botId
            return this
        }

        /**
         * toUser() is to set the dest's wuid and type.
         *
         * @param wuid destination's user ID.
         * @return MessageRequestBuilder class
         */
        fun toUser(wuid: MutableList<String>?): MessageRequestBuilder {
            // toUser and toGroup each replace dest wholesale, so whichever is called last wins.
            messageRequest.dest = Destination(
                wuid = wuid,
                type = "USER"
            )
            return this
        }

        /**
         * message() is to set the message
         *
         * @param msg message
         * @return MessageRequestBuilder class
         */
        fun message(msg: String?): MessageRequestBuilder {
            // message, attachment and quote share this create-or-update pattern, so calling them
            // in any order yields one Msg carrying all three fields.
            if (messageRequest.msg == null) {
                messageRequest.msg = Msg(body = msg)
            } else {
                messageRequest.msg?.body = msg
            }
            return this
        }

        /**
         * attachment() is to set the Attachment in the message.
         *
         * @param attachment attachment
         * @return MessageRequestBuilder class
         */
        fun attachment(attachment: WeaAttachment?): MessageRequestBuilder {
            if (messageRequest.msg == null) {
                messageRequest.msg = Msg(attachment = attachment)
            } else {
                messageRequest.msg?.attachment = attachment
            }
            return this
        }

        /**
         * atUser() is to set the at users.
         *
         * @param wuid at users' ID.
         * @return MessageRequestBuilder class
         */
        fun atUser(wuid: MutableList<String>?): MessageRequestBuilder {
            messageRequest.atPersons = wuid
            return this
        }

        /**
         * setting group id
         *
         * @param groupId group wuid
         * @return MessageRequestBuilder class
         */
        fun toGroup(groupId: String?): MessageRequestBuilder {
            messageRequest.dest = Destination(
                groupID = groupId,
                type = "GROUP"
            )
            return this
        }

        /**
         * quote() is to set the Quote in the message.
         *
         * @return MessageRequestBuilder class
         */
        fun quote(
            refID: String? = "",
            text: String? = "",
            src: String? = "",
            timestamp: Long = 0L
        ): MessageRequestBuilder? {
            val tmpQuote = Quote(
                refID = refID,
                text = text,
                src = src,
                timestamp = timestamp
            )
            if (messageRequest.msg == null) {
                messageRequest.msg = Msg(quote = tmpQuote)
            } else {
                messageRequest.msg?.quote = tmpQuote
            }
            return this
        }

        fun card(
            card: WeaCard?
        ): MessageRequestBuilder? {
            // This also switches type from the default TEXT to CARD, and no builder call switches
            // it back.
            messageRequest.type = "CARD"
            messageRequest.card = card
            return this
        }

        fun recall(refID: String?): MessageRequestBuilder? {
            // Recalls by refID. The other overload names the target by sender and timestamp
            // instead, with sourceDevice fixed at 1.
            messageRequest.recall = Recall(refID)
            return this
        }

        fun recall(sourceWuid: String?, timestamp: Long): MessageRequestBuilder? {
            messageRequest.recall = Recall(RealSource(
                source = sourceWuid,
                sourceDevice = 1,
                timestamp = timestamp
            ))
            return this
        }

        fun timestampNow(): MessageRequestBuilder {
            messageRequest.timestamp = System.currentTimeMillis()
            return this
        }

        fun withRefID(): MessageRequestBuilder {
            // Since src defaults to "" and init sets the timestamp, this check fails only after
            // sender(null), and then it throws IllegalArgumentException.
            require(messageRequest.timestamp != 0L && messageRequest.src != null) {
                "please set timestamp and src before setting refID"
            }
            // For example, timestamp 1234 and src "bot" give "v1:1234:bot". An empty src gives
            // "v1:1234:".
            messageRequest.refID = "v1:" + messageRequest.timestamp + ":" + messageRequest.src
            // A Msg created after this call keeps its default empty refID, so content calls should
            // come before withRefID.
            if (messageRequest.msg != null) {
                messageRequest.msg!!.refID = messageRequest.refID
            }
            return this
        }

        fun build(): WeaMessageRequest {
            return messageRequest
        }
    }


    /**
     * The builder fills either wuid with type USER or groupID with type GROUP, and leaves the
     * other field at its default.
     */
    class Destination(
        var wuid: MutableList<String>? = null,
        var groupID: String? = "",
        var type: String? = ""
    )

    class Msg(
        var body: String? = "",
        var attachment: WeaAttachment? = null,
        var refID: String? = "",
        var quote: Quote? = null
    )

    /**
     * The builder never sets receipt, so it stays null on built requests.
     */
    class Receipt {
        val type: String? = null
        private val timestamp: MutableList<Long>? = null
    }

    class Quote(
        var refID: String? = "",
        var text: String? = "",
        var src: String? = "",
        var timestamp: Long = 0L
    )

    /**
     * Each constructor fills exactly one of refID or realSource and leaves the other null.
     */
    class Recall {
        var refID: String? = null
        var realSource: RealSource? = null

        constructor(refID: String?) {
            this.refID = refID
        }

        constructor(realSource: RealSource?) {
            this.realSource = realSource
        }
    }

    class RealSource(
        var source: String? = null,
        var sourceDevice: Int = 1,
        var timestamp: Long = 0L
    )

    // Falls back to the message's refID when the request's own refID is null or empty
    @JvmName("getRefID1")
    fun getRefID(): String? {
        return (
                if (refID != null && !refID!!.isEmpty()) refID
                else msg?.refID
                )
    }
}
