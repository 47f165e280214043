/*
 * Tests voting through VoteDialogViewModel against the remix64 site served by StubServer, and
 * checks that VoteLauncherViewModel sees each change. Before each test the fixture starts and logs
 * in as "tester", and after each test it is closed. The first test casts a vote with a shout, then
 * changes it, reads it back in a second dialog and finally deletes it, counting the dialog's
 * events as it goes. The second test makes the server forget every session, then checks that a
 * vote fails with LOGIN_EXPIRED and an error text, and that logging in again clears the launcher's
 * error.
 */
package dk.dallaza.rko

import dk.dallaza.rko.Remix64Fixture.Companion.CYBERNOID
import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModel
import dk.dallaza.rko.compose.viewmodel.VoteDialogViewModelFactory
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModel
import dk.dallaza.rko.compose.viewmodel.VoteLauncherViewModelFactory
import dk.dallaza.rko.repository.Remix64CommunityRepository
import dk.dallaza.rko.repository.Remix64CommunityRepository.LoggedInState
import dk.dallaza.rko.util.NetworkHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer

/** J28, J29: voting through the vote dialog's view model, seen in the Now-Playing vote launcher. */
@RunWith(RkoTestRunner::class)
class Remix64VoteTest {
    private val fx = Remix64Fixture()

    @Before
    fun setUp() {
        fx.start()
        fx.login(fx.loginViewModel(), "tester", "secret64")
    }

    @After
    fun tearDown() = fx.close()

    /**
     * A different key is passed where a second, separate dialog is wanted, as "reopened" does
     * below.
     */
    private fun voteDialog(key: String = "vote"): VoteDialogViewModel =
        fx.viewModel(VoteDialogViewModelFactory(Remix64CommunityRepository), key)

    @Test
    fun castChangeAndDeleteAVoteWithAShout() {
        val launcher = fx.viewModel<VoteLauncherViewModel>(VoteLauncherViewModelFactory(Remix64CommunityRepository, NetworkHelper), "launcher")
        launcher.setRemix(CYBERNOID)
        val dialog = voteDialog()
        // Recording starts before any vote, so events[0] is the first vote's event and events[2]
        // is the deletion's.
        val events = fx.record(dialog.events)
        dialog.setRemix(CYBERNOID)
        // Waiting on both view models means the null ratings asserted next are the loaded state,
        // not the state before loading.
        AppDriver.waitFor { dialog.uiState.busyState == null && launcher.uiState.allValuesReady }
        assertNull(dialog.uiState.yourRating)
        assertNull(launcher.uiState.yourRating)

        dialog.vote(5, "Metal on a SID!")
        // Waiting on the launcher's rating shows that the vote reached the launcher without
        // setRemix being called on it again.
        AppDriver.waitFor { events.size == 1 && launcher.uiState.yourRating == 5 }
        assertTrue(events[0] is VoteDialogEvent.VoteSubmitted && events[0].shoutChanged)

        // The angle brackets, ampersand and quotes must survive the round trip. StubServer writes
        // the shout into the vote page's input value with only the quote, < and > escaped, and the
        // reopened dialog must read back the raw string.
        dialog.vote(3, "Changed my mind <a bit> & \"more\"")
        AppDriver.waitFor { events.size == 2 && launcher.uiState.yourRating == 3 }
        // The site keeps the change: a dialog opened afresh reads it back.
        val reopened = voteDialog("reopened")
        reopened.setRemix(CYBERNOID)
        AppDriver.waitFor { reopened.uiState.busyState == null && reopened.uiState.yourRating != null }
        assertEquals(3, reopened.uiState.yourRating)
        assertEquals("Changed my mind <a bit> & \"more\"", reopened.uiState.yourShout)

        dialog.deleteVote()
        AppDriver.waitFor { events.size == 3 && launcher.uiState.yourRating == null }
        assertTrue(events[2] is VoteDialogEvent.VoteDeleted && events[2].shoutChanged)
        // Setting the remix again makes the launcher read afresh, so the null asserted below is
        // read back rather than only pushed by the delete.
        launcher.setRemix(CYBERNOID)
        AppDriver.waitFor { launcher.uiState.allValuesReady }
        assertNull(launcher.uiState.yourRating)
    }

    @Test
    fun aSessionTheSiteForgotGivesLoginExpired() {
        val dialog = voteDialog()
        dialog.setRemix(CYBERNOID)
        AppDriver.waitFor { dialog.uiState.busyState == null }
        // The sessions are forgotten after the dialog has loaded with a valid session, and the
        // launcher is only created afterwards, so its first read fails.
        StubServer.expireSessions()
        val launcher = fx.viewModel<VoteLauncherViewModel>(VoteLauncherViewModelFactory(Remix64CommunityRepository, NetworkHelper), "launcher")
        launcher.setRemix(CYBERNOID)
        AppDriver.waitFor { launcher.uiState.errorMessage != null }

        // This POST carries a session cookie the server no longer knows, and StubServer answers
        // such a POST with 401 and an empty body.
        dialog.vote(4, "Too late")
        AppDriver.waitFor { dialog.uiState.busyState == null }

        // The 401 must surface in the repository's shared logged-in state, and the failed vote
        // must leave no rating in the dialog.
        assertEquals(LoggedInState.LOGIN_EXPIRED, Remix64CommunityRepository.loggedInState.value)
        assertNotNull(dialog.uiState.errorText)
        assertNull(dialog.uiState.yourRating)

        // Logging in again fetches the launcher's vote, which clears its error.
        fx.login(fx.loginViewModel("again"), "tester", "secret64")
        AppDriver.waitFor { launcher.uiState.errorMessage == null }
    }
}
