/*
 * Wraps a list of group records; groups is null, not an empty list, when no value is supplied.
 */
package data

data class WeaGroupList(
    var groups: List<WeaGroupInfo>? = null
)
