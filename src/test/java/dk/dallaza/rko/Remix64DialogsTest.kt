/*
 * Renders each remix64 Compose dialog on its own in a plain ComponentActivity, with fixed UI state
 * and an events flow, and records every callback it fires as a string in calls. Each test checks
 * the shown texts, works the fields and buttons, then emits one event into the flow and compares
 * the whole ordered list of calls. Order therefore matters: an event that closes a dialog shows up
 * as a trailing "dismiss". Finding buttons by text needs care where a confirmation repeats a
 * button's text, so those clicks add matchers on click action and siblings.
 */
package dk.dallaza.rko

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dk.dallaza.rko.compose.Remix64IntroductionDialog
import dk.dallaza.rko.compose.Remix64LoginDialog
import dk.dallaza.rko.compose.Remix64ProfileDialog
import dk.dallaza.rko.compose.VoteDialog
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.LoginDialogUIState
import dk.dallaza.rko.compose.viewmodel.ProfileDialogEvent
import dk.dallaza.rko.compose.viewmodel.ProfileDialogUIState
import dk.dallaza.rko.compose.viewmodel.VoteDialogEvent
import dk.dallaza.rko.compose.viewmodel.VoteDialogUIState
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** J26-J28: the remix64 Compose dialogs show their texts and call what they are given. */
@RunWith(RkoTestRunner::class)
class Remix64DialogsTest {
    /**
     * An empty rule sets no content; show creates its own activity and supplies the content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Callbacks in the order they fired; every test ends by comparing this list.
     */
    private val calls = mutableListOf<String>()

    private fun show(content: @Composable () -> Unit) {
        // setup takes the activity through to resumed before content is set, and waitForIdle lets
        // the first composition finish before any node is looked up.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = content)
        compose.waitForIdle()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun loginDialog() {
        // One buffered slot lets tryEmit hand an event to the collecting dialog without
        // suspending.
        val events = MutableSharedFlow<LoginDialogEvent>(extraBufferCapacity = 1)
        show {
            Remix64LoginDialog(LoginDialogUIState(loginError = "Wrong user name or password."), events,
                onDismiss = { calls += "dismiss" }, onSignUpClick = { calls += "signUp" },
                onLoginClick = { user, password -> calls += "login $user/$password" })
        }
        compose.onNodeWithText("Login to Remix64").assertIsDisplayed()
        compose.onNodeWithText("Log in with your remix64.com account to vote on remixes.").assertIsDisplayed()
        compose.onNodeWithText("Wrong user name or password.").assertIsDisplayed()

        // Set-text nodes come in screen order: user name first, then password, as the recorded
        // "login tester/secret64" confirms.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("tester")
        fields[1].performTextInput("secret64")
        click("Login")
        click("Create an account")
        click("Cancel")
        // The LOGGED_IN event makes the dialog call onDismiss, the fourth entry in the expected
        // list.
        events.tryEmit(LoginDialogEvent.LOGGED_IN)
        compose.waitForIdle()

        assertEquals(listOf("login tester/secret64", "signUp", "dismiss", "dismiss"), calls)
    }

    @Test
    fun introductionDialog() {
        show { Remix64IntroductionDialog(onConfirmClick = { calls += "confirm" }, onSignUpClick = { calls += "signUp" }) }
        compose.onNodeWithText("New: Remix64 voting").assertIsDisplayed()
        compose.onNodeWithText("Log in with your remix64.com account to vote on remixes and read the shouts while you listen.")
            .assertIsDisplayed()

        click("Got it")
        // The introduction's Login records both signUp and a further confirm.
        click("Login")

        assertEquals(listOf("confirm", "signUp", "confirm"), calls)
    }

    @Test
    @Config(qualifiers = "h891dp") // a phone's height: the dialog is taller than the default 470dp
    fun profileDialog() {
        val events = MutableSharedFlow<ProfileDialogEvent>(extraBufferCapacity = 1)
        // Every profile field gets a distinct value, so each text found on screen comes from
        // exactly one field.
        val state = ProfileDialogUIState("Test Pilot", "Tessa", "Pilot", "tessa.pilot@example.com",
            "Show my data to members only", "Denmark")
        show {
            Remix64ProfileDialog(state, events, onDismiss = { calls += "dismiss" },
                onShowWebProfile = { calls += "web" }, onLogout = { calls += "logout" })
        }
        compose.onNodeWithText("Remix64 profile").assertIsDisplayed()
        for (text in listOf("Test Pilot", "Tessa", "Pilot", "Denmark", "tessa.pilot@example.com", "Show my data to members only")) {
            compose.onNodeWithText(text).assertIsDisplayed()
        }

        click("Close")
        click("Show web profile")
        // The first Logout opens a confirmation instead of logging out at once.
        click("Logout")
        compose.onNodeWithText("Log out of Remix64?").assertIsDisplayed()
        // Two nodes read "Logout" now; the one with a click action next to Cancel is the
        // confirming button.
        compose.onNode(hasText("Logout") and hasClickAction() and hasAnySibling(hasText("Cancel"))).performClick()
        // The expired login adds the final dismiss; the two Logout clicks account for the dismiss
        // and logout between.
        events.tryEmit(ProfileDialogEvent.LOGIN_EXPIRED)
        compose.waitForIdle()

        assertEquals(listOf("dismiss", "web", "dismiss", "logout", "dismiss"), calls)
    }

    @Test
    fun voteDialog() {
        val events = MutableSharedFlow<VoteDialogEvent>(extraBufferCapacity = 1)
        show {
            // Starts from a saved vote of 4 with the shout "Heavy!".
            VoteDialog(VoteDialogUIState("Cybernoid (Metal Mix)", "Mira Kesselring", 4, "Heavy!", errorText = "Unable to vote"), events,
                onDismiss = { calls += "dismiss" }, onDelete = { calls += "delete" },
                onSubmit = { rating, shout -> calls += "vote $rating $shout" })
        }
        compose.onNodeWithText("Cybernoid (Metal Mix)").assertIsDisplayed()
        compose.onNodeWithText("Arranged by Mira Kesselring").assertIsDisplayed()
        compose.onNodeWithText("Select your rating").assertIsDisplayed()
        compose.onNodeWithText("Unable to vote").assertIsDisplayed()

        // Unchanged, the saved vote cannot be saved again.
        compose.onNodeWithText("Save vote").assertIsNotEnabled()
        // Rating 6 differs from the saved 4, which enables Save vote.
        compose.onNodeWithContentDescription("Rating option 6").performClick()
        // Past 255 characters the shout field keeps the shout that is sent.
        compose.onNode(hasSetTextAction()).performTextInput("!".repeat(250))
        // "Heavy!" has 6 characters; adding 250 gives 256, over 255, so the field keeps "Heavy!"
        // and the vote sends "vote 6 Heavy!".
        compose.onNodeWithText("Heavy!").assertIsDisplayed()
        compose.onNodeWithText("Save vote").assertIsEnabled().performClick()
        click("Cancel")
        click("Delete")
        compose.onNodeWithText("Delete your vote for Cybernoid (Metal Mix) by Mira Kesselring?").assertIsDisplayed()
        // The confirmation's Delete is picked as the one with no Save vote sibling, unlike the
        // dialog's own Delete.
        compose.onNode(hasText("Delete") and hasClickAction() and !hasAnySibling(hasText("Save vote"))).performClick()
        events.tryEmit(VoteDialogEvent.VoteSubmitted("Cybernoid (Metal Mix)", false))
        compose.waitForIdle()

        // One vote with the new rating and old shout, one delete and two dismisses, in this order.
        assertEquals(listOf("vote 6 Heavy!", "dismiss", "delete", "dismiss"), calls)
    }
}
