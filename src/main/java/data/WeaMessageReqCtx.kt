/*
 * Holds an optional Topic whose mutable fields describe group, bot and source, reusing
 * WeaMessageRequest.RealSource.
 */
package data

data class WeaMessageReqCtx(

    var topic: Topic? = null
) {
    /**
     * Numbers default to 0 and the flag to false, so those are never null.
     */
    data class Topic(
        var id: String? = null,
        var type: Int = 0,
        var supportType: Int = 0,
        var realSource: WeaMessageRequest.RealSource? = null,
        var groupID: String? = null,
        var replyToUser: Boolean = false,
        var botID: String? = null,
        var sourceBrief: String? = null,
        var sourceDisplayName: String? = null,

        var groupName: String? = null,
    )

}
