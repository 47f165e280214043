/*
 * Loads a remix library as a quoted, semicolon-separated CSV, either from a local file cache or
 * over HTTP with basic authentication and gzip decoding, and turns each data line into a
 * RemixDesc. getRemoteRemixLibrary picks the source. An unexpired cache is read first, and a cache
 * read that throws IOException falls back to the network. A network fetch stores the decompressed
 * bytes in the cache with a max age taken from the Cache-Control header. Parse errors invalidate
 * the cache, and rkoCsvVersion is set as a side effect of parsing.
 */
package dk.dallaza.rko.repository

import android.content.Context
import android.util.Base64
import android.util.Log
import dk.dallaza.rko.R
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.net.SimpleFileCache
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.CancellationException
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RemoteRemixLibraryDataSource(val context: Context) {

    /**
     * Holds the text after "# RKO:V" from the last parsed document that had such a line. It stays
     * null until then, and a later document without one leaves the old value in place.
     */
    var rkoCsvVersion : String? = null
        private set
    companion object {
        private val TAG: String = RemoteRemixLibraryDataSource::class.java.simpleName
        private const val CSV_CACHE_FILE_NAME = "cache.csv"

        private const val RKO_CSV_VERSION_PREFIX = "# RKO:V"

        /**
         * Passed to the cache when the Cache-Control header is missing or its value after '=' is
         * not a plain integer.
         */
        private const val DEFAULT_MAX_AGE = 1000
        private const val COMMENT_CHAR = "#"

        private const val ENCODING_UTF = "UTF-8"

        private const val CONNECTION_TIMEOUT = 30000
        private const val READ_TIMEOUT = 15000

       private const val CACHE_CONTROL_RESPONSE_HEADER = "Cache-Control"
    }

    private val fileCache = SimpleFileCache(context, CSV_CACHE_FILE_NAME)

    /**
     * Fetch the remix library CSV as a string,
     * using a simple file cache to reduce network traffic and load.
     *
     * If the file cache is unexpired simply choose the version from there.
     * Otherwise fetch a fresh version from the net.
     *
     */
    suspend fun getRemoteRemixLibrary() : Result<List<RemixDesc>> {
        // Fetching CSV file content from net or cache
        var csvDocument: String
        try {
            csvDocument = if (fileCache.isExpired()) {
                Log.i(TAG, "Cache is expired, fetching CSV from the net.")
                fetchCSVFromNet()
            } else {
                Log.i(TAG, "Cache is valid, fetching CSV file from local cache")
                // Maybe cache read has failed, resolve to use online
                fetchCSVFromCache() ?: run {
                    Log.w(TAG, "Using online fetching as fail-over for a failing cache read.")
                    fetchCSVFromNet()
                }
            }
        } catch (e: IOException) {
            // Only IOException becomes a failure result here; other exceptions, such as
            // cancellation rethrown by fetchCSVFromNet, propagate to the caller.
            return Result.failure(e)
        }

        // Parsing CSV file content into list of objects
        return try {
                Result.success(parseCSV(csvDocument))
                } catch (ioe: IOException) {
                // The text that failed may be the cached copy, so invalidating it makes the next
                // call go to the network instead of failing again on the same bytes.
                fileCache.invalidate()
                        return Result.failure(
               IOException("Unable to parse remix database: ${ioe.message}")
                )
                } catch (nfe: NumberFormatException) {
                    // Cached file need to be invalidated
                    fileCache.invalidate()
                    return Result.failure(
                        IOException("Malformed response received from server: ${nfe.message}")
                    )
                } catch (aobe: ArrayIndexOutOfBoundsException) {
                    // Cached file need to be invalidated
                    fileCache.invalidate()
                    return Result.failure(
                        IOException("Unable to parse remix database!")
                    )
            }

    }

    /**
     * Parse a CSV document into a list remix description objects.
     *
     * @param csvDocument the CSV document.
     */
    private suspend fun parseCSV(
        csvDocument: String
    ) : List<RemixDesc> {
        // Try to parse the file into remixes
        val remixes : MutableList<RemixDesc> = mutableListOf()
        val br = BufferedReader(StringReader(csvDocument))
        var line: String? = null
        // The reader and list are built before switching, but the whole line loop runs on the IO
        // dispatcher.
        return withContext(Dispatchers.IO) {
            while (br.readLine().also { line = it } != null) {
                // This check must come before the general comment check, because the version
                // prefix itself starts with '#'.
                if (line!!.startsWith(RKO_CSV_VERSION_PREFIX))  {
                    rkoCsvVersion = line!!.substring(RKO_CSV_VERSION_PREFIX.length)
                } else if (!line!!.startsWith(COMMENT_CHAR)) {
                    // Each line starts with a quote, so the split yields an empty piece at index 0
                    // and the real fields start at index 1. For example, "7";"3" gives "", "7",
                    // "3", "" and then drops the trailing empty piece. A blank line gives an empty
                    // array, and an empty last field is dropped too. Either case makes the
                    // indexing below throw ArrayIndexOutOfBoundsException, which the caller
                    // reports as a failure.
                    val contents = line!!.split(
                        Regex("\";\"|\"")
                    ).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // At least 14 pieces are needed, up to index 13. A non-numeric value at an
                    // index read with toLong or toInt throws NumberFormatException. The literal
                    // "site", null and false are passed for every row whatever the line holds.
                    val remix = RemixDesc(
                        contents[1].toLong(),
                        contents[3].toInt(),
                        contents[4],
                        contents[5],
                        contents[9].toLong(),
                        contents[6],
                        contents[11],
                        "site",
                        contents[7].toInt(),
                        contents[12].toInt(),
                        contents[2],
                        contents[10],
                        contents[8].toInt(),
                        contents[13].toInt(),
                        null,
                        false
                    )
                    remixes.add(remix)
                }
            }
            remixes
        }
        }

    private suspend fun fetchCSVFromCache() : String? {
        return withContext(Dispatchers.IO) {
            try {
                // Fails over only on IOException. The cached bytes are decoded as UTF-8, the same
                // charset used when the network text is returned.
                String(fileCache.read()!!, Charset.forName(ENCODING_UTF))
            } catch (e : IOException) {
                null
            }
        }
    }

    private suspend fun fetchCSVFromNet(): String {
        return withContext(Dispatchers.IO)
        {
            var urlConnection: HttpURLConnection? = null
            try {
                val url = URL(context.getString(R.string.csv_url))
                val csvUserName = context.getString(R.string.csv_user_name)
                val csvPassword = context.getString(R.string.csv_password)
                urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.connectTimeout = CONNECTION_TIMEOUT
                urlConnection.readTimeout = READ_TIMEOUT
                val userPass = csvUserName + ":" + csvPassword
                // Joins the name and password with ':' and Base64-encodes them without line
                // breaks. For example, "a:b" becomes "Basic YTpi".
                val basicAuth = "Basic " + String(
                    Base64.encode(userPass.toByteArray(), Base64.NO_WRAP)
                )
                urlConnection.setRequestProperty("Authorization", basicAuth)
                // Reading responseCode sends the request. Any status other than 200, including
                // other 2xx codes, is treated as an error.
                val httpResult: Int = urlConnection.responseCode
                if (httpResult != HttpURLConnection.HTTP_OK) {
                    throw IOException("Unable to locate remix list!")
                }
            val inputStream = urlConnection.inputStream
            // The body is always decoded as gzip. A body that is not gzip makes this throw, and
            // the catch below turns that into the generic IOException.
            val gzipInputStream = GZIPInputStream(inputStream)
            val byteInput = BufferedInputStream(gzipInputStream)
            // basic byte read
            val buffer = ByteArrayOutputStream()
            // Copies the decompressed body one byte at a time until read returns -1 at end of
            // stream.
            var nRead: Int = byteInput.read()
            while (nRead != -1) {
                buffer.write(nRead)
                nRead = byteInput.read()
            }
                // Take the cache max age from the response header
                val fieldValue : String?  = urlConnection.getHeaderField(
                    CACHE_CONTROL_RESPONSE_HEADER
                )
                // The cache is updated only after the whole body has been read without error, so a
                // partial download never replaces the cached copy.
                fileCache.setMaxAge(
                    parseCacheControlHeader(fieldValue)
                )
                fileCache.write(buffer.toByteArray())
                buffer.toString(ENCODING_UTF)
            } catch (e: Exception) {
                Log.e("fetchTrack", "Error reading http request", e)
                // Cancellation is rethrown so coroutine cancellation is not reported as a load
                // error. Every other exception, including the non-200 IOException above, is
                // replaced by one generic IOException.
                if (e is CancellationException) {
                    throw e
                }
                throw IOException("Unable to load remix list!")
            } finally {
                // Runs on success and on every exception path, so the connection is released
                // either way.
                urlConnection?.disconnect()
            }
        }
    }

    private fun parseCacheControlHeader(cacheValue: String?) : Int {
        return cacheValue?.run {
            try {
                // Takes the text after the first '='. "public, max-age=60" gives 60, but
                // "max-age=60, public" leaves "60, public", which fails to parse and falls back to
                // the default. Without '=' indexOf returns -1, so the whole value is parsed, and
                // "no-cache" also falls back.
                substring(indexOf( "=")+1).trim().toInt()
            } catch (nfe: NumberFormatException) {
                Log.e(TAG, "Unable to parse max age response header")
                DEFAULT_MAX_AGE
            } catch (aie: IndexOutOfBoundsException) {
                Log.e(TAG, "Unable to parse max age response header")
                DEFAULT_MAX_AGE
            }
        } ?: DEFAULT_MAX_AGE
    }
}
