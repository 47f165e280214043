/*
 * DataSourceException subtype that has neither a message nor a cause.
 */
package dk.dallaza.rko.repository

class NoContentException : DataSourceException()
