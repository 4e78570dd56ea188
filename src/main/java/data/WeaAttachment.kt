/*
 * Holds mutable metadata fields: strings default to empty and numbers to zero, while flags, width
 * and height cannot be null.
 */
package data

class WeaAttachment(
    var contentType: String? = "",
    var authorizeId: String? = "",
    var key: String? = "",
    var size: Int? = 0,
    var digest: String? = "",
    var flags: Int = 0,
    var fileName: String? = "",
    var width: Int = 0,
    var height: Int = 0,
    var preview: String? = "",
    var caption: String? = "",
    var url: String? = "",
)
