/*
 * Fake vote source: the session check always reports a cookie, login, logout and deleteVote do
 * nothing, and the profile and votes are fixed values.
 */
package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.model.Remix64Profile
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo

class MockVoteDataSource : VoteDataSource {

    override suspend fun hasSessionCookie() : Boolean = true
    override suspend fun login(userName: String, password: String) { }
    override suspend fun logout() { }

    override suspend fun getProfile(): Remix64Profile {
        return Remix64Profile(
            "TUser",
            "Test",
            "User",
            "test.user@mail.example",
            "Denmark",
            "3 - Hide real name and email address")
    }

    /**
     * The rating and shout passed in are ignored; only the remix's rkoId reaches the result.
     */
    override suspend fun submitVote(remixDesc: RemixDesc, rating: Int, shout: String?): VoteInfo =
        VoteInfo(remixDesc.rkoId, 6, "This is a shout - I love this remix!")

    override suspend fun deleteVote(remixDesc: RemixDesc) {
    }

    override suspend fun getVote(remixDesc: RemixDesc): VoteInfo =
        VoteInfo(remixDesc.rkoId, 5, "This is a shout")
}
