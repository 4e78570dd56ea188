package difftclient

import com.google.gson.Gson
import data.WeaAccountInfo
import data.WeaAttachment
import data.WeaGroupInfo
import data.WeaGroupList
import data.WeaGroupMember
import data.WeaMessageRequest
import data.WeaMessageResponse
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the Wea server. Every request carries the header Authorization: Basic base64(appId:key);
 * bodies are JSON unless noted.
 *
 * - POST /v1/messages: a WeaMessageRequest, answered by a WeaMessageResponse
 * - POST /v1/attachments?botId=&gid=…&wuid=…: the file's bytes, answered by a WeaAttachment
 * - GET /v1/groups?botId=: the bot's groups, a WeaGroupList
 * - GET /v1/groups/{gid}/members?botId=: a WeaGroupMember
 * - GET /v1/accounts?name=value…: a list of the WeaAccountInfo matching every param
 * - wss://<domain>/v1/ws: frames of WeaMessageList for the bot (see DifftWsListener)
 *
 * An answer that is not a success throws IllegalStateException naming its status.
 */
class WeaDifftClient(private val appId: String, private val key: String, private val host: String) {

    fun sendMessage(request: WeaMessageRequest): WeaMessageResponse =
        call("/v1/messages", emptyList(), gson.toJson(request).toRequestBody(JSON), WeaMessageResponse::class.java)

    fun uploadAttachment(botId: String, groupIds: Array<String>, wuids: Array<String>, bytes: ByteArray): WeaAttachment {
        val params = listOf("botId" to botId) + groupIds.map { "gid" to it } + wuids.map { "wuid" to it }
        return call("/v1/attachments", params, bytes.toRequestBody(OCTETS), WeaAttachment::class.java)
    }

    fun getGroupByBotId(botId: String): MutableList<WeaGroupInfo> =
        call("/v1/groups", listOf("botId" to botId), null, WeaGroupList::class.java).groups.orEmpty().toMutableList()

    fun getGroupMembers(botId: String, groupId: String): WeaGroupMember =
        call("/v1/groups/$groupId/members", listOf("botId" to botId), null, WeaGroupMember::class.java)

    fun getAccountByWuid(wuid: String) = getAccount(mapOf("wuid" to wuid))

    fun getAccountByEmail(email: String) = getAccount(mapOf("email" to email))

    fun getAccount(params: Map<String, String>): MutableList<WeaAccountInfo> =
        call("/v1/accounts", params.toList(), null, Array<WeaAccountInfo>::class.java).toMutableList()

    private fun <T> call(path: String, params: Iterable<Pair<String, String>>, body: RequestBody?, type: Class<T>): T {
        val url = (host + path).toHttpUrl().newBuilder()
        params.forEach { (name, value) -> url.addQueryParameter(name, value) }
        val request = Request.Builder().url(url.build()).header("Authorization", Credentials.basic(appId, key))
        if (body != null) request.post(body)
        http.newCall(request.build()).execute().use { response ->
            val text = response.body.string()
            check(response.isSuccessful) { "Wea server answered ${response.code} to $path: $text" }
            return gson.fromJson(text, type)
        }
    }
}

internal val http = OkHttpClient()
internal val gson = Gson()
private val JSON = "application/json".toMediaType()
private val OCTETS = "application/octet-stream".toMediaType()
