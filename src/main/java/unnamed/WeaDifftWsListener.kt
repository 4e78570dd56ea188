/*
 * Connects with the config's appId and key plus a domain. Each message goes through the base
 * handler first, then to the optional callback.
 */
package unnamed

import data.WeaMessageRequest

import difftclient.DifftWsListener

class WeaDifftWsListener (weaBotConfig: WeaBotConfig = WeaBotConfig(), domain: String): DifftWsListener(weaBotConfig.appId, weaBotConfig.key, domain) {

    var responsecallBack: ((WeaMessageRequest?) -> Unit)? = null

    override fun messageHandler(request: WeaMessageRequest?) {
        super.messageHandler(request)
        // read receipts are not passed on to the callback
        if (request?.receipt?.type != "READ") responsecallBack?.invoke(request)
    }
}
