/*
 * Wraps one optional WeaMessageRequest in a mutable holder that is null until assigned.
 */
package data

class WeaMessageData(
    var data: WeaMessageRequest? = null
)
