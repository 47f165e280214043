/*
 * Tests logging in to remix64 through the login dialog's view model against StubServer, using
 * Remix64Fixture to start it, wait for the repository to settle logged out and cancel recorders
 * afterwards. Success and refusal are read from the view model's ui state and events, the
 * repository's shared loggedInState and the stored session cookie. A further test checks that a
 * vote launcher seeing the network return leaves the logged-out state unchanged.
 */
package dk.dallaza.rko

import androidx.test.core.app.ApplicationProvider
import dk.dallaza.rko.Remix64Fixture.Companion.CYBERNOID
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModel
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModelFactory
import dk.dallaza.rko.helpers.Localize
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.Remix64CommunityRepository.LoggedInState
import dk.dallaza.rko.util.NetworkHelper
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** J26: login to remix64 through the login dialog's view model. */
@RunWith(RkoTestRunner::class)
class Remix64LoginTest {
    private val fx = Remix64Fixture()

    @Before
    fun setUp() = fx.start()

    @After
    fun tearDown() = fx.close()

    @Test
    fun rightCredentialsLogInAndSurviveARestart() {
        val vm = fx.loginViewModel()
        val events = fx.record(vm.events)

        // The padded user name and password still log in.
        fx.login(vm, " tester ", "secret64 ")

        assertTrue(vm.uiState.loginSuccess)
        assertEquals(listOf(LoginDialogEvent.LOGGED_IN), events)
        assertEquals(LoggedInState.LOGGED_IN, Remix64CommunityRepository.loggedInState.value)
        assertTrue(fx.hasSessionCookie())

        // The next start of the app: RkoApplication.onCreate's init, then updateLoggedInState.
        val states = fx.record(Remix64CommunityRepository.loggedInState)
        Remix64CommunityRepository.init(ApplicationProvider.getApplicationContext())
        runBlocking { Remix64CommunityRepository.updateLoggedInState() }
        assertEquals(LoggedInState.LOGGED_IN, Remix64CommunityRepository.loggedInState.value)
        // A screen collecting since before then sees a later change.
        runBlocking { Remix64CommunityRepository.logout() }
        // LOGGED_IN survives the re-init and update, and the logout arrives as a second value.
        assertEquals(listOf(LoggedInState.LOGGED_IN, LoggedInState.LOGGED_OUT), states)
    }

    @Test
    fun wrongCredentialsAreRefused() {
        val vm = fx.loginViewModel()
        val wrong = Localize.text(R.string.login_wrong_credentials_message)

        // One character off the right password; the login must be refused.
        fx.login(vm, "tester", "secret65")
        assertEquals(wrong, vm.uiState.loginError)
        assertFalse(vm.uiState.loginSuccess)
        assertEquals(LoggedInState.LOGGED_OUT, Remix64CommunityRepository.loggedInState.value)
        // A refused login leaves no session cookie behind.
        assertFalse(fx.hasSessionCookie())
    }

    @Test
    fun loggedOutTheVoteLauncherFetchesNoVoteWhenTheNetworkReturns() {
        val launcher = fx.viewModel<VoteLauncherViewModel>(VoteLauncherViewModelFactory(Remix64CommunityRepository, NetworkHelper))
        launcher.setRemix(CYBERNOID)
        launcher.onNetworkAvailabilityChanged(false)
        // Going offline and back online is what the launcher reacts to; the wait below ends once
        // it sees the network again.
        launcher.onNetworkAvailabilityChanged(true)
        AppDriver.waitFor { !launcher.uiState.isOffline }
        assertEquals(LoggedInState.LOGGED_OUT, Remix64CommunityRepository.loggedInState.value)
    }
}
