/*
 * Contract for fetching one remix's shout text, wrapped in a Result.
 */
package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.DataSourceException

interface ShoutsDataSource {

    @Throws(DataSourceException::class)
    suspend fun getShoutFor(remix: RemixDesc) : Result<String>

}
