/*
 * Pairs a group name with its member entries, each holding an id, a numeric role (zero by default)
 * and a display name.
 */
package data

data class WeaGroupMember(
    val name: String? = null,
    val members: List<Member>? = null
) {
    data class Member(
        val wuid: String? = null,
        val role: Int = 0,
        val displayName: String? = null
    )
}
