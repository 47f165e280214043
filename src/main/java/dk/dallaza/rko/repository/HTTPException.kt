/*
 * DataSourceException subtype with an optional message and no cause.
 */
package dk.dallaza.rko.repository

class HTTPException(message: String? = null) : DataSourceException(message = message)
