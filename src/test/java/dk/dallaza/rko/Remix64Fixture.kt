package dk.dallaza.rko

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import dk.dallaza.rko.compose.viewmodel.LoginDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.Remix64LoginDialogViewModel
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.model.RemixDesc
import dk.dallaza.rko.net.SecureCookiesStorage
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.datasource.WebScrapingVoteDataSource
import io.ktor.http.Url
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/**
 * The remix64 side of the app as RkoApplication starts it, against the stand-in: view models made
 * by the app's factories in a store of their own, and their events recorded.
 */
class Remix64Fixture {
    /**
     * Clearing this store in close() clears every view model made here.
     */
    val store = ViewModelStore()
    private val jobs = mutableListOf<Job>()

    /** Starts the stand-in and waits until RkoApplication's updateLoggedInState has run. */
    fun start() {
        StubServer.start()
        // The server is started before it is reset.
        StubServer.reset()
        // It runs off the main thread; a fresh install starts logged out.
        AppDriver.waitFor { Remix64CommunityRepository.loggedInState.value == Remix64CommunityRepository.LoggedInState.LOGGED_OUT }
    }

    fun close() {
        jobs.forEach { it.cancel() }
        store.clear()
    }

    /**
     * The same key returns the same view model from the store; a different key makes a new one.
     */
    inline fun <reified T : ViewModel> viewModel(factory: ViewModelProvider.Factory, key: String = "vm"): T =
        ViewModelProvider(store, factory)[key, T::class.java]

    fun loginViewModel(key: String = "login"): Remix64LoginDialogViewModel =
        viewModel(LoginDialogViewModelFactory(Remix64CommunityRepository, Localize), key)

    /** Logs in through the login dialog's view model, as the dialog's Login button does. */
    fun login(vm: Remix64LoginDialogViewModel, user: String, password: String) {
        vm.login(user, password)
        // Login runs asynchronously; busy clears when it ends, whether it succeeded or not.
        AppDriver.waitFor { !vm.uiState.isBusy }
    }

    fun <T> record(flow: Flow<T>): List<T> {
        val seen = mutableListOf<T>()
        // With Unconfined, collection starts inside launch, so a StateFlow's current value is in
        // the list when it returns. The list keeps growing until close() cancels the job.
        jobs += CoroutineScope(Dispatchers.Unconfined).launch { flow.collect { seen += it } }
        return seen
    }

    /**
     * runBlocking is needed because reading the cookies suspends.
     */
    fun hasSessionCookie(): Boolean = runBlocking {
        SecureCookiesStorage(ApplicationProvider.getApplicationContext())
            .get(Url(WebScrapingVoteDataSource.HOST))
    }.any { it.name == WebScrapingVoteDataSource.SESSION_COOKIE_NAME }

    companion object {
        /** Rows of stubs/data/remixes.txt. */
        val CYBERNOID = RemixDesc(112, 4, "http://remix.kwed.org/download.php/112/Mira_Kesselring_Cybernoid_Metal.mp3",
            "Cybernoid (Metal Mix)", 20190716, "Mira Kesselring", "Jeroen Tel", null, 6, 3785,
            "/MUSICIANS/T/Tel_Jeroen/Cybernoid.sid", "00:08:46", 2406, 5, null, false)
        val COMMANDO = RemixDesc(103, 4, "http://remix.kwed.org/download.php/103/Nordic_Fuzz_Unit_Commando_Trance.mp3",
            "Commando (Trance Mix)", 20190201, "Nordic Fuzz Unit", "Rob Hubbard", null, 3, 3722,
            "/MUSICIANS/H/Hubbard_Rob/Commando.sid", "00:04:33", 8804, 31, null, false)
    }
}
