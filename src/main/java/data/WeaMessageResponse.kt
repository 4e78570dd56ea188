/*
 * Holds a send result: a status code, the refID and any errors.
 */
package data

class WeaMessageResponse {
    var status = 0
    var refID: String = ""
    var errors: List<WeaSendMessageError>? = null
}
