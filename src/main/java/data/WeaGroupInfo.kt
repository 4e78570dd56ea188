/*
 * Holds mutable group data; gid and name default to empty strings, while invitationRule and
 * version default to zero.
 */
package data

data class WeaGroupInfo(
    var gid: String? = "",
    var name: String? = "",
    var invitationRule: Int = 0,
    var version: Int = 0,
)
