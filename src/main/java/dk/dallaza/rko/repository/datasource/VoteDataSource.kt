/*
 * Contract for a vote service session: login and logout, the user's profile, and submitting,
 * reading and deleting one vote per remix.
 */
package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.model.Remix64Profile
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo
import dk.dallaza.rko.repository.DataSourceException

interface VoteDataSource {

    /**
     * Unlike the other calls, this one is not declared to throw DataSourceException.
     */
    suspend fun hasSessionCookie() : Boolean
    @Throws(DataSourceException::class)
    suspend fun login(userName: String, password: String)
    @Throws(DataSourceException::class)
    suspend fun logout()

    /**
     * This call and the vote calls may return null, so callers must handle that case.
     */
    @Throws(DataSourceException::class)
    suspend fun getProfile() : Remix64Profile?

    @Throws(DataSourceException::class)
    suspend fun submitVote(remixDesc: RemixDesc, rating: Int, shout: String?) : VoteInfo?

    @Throws(DataSourceException::class)
    suspend fun deleteVote(remixDesc: RemixDesc)

    @Throws(DataSourceException::class)
    suspend fun getVote(remixDesc: RemixDesc) : VoteInfo?
}
