/*
 * Mutable vote for one remix: rating plus optional shout and review.
 */
package dk.dallaza.rko.model

data class VoteInfo(
    var remixId: Long,
    var rating: Int,
    var shout: String? = null,
    var review: String? = null
)
