/*
 * DataSourceException subtype that wraps a cause and sets no message.
 */
package dk.dallaza.rko.repository

class DataParsingException(cause: Exception) : DataSourceException(cause = cause)
