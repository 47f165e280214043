package dk.dallaza.rko.repository

import android.content.Context
import android.content.SharedPreferences
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.model.Remix64Profile
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.model.VoteInfo
import dk.dallaza.rko.net.SecureCookiesStorage
import dk.dallaza.rko.repository.datasource.ShoutsDataSource
import dk.dallaza.rko.repository.datasource.VoteDataSource
import dk.dallaza.rko.repository.datasource.WebScrapingShoutsDataSource
import dk.dallaza.rko.repository.datasource.WebScrapingVoteDataSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Handles all operations with the Remix64 community web site. The DataSource is mainly a webscraping/upload layer.
 * This repository also handles login, cookies storage and the DataSources themselves
 */
object Remix64CommunityRepository {

    private lateinit var voteDataSource: VoteDataSource

    private lateinit var shoutsDataSource: ShoutsDataSource

    private val _loggedInState = MutableStateFlow(LoggedInState.LOGGED_OUT)

    private lateinit var prefs: SharedPreferences

    private const val PREFS_KEY_LOGGED_IN = "isLoggedIn"

    /**
     * Shared flow that emits when a vote is submitted, or null when a vote is deleted
     */
    private val _lastSubmittedVoteState = MutableSharedFlow<VoteInfo?>(extraBufferCapacity = 1)

    val lastSubmittedVoteState: SharedFlow<VoteInfo?> = _lastSubmittedVoteState

    /**
     * Must run before any other call, because every data source and prefs field is lateinit.
     */
    fun init(context: Context) {
        shoutsDataSource = WebScrapingShoutsDataSource(Localize)
        voteDataSource = WebScrapingVoteDataSource(SecureCookiesStorage(context))
        prefs = context.getSharedPreferences("CommunityRepository", Context.MODE_PRIVATE)
    }

    suspend fun updateLoggedInState() {

        // Defaults to false when the key is missing, so a fresh install starts logged out without
        // touching the session cookie.
        val loggedOut = !prefs.getBoolean(PREFS_KEY_LOGGED_IN, false)

        val newState = if (loggedOut) {
            // If user isn't logged in, the state is logged out without checking the session cookie
            LoggedInState.LOGGED_OUT
        } else {
            // The saved flag alone is not enough: without a session cookie the stored login is
            // treated as logged out.
            if (voteDataSource.hasSessionCookie()) {
                LoggedInState.LOGGED_IN
            } else {
                LoggedInState.LOGGED_OUT
            }
        }

        _loggedInState.value = newState
    }

    /**
     * A flow that emits the current remix64 login state; it holds LOGGED_OUT until updateLoggedInState has run.
     */
    val loggedInState: StateFlow<LoggedInState> = _loggedInState.asStateFlow()

    enum class LoggedInState {
        LOGGED_IN,
        LOGGED_OUT,

        /**
         * Login expired is only detected if a community operation returns a login failed result.
         * Login will not be "expired" just because the session cookie has expired, that can only be detected later
         */
        LOGIN_EXPIRED
    }

    /**
     * Gets the shouts for the given remix.
     */
    suspend fun getShoutsForRemix(remix: RemixDesc): Result<String> {
        return shoutsDataSource.getShoutFor(remix)
    }

    /**
     * Attempts to log in to remix64
     */
    suspend fun login(userName: String, password: String): Result<Unit> {
        try {
            voteDataSource.login(userName, password)
            // The flag is written only after the data source login returns without throwing, so a
            // failed login leaves the stored state unchanged.
            prefs.edit().putBoolean(PREFS_KEY_LOGGED_IN, true).apply()
            _loggedInState.emit(LoggedInState.LOGGED_IN)
            return Result.success(Unit)
        } catch (e: DataSourceException) {
            // A refused login is no expired one: the state stays as it was.
            return Result.failure(e)
        }
    }

    suspend fun logout(): Result<Unit> {
        try {
            voteDataSource.logout()
            // Cleared only when the data source logout succeeds; a failed logout keeps the stored
            // logged-in flag.
            prefs.edit().putBoolean(PREFS_KEY_LOGGED_IN, false).apply()
            _loggedInState.emit(LoggedInState.LOGGED_OUT)
            return Result.success(Unit)
        } catch (e: DataSourceException) {
            checkLoginExpired(e)
            return Result.failure(e)
        }
    }

    suspend fun fetchProfile(): Result<Remix64Profile?> {
        try {
            return Result.success(voteDataSource.getProfile())
        } catch (e: DataSourceException) {
            checkLoginExpired(e)
            return Result.failure(e)
        }
    }

    suspend fun submitVote(remix: RemixDesc, rating: Int, shout: String?): Result<VoteInfo> {
        try {
            voteDataSource.submitVote(remix, rating, shout)
            // A null-free VoteInfo here marks a submit; deleteVote emits null on the same flow.
            _lastSubmittedVoteState.emit(VoteInfo(remix.rkoId, rating, shout))
            return Result.success(VoteInfo(remix.rkoId, rating, shout))
        } catch (e: DataSourceException) {
            checkLoginExpired(e)
            return Result.failure(e)
        }
    }

    suspend fun fetchVote(remix: RemixDesc): Result<VoteInfo?> {
        try {
            return Result.success(voteDataSource.getVote(remix))
        } catch (e: DataSourceException) {
            checkLoginExpired(e)
            return Result.failure(e)
        }
    }

    suspend fun deleteVote(remix: RemixDesc): Result<Unit> {
        try {
            voteDataSource.deleteVote(remix)
            _lastSubmittedVoteState.emit(null)
            return Result.success(Unit)
        } catch (e: DataSourceException) {
            checkLoginExpired(e)
            return Result.failure(e)
        }
    }

    /**
     * Only an AuthenticationException moves the state to LOGIN_EXPIRED; other data source failures
     * leave it as it was.
     */
    private suspend fun checkLoginExpired(exception: DataSourceException) {
        if (exception is AuthenticationException) {
            _loggedInState.emit(LoggedInState.LOGIN_EXPIRED)
        }
    }
}
