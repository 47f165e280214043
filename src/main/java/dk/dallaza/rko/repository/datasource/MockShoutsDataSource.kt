/*
 * Returns the same fixed text as a successful shout for any remix.
 */
package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.model.RemixDesc

class MockShoutsDataSource : ShoutsDataSource {

    override suspend fun getShoutFor(remix: RemixDesc): Result<String> {
        return Result.success("This is a mocked shout!...")
    }

}
