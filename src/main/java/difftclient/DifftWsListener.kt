package difftclient

import data.WeaMessageList
import data.WeaMessageRequest
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Receives a bot's messages over wss://<domain>/v1/ws, authenticated as WeaDifftClient is. Each frame is
 * a WeaMessageList; each message's data goes to messageHandler.
 */
open class DifftWsListener(private val appId: String, private val key: String, private val domain: String) :
    WebSocketListener() {

    private var webSocket: WebSocket? = null

    fun start() {
        val request = Request.Builder().url("wss://$domain/v1/ws").header("Authorization", Credentials.basic(appId, key))
        webSocket = http.newWebSocket(request.build(), this)
    }

    fun stop() {
        webSocket?.close(1000, null)
    }

    /**
     * Logs the message in one line.
     */
    open fun messageHandler(request: WeaMessageRequest?) {
        println("wea message: ${gson.toJson(request)}")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        gson.fromJson(text, WeaMessageList::class.java).messages?.forEach { messageHandler(it.data) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        println("wea websocket failed: $t")
    }
}
