// Stand-in for the Wea server, which can't be had here: not the real service. It serves, over HTTPS and
// WSS on one localhost port, the paths and the authentication written at the top of
// difftclient.WeaDifftClient, for the bots, accounts and groups of a JSON data file (stubs/wea-data.json).
package stubs

import com.google.gson.Gson
import data.WeaAccountInfo
import data.WeaAttachment
import data.WeaGroupInfo
import data.WeaGroupList
import data.WeaGroupMember
import data.WeaMessageData
import data.WeaMessageList
import data.WeaMessageRequest
import data.WeaMessageResponse
import data.WeaSendMessageError
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Credentials
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Answers each request by finding the data file's bot whose Basic credentials match the
 * Authorization header, then routing on the path alone. A message send delivers a one-message
 * WeaMessageList frame to every open WebSocket of each recipient. If none is open, it keeps the
 * message and sends everything kept as one frame when that recipient's WebSocket next opens.
 */
const val TRUST_STORE_PASSWORD = "changeit"

/**
 * Starts the stand-in on localhost:port with a new self-signed certificate for localhost, which it writes
 * to trustStore (PKCS12, for javax.net.ssl.trustStore) and, as PEM, beside it.
 */
fun startWeaStandIn(port: Int, dataFile: File, trustStore: File): MockWebServer {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(null, null)
    keyStore.setCertificateEntry("wea-stand-in", certificate.certificate)
    trustStore.outputStream().use { keyStore.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
    File(trustStore.path.removeSuffix(".p12") + ".pem").writeText(certificate.certificatePem())
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
    server.dispatcher = WeaStandIn(dataFile)
    server.start(InetAddress.getByName("localhost"), port)
    return server
}

/** Arguments: port, data file, trust store. */
fun main(args: Array<String>) {
    startWeaStandIn(args[0].toInt(), File(args[1]), File(args[2]))
    println("Wea stand-in on https://localhost:${args[0]}")
    Thread.currentThread().join()
}

class WeaStandIn(dataFile: File) : Dispatcher() {
    private class Bot(val appId: String, val key: String, val botId: String)
    private class Group(val gid: String, val name: String, val members: List<WeaGroupMember.Member>)
    private class Data(val bots: List<Bot>, val accounts: List<WeaAccountInfo>, val groups: List<Group>)

    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), Data::class.java)
    private val sockets = mutableMapOf<String, MutableList<WebSocket>>()
    private val held = mutableMapOf<String, MutableList<WeaMessageRequest>>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val bot = data.bots.find { Credentials.basic(it.appId, it.key) == request.headers["Authorization"] }
            ?: return MockResponse(401, body = "wrong appId or key")
        val url = request.url
        val path = url.encodedPath
        val members = Regex("/v1/groups/([^/]+)/members").matchEntire(path)?.groupValues?.get(1)
        return when {
            path == "/v1/ws" -> MockResponse.Builder().webSocketUpgrade(socketListener(bot.botId)).build()
            path == "/v1/messages" -> json(send(gson.fromJson(request.body!!.utf8(), WeaMessageRequest::class.java)))
            path == "/v1/attachments" -> json(upload(request.body!!.toByteArray()))
            path == "/v1/groups" -> json(WeaGroupList(groupsOf(url.queryParameter("botId")).map { WeaGroupInfo(it.gid, it.name) }))
            members != null -> data.groups.find { it.gid == members }?.let { json(WeaGroupMember(it.name, it.members)) }
                ?: MockResponse(404, body = "unknown group $members")
            path == "/v1/accounts" -> json(data.accounts.filter { account ->
                val fields = gson.toJsonTree(account).asJsonObject
                url.queryParameterNames.all { fields.get(it)?.asString == url.queryParameter(it) }
            })
            else -> MockResponse(404, body = "no such path $path")
        }
    }

    private fun json(answer: Any) = MockResponse(200, body = gson.toJson(answer))

    private fun groupsOf(wuid: String?) = data.groups.filter { group -> group.members.any { it.wuid == wuid } }

    private fun known(wuid: String) = data.accounts.any { it.wuid == wuid } || data.bots.any { it.botId == wuid }

    /** Delivers by dest: USER to each wuid, GROUP to each member but the sender. */
    @Synchronized
    private fun send(request: WeaMessageRequest): WeaMessageResponse {
        if (request.getRefID().isNullOrEmpty()) {
            request.refID = "v1:${request.timestamp}:${request.src}"
            request.msg?.refID = request.refID
        }
        val errors = mutableListOf<WeaSendMessageError>()
        val dest = request.dest
        val recipients = if (dest?.type == "GROUP") {
            val group = data.groups.find { it.gid == dest.groupID }
            if (group == null) errors += WeaSendMessageError(dest.groupID, "unknown group")
            group?.members.orEmpty().mapNotNull { it.wuid }.filter { it != request.src }
        } else dest?.wuid.orEmpty()
        for (wuid in recipients) {
            if (known(wuid)) deliver(wuid, request) else errors += WeaSendMessageError(wuid, "unknown user")
        }
        return WeaMessageResponse().apply { refID = request.refID!!; this.errors = errors }
    }

    /** Pushes to every open WebSocket of the recipient, or holds the message until one opens. */
    private fun deliver(wuid: String, request: WeaMessageRequest) {
        println("Wea stand-in: ${request.refID} ${request.src} -> $wuid: ${request.msg?.body ?: request.type}")
        val frame = frame(listOf(request))
        if (sockets[wuid].orEmpty().count { it.send(frame) } == 0) held.getOrPut(wuid) { mutableListOf() } += request
    }

    private fun frame(messages: List<WeaMessageRequest>) = gson.toJson(WeaMessageList(messages.map { WeaMessageData(it) }))

    private fun upload(bytes: ByteArray): WeaAttachment {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return WeaAttachment(authorizeId = UUID.randomUUID().toString(), key = UUID.randomUUID().toString(), size = bytes.size, digest = digest)
    }

    private fun socketListener(botId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@WeaStandIn) {
            sockets.getOrPut(botId) { mutableListOf() } += webSocket
            held.remove(botId)?.let { webSocket.send(frame(it)) }
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = closed(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed(webSocket)

        private fun closed(webSocket: WebSocket) = synchronized(this@WeaStandIn) {
            sockets[botId]?.remove(webSocket)
            webSocket.close(1000, null)
            Unit
        }
    }
}
