/*
 * Sealed base for data source errors, so a when over them can be exhaustive.
 */
package dk.dallaza.rko.repository

sealed class DataSourceException(cause: Exception? = null, message: String? = null) : Exception(message, cause)
