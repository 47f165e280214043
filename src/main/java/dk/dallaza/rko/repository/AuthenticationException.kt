/*
 * Sealed DataSourceException subtype carrying a message and no cause.
 */
package dk.dallaza.rko.repository

class AuthenticationException(message: String) : DataSourceException(message = message)
