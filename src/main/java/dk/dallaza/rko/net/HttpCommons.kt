/*
 * Runs a Ktor request and maps failures to repository exceptions: thrown errors to
 * NetworkException, 401 to AuthenticationException, other non-200 statuses to HTTPException.
 */
package dk.dallaza.rko.net

import dk.dallaza.rko.repository.AuthenticationException
import dk.dallaza.rko.repository.DataSourceException
import dk.dallaza.rko.repository.HTTPException
import dk.dallaza.rko.repository.NetworkException

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode

import java.util.concurrent.CancellationException

/**
 * Handles HTTP error codes and translates them into custom exceptions
 */
@Throws(DataSourceException::class)
suspend fun handleHttpErrors(
    what: String? = null,
    ktorBlock: suspend () -> HttpResponse
): HttpResponse {
    val response = try {
        ktorBlock()
    } catch (e: Exception) {
        // Cancellation is rethrown as-is so it is not reported as a network error.
        if (e is CancellationException) {
            throw e
        }

        throw NetworkException(
            what?.let { "Network error for: \"$it\"" },
            e
        )
    }

    // Only 200 succeeds; 201 or 204 also throw HTTPException.
    return when (response.status) {
        HttpStatusCode.OK -> response
        HttpStatusCode.Unauthorized -> {
            // A what of "login" gives "Unauthorized for login"; null gives plain "Unauthorized".
            val what = what?.let { " for $it" } ?: ""
            throw AuthenticationException("Unauthorized$what")
        }

        else -> throw HTTPException(what?.let { "Unable to $it" })
    }
}
