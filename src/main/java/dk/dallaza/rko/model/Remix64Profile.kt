package dk.dallaza.rko.model

/**
 * Profile parameters scraped from the Remix64 web site
 */
data class Remix64Profile(
    val displayName: String?,

    val firstName: String?,

    val lastName: String?,

    val email: String?,

    /**
     * Current selected country
     */
    val country: String?,

    /**
     * Current selected privacy option
     */
    val privacy: String?,
)
