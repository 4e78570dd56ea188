/*
 * Sends text, card and file messages, looks up groups and accounts, and streams incoming messages
 * for a bot, using the bot identity and key from a WeaBotConfig. Each call builds a new
 * WeaDifftClient against a host read from the current global environment. Sending goes through
 * sendWeaMessage, which fills a WeaMessageRequest builder; the card and reply helpers route
 * through it. receiveMessages turns a listener callback into a cold Flow.
 */
package unnamed

import data.WeaAccountInfo
import data.WeaAttachment
import data.WeaCard
import data.WeaGroupInfo
import data.WeaGroupMember
import data.WeaMessageRequest

import difftclient.WeaDifftClient

import java.io.File
import java.net.URLConnection

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Group that sends and replies fall back to when no group is given or the incoming message has
 * none.
 */
const val DEFAULT_WEA_GROUP_ID = "4fcaf502c720496cba482ea9e08e4140"
/**
 * Read again on each access, so a change to WeaGlobalConfig.env applies to the next client built.
 */
private val HOST: String
    get() = "https://${WeaGlobalConfig.env.domain}"

/**
 * 发送信息
 */
fun sendWeaMessage(
    weaBotConfig: WeaBotConfig = WeaBotConfig(),
    groupId: String = DEFAULT_WEA_GROUP_ID,
    userIds: List<String>? = emptyList(),
    message: String = "",
    file: File? = null,
    refID: String = "",
    card: WeaCard? = null
): Unit {
    val builder = WeaMessageRequest
        .builder()
        .sender(weaBotConfig.botId)
    // A non-empty groupId sends to the group, and userIds are then only mentioned; an empty
    // groupId sends to the users directly.
    if (groupId.isNotEmpty()) {
        builder.toGroup(groupId)
    } else {
        builder.toUser(userIds?.toMutableList())
    }
    if (message.isNotEmpty()) {
        builder.message(message)
    }
    // Only null skips mentions; the default empty list still calls atUser with an empty list.
    if (userIds != null) {
        builder.atUser(userIds.toMutableList())
    }
    if (card != null)
        builder.card(card)
    if (refID.isNotEmpty())
        builder.quote(refID, "[ref]")

    // The upload must finish before building, because the attachment fields come from its result;
    // a null userIds is sent as a single empty string.
    if (file != null) {
        // 发送文件 1.上传文件, 2.通过上传文件的返回结果发送信息
        val messageAttachment = WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).uploadAttachment(
            weaBotConfig.botId, arrayOf(groupId), (userIds ?: listOf("")).toTypedArray(), file.readBytes()
        )
        builder.attachment(
            WeaAttachment(
                authorizeId = messageAttachment.authorizeId,
                digest = messageAttachment.digest,
                key = messageAttachment.key,
                size = messageAttachment.size,
                fileName = file.name,
                contentType = URLConnection.guessContentTypeFromName(file.name) ?: "text/plain"
            )
        )
    }
    // The timestamp is taken here, after any upload, so it marks send time.
    WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).sendMessage(builder.timestampNow().build())
}

fun sendWeaCard(
    weaBotConfig: WeaBotConfig = WeaBotConfig(),
    groupId: String = DEFAULT_WEA_GROUP_ID,
    userIds: List<String>? = emptyList(),
    content: String? = "",
    fixedWidth: Boolean? = false,
    message: String = "",
    refID: String = "",
    cardId: String = "",
    version: Int = 0
): Unit {

    // Only the card, recipients and quote are forwarded; the card's appID comes from the bot
    // config.
    sendWeaMessage(
        weaBotConfig = weaBotConfig, groupId = groupId, userIds = userIds,
        refID = refID,
        card = WeaCard(
            appID = weaBotConfig.appId,
            id = cardId,
            content = content,
            fixedWidth = fixedWidth,
            version = version
        )
    )
}


fun getGroupByBotId(weaBotConfig: WeaBotConfig = WeaBotConfig()): MutableList<WeaGroupInfo> {
    println("weaBotConfig = botId=${weaBotConfig.botId}, appId=${weaBotConfig.appId}")
    val groupList = WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).getGroupByBotId(weaBotConfig.botId)
    groupList.forEach {
        println("gid = ${it.gid},name = ${it.name}")
    }
    return groupList
}

/**
 * Returns the first matching account, or null when the lookup returns none.
 */
fun getAccountByWuid(weaBotConfig: WeaBotConfig = WeaBotConfig(), wuid: String): WeaAccountInfo? {
    return WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).getAccountByWuid(wuid).getOrNull(0)
}

fun getAccountByEmail(weaBotConfig: WeaBotConfig = WeaBotConfig(), email: String): WeaAccountInfo? {
    return WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).getAccountByEmail(email).getOrNull(0)
}

fun getAccount(weaBotConfig: WeaBotConfig = WeaBotConfig(), params: Map<String, String>): MutableList<WeaAccountInfo> {
    return WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).getAccount(params)
}

fun getGroupMembers(weaBotConfig: WeaBotConfig = WeaBotConfig(), groupId: String): WeaGroupMember {
    return WeaDifftClient(weaBotConfig.appId, weaBotConfig.key, HOST).getGroupMembers(weaBotConfig.botId, groupId)
}

/**
 * Each collector starts its own listener; null responses are dropped, trySendBlocking blocks the
 * listener's thread while the buffer is full, and cancelling the collector stops the listener.
 */
fun receiveMessages(weaBotConfig: WeaBotConfig = WeaBotConfig()): Flow<WeaMessageRequest> =
    callbackFlow {

        val listener = WeaDifftWsListener(weaBotConfig, WeaGlobalConfig.env.domain)
        listener.responsecallBack = {
            if (it != null)
                trySendBlocking(it)
        }
        listener.start()
        awaitClose {
            listener.stop()
        }

    }

/**
 * Replies to the incoming message's group, or the default group, mentioning its sender and quoting
 * its refID; a null sender becomes a mention of an empty id.
 */
fun WeaMessageRequest.replyWeaMessage(weaBotConfig: WeaBotConfig = WeaBotConfig(), message: String): Unit {
    // 发送文本给群成员
    sendWeaMessage(
        weaBotConfig,
        groupId = dest?.groupID ?: DEFAULT_WEA_GROUP_ID,
        userIds = listOf(src ?: ""),
        message = message,
        refID = msg?.refID ?: ""
    )
}

fun WeaMessageRequest.replyWeaCardMessage(weaBotConfig: WeaBotConfig = WeaBotConfig(), content: String): Unit {
    // 发送卡片给群成员
    sendWeaCard(
        weaBotConfig,
        groupId = dest?.groupID ?: DEFAULT_WEA_GROUP_ID,
        userIds = listOf(src ?: ""),
        content = content,
        refID = msg?.refID ?: ""
    )
}

fun weaBotConfig(botConfigUrl: String): WeaBotConfig {
    // Values starting with "http" are read by credentialsFromUrl, anything else by credentials.
    val map = if (botConfigUrl.startsWith("http")) {
        credentialsFromUrl(botConfigUrl)
    } else {
        credentials(botConfigUrl)
    }
    // getValue throws NoSuchElementException if any of the three keys is missing.
    return WeaBotConfig(
        botId = map.getValue("WEA_BOT_ID"),
        appId = map.getValue("WEA_BOT_APP_ID"),
        key = map.getValue("WEA_BOT_KEY"),
    )
}
