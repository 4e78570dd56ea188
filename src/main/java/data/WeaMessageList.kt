/*
 * Groups WeaMessageData holders; a null list is distinct from an empty one.
 */
package data

data class WeaMessageList(
    var messages: List<WeaMessageData>? = null
)
