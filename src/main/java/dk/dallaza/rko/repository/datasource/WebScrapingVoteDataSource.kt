package dk.dallaza.rko.repository.datasource

import dk.dallaza.rko.BuildConfig
import dk.dallaza.rko.model.Remix64Profile
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo
import dk.dallaza.rko.net.Remix64WebScrapeParser
import dk.dallaza.rko.net.SecureCookiesStorage
import dk.dallaza.rko.net.handleHttpErrors
import dk.dallaza.rko.repository.AuthenticationException

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.cookies.cookies
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.util.StringValues

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.commons.lang.StringEscapeUtils

import timber.log.Timber

/**
 * Used to interact with Remix64 web site (voting and logging)
 */
class WebScrapingVoteDataSource constructor(cookiesStorage: SecureCookiesStorage) :
    VoteDataSource {

    internal val client = HttpClient(Android) {
        // The same 20-second limit applies to the whole request, to connecting and to socket
        // inactivity.
        install(HttpTimeout) {
            requestTimeoutMillis = NETWORK_TIME_OUT
            connectTimeoutMillis = NETWORK_TIME_OUT
            socketTimeoutMillis = NETWORK_TIME_OUT
        }
        // Cookies are kept in the supplied storage, so the session set by login is sent with every
        // later request made by this client.
        install(HttpCookies) {
            storage = cookiesStorage
        }
        // Request logging uses LogLevel.ALL, which includes form bodies such as the password, so
        // it is installed only in debug builds.
        if (BuildConfig.DEBUG) {
            install(Logging) {
                logger = object : Logger {
                    override fun log(message: String) {
                        Timber.tag("Ktor =>").v(message)
                    }
                }
                level = LogLevel.ALL
            }
        }
    }

    override suspend fun hasSessionCookie(): Boolean {
        // A login counts as present only when a cookie named SESSION_COOKIE_NAME is stored for
        // HOST. The cookie's expiry on the server is not checked here, which is why getVote also
        // looks at the page content.
        return client.cookies(HOST).any { it.name == SESSION_COOKIE_NAME }
    }
    override suspend fun login(userName: String, password: String) {
        handleHttpErrors {
            client.post(LOGIN_ENDPOINT) {
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(FormDataContent(
                    Parameters.build {
                        append("user", userName)
                        append("password", password)
                        append("load", "lang=gb")
                        append("requirelogin", "1")
                    }
                ))
            }
        }
    }
    override suspend fun logout() {
        handleHttpErrors("Logout") {
            client.get(LOGOUT_ENDPOINT) {
                contentType(ContentType.Any)
                parameter("logout", "1")
            }
        }
    }
    override suspend fun getProfile(): Remix64Profile {
        val response = handleHttpErrors("Fetch profile") {
            client.get(PROFILE_ENDPOINT) {
                contentType(ContentType.Any)
            }
        }
        val parser = Remix64WebScrapeParser()
        return parser.getProfileParameters(response.bodyAsText())
    }
    /**
     * Generates and runs a request to cast a vote on Remix64
     * @param remixDesc reference to the item we are voting for
     * @param rating the rating to cast
     * @param shout optional comment
     */
    override suspend fun submitVote(remixDesc: RemixDesc, rating: Int, shout: String?): VoteInfo {
        // First we do a Get to get the correct data needed for making a submit request
        val response = handleHttpErrors("Obtain vote params for ${remixDesc.trackTitle}") {
            client.get(VOTE_ENDPOINT) {
                contentType(ContentType.Any)
                parameter("id", remixDesc.box64Id)
            }
        }
        val parser = Remix64WebScrapeParser()
        val voteParameters = parser.getVoteParameters(response.bodyAsText())

        // Then we do a post to submit the vote
        handleHttpErrors("Submit vote for ${remixDesc.trackTitle}") {
            client.post(VOTE_ENDPOINT) {
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(
                    getVoteParameters(
                        remixDesc, rating, shout, voteParameters, false
                    )
                )
            }
        }
        // The returned VoteInfo is built from the arguments passed in, not from anything the
        // server sends back.
        return VoteInfo(remixDesc.rkoId, rating, shout)
    }
    override suspend fun deleteVote(remixDesc: RemixDesc) {
        // First we do a Get to get the correct data needed for making a submit request
        val response = handleHttpErrors("Obtain vote params for ${remixDesc.trackTitle}") {
            client.get(VOTE_ENDPOINT) {
                contentType(ContentType.Any)
                parameter("id", remixDesc.box64Id)
            }
        }
        val parser = Remix64WebScrapeParser()
        val voteParameters = parser.getVoteParameters(response.bodyAsText())

        // Then we do a post to submit the "delete vote" flag
        handleHttpErrors("Delete vote for ${remixDesc.trackTitle}") {
            client.post(VOTE_ENDPOINT) {
               contentType(ContentType.Application.FormUrlEncoded)
                setBody(
                    getVoteParameters(
                        remixDesc, remixDesc.rating, null, voteParameters,true
                    )
                )
            }
        }
    }

    override suspend fun getVote(remixDesc: RemixDesc): VoteInfo? {
        val response = handleHttpErrors("Obtain vote params for ${remixDesc.trackTitle}") {
            client.get(VOTE_ENDPOINT) {
                contentType(ContentType.Any)
                parameter("id", remixDesc.box64Id)
            }
        }
        // This check runs before any parsing, so a page that shows the login form raises
        // AuthenticationException instead of being read as having no vote.
        if (isLoginExpiredByContentCheck(response.bodyAsText())) {
            throw AuthenticationException("Login expired, please login again.")
        }
        val parser = Remix64WebScrapeParser()
        val voteParameters = parser.getVoteParameters(response.bodyAsText())
        val shout = parseShout(response.bodyAsText())

        // The current vote is read from the scraped vote_v_ranking field. When that field is
        // missing or not a whole number, the result is null rather than a vote.
        return voteParameters["vote_v_ranking"]?.toIntOrNull()
            ?.let {
                VoteInfo(remixDesc.rkoId, it, shout)
            }
    }

    /**
     * Checks the returned html for the login form tag, whose presence means the login has expired.
     *
     * NOTE: This loads the entire HTML string into memory.
     *
     * TODO: Change it to do a coroutine-based scan of the input stream's buffer chunks
     *
     */
    private fun isLoginExpiredByContentCheck(htmlContent: String): Boolean {
        // Matches a form tag carrying id="login" or id='login', in any letter case and with any
        // other attributes around it.
        return Regex("""<form\s+[^>]*id\s*=\s*["']login["'][^>]*>""", RegexOption.IGNORE_CASE)
            .containsMatchIn(htmlContent)
    }

    /**
     * Builds the form for both casting and deleting a vote; only vote_submit_delete differs, set
     * to "1" when delete is true. The same rating fills vote_v_ranking and all three
     * vote_rvote_rate_* fields, so rating 7 sends "7" four times.
     */
    internal suspend fun getVoteParameters(remixDesc: RemixDesc, rating: Int, shout: String?, scrapedVoteParameters: StringValues, delete: Boolean): OutgoingContent = withContext(Dispatchers.Default) {
        FormDataContent(
            Parameters.build {
                append("id",  remixDesc.box64Id.toString())
                append("vote_v_ranking",  rating.toString())
                append("vote_v", "1")
                append("vote_roty", "1")
                append("vote_r_shout",  shout ?: "")
                append("vote_r_text",  "")
                append("vote_r","")
                append("vote_rvote_rate_technical",  rating.toString())
                append("vote_rvote_rate_artistic",  rating.toString())
                append("vote_rvote_rate_nostalgic",  rating.toString())
                append("vote_rvote",  "1")
                append("vote11",  "")
                append("vote_submit", "1")
                // user_fk and mix_fk come from the page fetched just before this post, and each is
                // sent twice, under its own name and with a vote_v_ prefix. If the scraped page
                // lacks a key, toString() on the null value sends the literal text "null".
                append("user_fk", scrapedVoteParameters["user_fk"].toString())
                append("mix_fk", scrapedVoteParameters["mix_fk"].toString())
                append("vote_v_user_fk", scrapedVoteParameters["user_fk"].toString())
                append("vote_v_mix_fk", scrapedVoteParameters["mix_fk"].toString())
                append("vote_roty_dummy","")
                append("vote_submit_delete",  if (delete) "1" else "")
                append("ajax_form_method", "AJAX")
                append("ajax", "1")
                append("charset", "UTF-8")
            }
        )
    }

    /**
     * Returns the value attribute of the vote_r_shout input, or null when there is none. The
     * pattern expects double quotes, and the value's HTML entities are decoded.
     */
    private suspend fun parseShout(votePageHtml: String): String? = withContext(Dispatchers.Default) {
        """<input[^>]*name="vote_r_shout"[^>]*value="([^"]*)"""".toRegex().find(votePageHtml)
            ?.groupValues?.get(1)?.let { StringEscapeUtils.unescapeHtml(it) }
    }

    companion object {
        const val SESSION_COOKIE_NAME = "__Host-SessionID"
        // The site address is a setting: the JVM system property "remix64.host" (for example
        // "http://127.0.0.1:8064/remix64/" for the stand-in in stubs/), defaulting to the real
        // site. The endpoints below are built from it.
        val HOST: String = System.getProperty("remix64.host", "https://remix64.com/")
        val LOGIN_ENDPOINT = "${HOST}account/gb/"
        val LOGOUT_ENDPOINT = HOST
        val VOTE_ENDPOINT = "${HOST}voting/gb/rating-centre/"
        val PROFILE_ENDPOINT = "${HOST}account/gb/profile/"
        const val NETWORK_TIME_OUT = 20000L
    }
}
