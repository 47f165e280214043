/*
 * Downloads an HTML page for a remix and returns the content of its marquee element as the shout
 * text. getShoutFor first runs fetchDocument on the IO dispatcher, which builds the request URL
 * from two localized string resources and the remix's box64Id. It then passes the whole response
 * body to parseMarquee on the Default dispatcher, which strips links and several attributes from
 * the tag content. Failures become the repository's own exception types inside a failed Result.
 */
package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.R
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.repository.DataParsingException
import dk.dallaza.rko.repository.DataSourceException
import dk.dallaza.rko.repository.HTTPException
import dk.dallaza.rko.repository.NetworkException
import dk.dallaza.rko.repository.NoContentException
import dk.dallaza.rko.util.RegExUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

class WebScrapingShoutsDataSource(
    private val localize: Localize,
) : ShoutsDataSource {

    /**
     * Fetch and parse failures are never thrown to the caller; they come back as a failed Result.
     * Cancellation is rethrown.
     */
    override suspend fun getShoutFor(remix: RemixDesc): Result<String> = runCatching {
        // The body is only parsed once the full download has finished.
        parseMarquee(fetchDocument(remix.box64Id))
    }.onFailure { if (it is CancellationException) throw it }

    private suspend fun parseMarquee(document: String) = withContext(Dispatchers.Default) {
        // A page with no marquee content raises NoContentException, which reaches the caller as a
        // failed Result.
        var shout: String = RegExUtil.getHTMLTagContent(MARQUEE_TAG_NAME, document) ?: throw NoContentException()

        shout = shout.replace("<a[^>]*>".toRegex(), "")
        shout = shout.replace("</a>".toRegex(), "")
        shout = shout.replace("style=\"(.*?)\"".toRegex(), "")
        shout = shout.replace("alt=\"(.*?)\"".toRegex(), "")
        shout = shout.replace("class=\"(.*?)\"".toRegex(), "")
        // Reduce image sources ending in 1..6.png to just their number
        for (i in 1..6) {
            // For example, src="icons/face3.png" becomes src="3", so only the number is left.
            shout = shout.replace(("src=\"([^\"]*)$i.png\"").toRegex(), "src=\"$i\"")
        }
        shout
    }

    private suspend fun fetchDocument(linkId: Int): String = withContext(Dispatchers.IO) {
        var httpURLConnection: HttpURLConnection? = null
        try {
            val loadUrl = localize.text(R.string.rating_comments_host)
            val loadDocument = localize.text(R.string.rating_comments_document)

            val urlParameters = String.format(
                "id=%s",
                URLEncoder.encode(linkId.toString(), ENCODING_UTF)
            )

            // For example, id 42 produces host/document?id=42, where host and document are the two
            // resource texts.
            val requestUrl = "$loadUrl/$loadDocument?$urlParameters"
            httpURLConnection = URL(requestUrl).openConnection() as HttpURLConnection

            httpURLConnection.connectTimeout = CONNECTION_TIMEOUT
            httpURLConnection.readTimeout = READ_TIMEOUT

            // Reading responseCode is what sends the request and waits within the timeouts set
            // above.
            val responseCode = httpURLConnection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = httpURLConnection.inputStream
                val bis = BufferedInputStream(inputStream)
                val result = ByteArrayOutputStream()
                // Bytes are buffered in full and decoded as UTF-8 only at the end, so a multi-byte
                // character is never split.
                var nextByte = bis.read()
                while (nextByte != -1) {
                    result.write(nextByte)
                    nextByte = bis.read()
                }
                result.toString(ENCODING_UTF)
            } else {
                Timber.e("HTTP error code: $responseCode")
                throw HTTPException()
            }
        } catch (e: IOException) {
            Timber.e(e, "IO Error reading http request")
            throw NetworkException(cause = e)
        } catch (e: Exception) {
            Timber.e(e, "Unknown error reading http request")
            // Checked here because the catch-all would otherwise wrap coroutine cancellation and the
            // data source's own exceptions in DataParsingException; these are rethrown unchanged.
            if (e is CancellationException || e is DataSourceException) {
                throw e
            } else {
                throw DataParsingException(e)
            }
        } finally {
            // The connection is null here if the URL could not be built or opened.
            httpURLConnection?.disconnect()
        }
    }

    companion object {
        private const val ENCODING_UTF = "UTF-8"
        private const val ENCODING_ISO = "ISO-8859-1"
        /**
         * Both timeouts are in milliseconds: 30 s to connect and 15 s to read.
         */
        private const val CONNECTION_TIMEOUT = 30000
        private const val READ_TIMEOUT = 15000
        private const val MARQUEE_TAG_NAME = "marquee"
    }
}
