/*
 * DataSourceException subtype that can carry a message, a cause, or both.
 */
package dk.dallaza.rko.repository

class NetworkException(message: String? = null, cause: Exception? = null) : DataSourceException(cause = cause, message = message)
