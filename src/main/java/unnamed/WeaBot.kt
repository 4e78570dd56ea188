/*
 * Wraps one WeaBotConfig and forwards every send, reply and receive call to top-level functions or
 * WeaMessageRequest extensions, always passing that config. Direct sends pass an empty group id
 * with recipients as the user list. Group sends pass the group id, and put atUserIds in that same
 * list. Markdown sends go through sendWeaCard, with a card id and a version.
 */
package unnamed

import data.WeaMessageRequest

import java.io.File
import java.util.UUID

import kotlinx.coroutines.flow.Flow

class WeaBot(
    weaBotConfig: WeaBotConfig
) {
    /**
     * Builds the config by passing the given string to weaBotConfig.
     */
    constructor(botConfigUrl: String): this(weaBotConfig(botConfigUrl))

    val botConfig = weaBotConfig

    fun sendMessage(destinationUserId: String,
                    message: String, file: File? = null) = sendWeaMessage(botConfig, "", listOf(destinationUserId), message, file)


    fun sendMessageToGroup(destinationGroupId: String,
                           message: String, atUserIds: List<String> = emptyList(), file: File? = null) =
        sendWeaMessage(botConfig, destinationGroupId, atUserIds, message, file)


    fun sendMessage(destinationUserIds: List<String>,
                    message: String, file: File? = null) =
        sendWeaMessage(botConfig, "", destinationUserIds, message, file)


    /**
     * Unless a cardId is given, each call gets a fresh random UUID. The version defaults to 0.
     */
    fun sendMarkdownMessage(destinationUserId: String,
                    message: String, cardId: String = UUID.randomUUID().toString(), version: Int = 0) =
        sendWeaCard(botConfig, "", listOf(destinationUserId), message, cardId = cardId, version = version)


    fun sendMarkdownMessageToGroup(destinationGroupId: String,
                           message: String, atUserIds: List<String> = emptyList(), cardId: String = UUID.randomUUID().toString(), version: Int = 0) =
        sendWeaCard(botConfig, destinationGroupId, atUserIds, message, cardId = cardId, version = version)


    fun sendMarkdownMessage(destinationUserIds: List<String>,
                    message: String, cardId: String = UUID.randomUUID().toString(), version: Int = 0) =
        sendWeaCard(botConfig, "", destinationUserIds, message, cardId = cardId, version = version)


    fun replyMessage(weaMessage: WeaMessageRequest, message: String) =
        weaMessage.replyWeaMessage(botConfig, message)

    fun replyMarkdownMessage(weaMessage: WeaMessageRequest, message: String) =
        weaMessage.replyWeaCardMessage(botConfig, message)

    /**
     * This one-argument call resolves to the top-level receiveMessages, not to this member, which
     * takes no parameters.
     */
    fun receiveMessages(): Flow<WeaMessageRequest> =
        receiveMessages(botConfig)
}
