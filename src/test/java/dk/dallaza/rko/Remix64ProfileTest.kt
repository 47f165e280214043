/*
 * Tests the profile dialog's view model against StubServer: after a login it fetches and shows the
 * account, then logs out. Events are recorded from before the first call so that every event the
 * view model emits is captured in order. A last fetch after logout checks that the kept cookie no
 * longer opens the profile.
 */
package dk.dallaza.rko

import dk.dallaza.rko.compose.viewmodel.ProfileDialogEvent
import dk.dallaza.rko.compose.viewmodel.ProfileDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.Remix64ProfileDialogViewModel
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.Remix64CommunityRepository.LoggedInState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** J27: the profile dialog's view model shows the account and logs out. */
@RunWith(RkoTestRunner::class)
class Remix64ProfileTest {
    private val fx = Remix64Fixture()

    @Before
    fun setUp() = fx.start()

    @After
    fun tearDown() = fx.close()

    @Test
    fun showsTheAccountAndLogsOut() {
        // Logs in first, so the profile fetch runs with a session cookie.
        fx.login(fx.loginViewModel(), "tester", "secret64")
        val vm = fx.viewModel<Remix64ProfileDialogViewModel>(ProfileDialogViewModelFactory(Remix64CommunityRepository))
        val events = fx.record(vm.events)

        vm.fetchProfile()
        AppDriver.waitFor { !vm.uiState.isBusyFetching }
        val ui = vm.uiState
        // Compared as one list, so a wrong value shows with all the others.
        assertEquals(
            listOf("Test Pilot", "Tessa", "Pilot", "Denmark", "tessa.pilot@example.com", "Show my data to members only"),
            listOf(ui.displayName, ui.firstName, ui.lastName, ui.countryCode, ui.email, ui.privacy))

        vm.logout()
        AppDriver.waitFor { !vm.uiState.isBusyLoggingOut }
        assertEquals(listOf(ProfileDialogEvent.LOGGED_OUT), events)
        assertEquals(LoggedInState.LOGGED_OUT, Remix64CommunityRepository.loggedInState.value)

        // The site has ended the session: the kept cookie no longer opens the profile.
        vm.fetchProfile()
        AppDriver.waitFor { !vm.uiState.isBusyFetching }
        // Only the last event is checked; LOGGED_OUT from the logout comes before it.
        assertEquals(ProfileDialogEvent.LOGIN_EXPIRED, events.last())
    }
}
