/*
 * Draws the Remix64 login dialog and turns its input into callbacks, while the caller drives it
 * through two channels: uiState supplies the busy flag and an optional error message on each
 * recomposition, and the events flow reports a finished login. The user name, the password and the
 * visibility toggle live only in remembered state inside the dialog. They are handed out only when
 * Login is tapped, through onLoginClick. A LOGGED_IN event calls onDismiss, the same callback
 * Cancel uses, so the caller hides the dialog in one place.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.dallaza.rko.R
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.LoginDialogUIState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

@Composable
fun Remix64LoginDialog(
    uiState: LoginDialogUIState,
    events: SharedFlow<LoginDialogEvent>,
    onDismiss: () -> Unit,
    onSignUpClick: () -> Unit,
    onLoginClick: (username: String, password: String) -> Unit
) {
    // Close the dialog once the login has succeeded
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once when the dialog enters composition and keeps
        // collecting until it leaves, so a different events flow passed in later is not picked up.
        // Because events is a SharedFlow, a LOGGED_IN emitted before collection starts is missed
        // unless the flow replays it.
        events.collect {
            when (it) {
                LoginDialogEvent.LOGGED_IN -> {
                    onDismiss()
                }
            }
        }
    }

    // Back press and outside taps do not dismiss, so the dialog closes only through Cancel or a
    // successful login.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        // These values are remembered inside the Dialog content. They survive recomposition while
        // the dialog stays shown, and changes to uiState do not reset them. They start empty, and
        // the password masked, each time the dialog enters composition again.
        var userName by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var passwordVisible by remember { mutableStateOf(false) }

        Surface(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, Color.White)
        ) {
            RKOTheme {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    Remix64LogoHeader()

                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        DialogTitle(
                            title = stringResource(R.string.login_dialog_title),
                            iconResId = R.drawable.ic_login
                        )

                        Spacer(18.dp)

                        Text(
                            text = stringResource(R.string.login_dialog_body),
                            style = MaterialTheme.typography.body2
                        )

                        Spacer(12.dp)

                        // singleLine keeps Enter from adding a newline to the user name, so the
                        // value handed to onLoginClick stays on one line.
                        TextField(
                            value = userName,
                            onValueChange = { userName = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(text = stringResource(R.string.login_dialog_username_placeholder)) },
                            singleLine = true
                        )

                        Spacer(8.dp)

                        // Masked unless the eye icon has been tapped
                        TextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text(text = stringResource(R.string.login_dialog_password_placeholder)) },
                            singleLine = true,
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                    // The icon and its description name the action a tap will
                                    // take: while the password is visible, the icon is
                                    // visibility_off and the description reads Hide password.
                                    Icon(
                                        painter = painterResource(
                                            id = if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility_on
                                        ),
                                        contentDescription = if (passwordVisible) "Hide password" else "Show password"
                                    )
                                }
                            },
                            keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Password)
                        )

                        Spacer(12.dp)

                        // The error text and its spacing appear only when loginError is non-null
                        uiState.loginError?.let {
                            DialogErrorText(errorText = it)
                            Spacer(12.dp)
                        }

                        // The sign-up link calls only onSignUpClick and never onDismiss, so
                        // whether the login dialog closes is left to the caller.
                        Text(
                            text = stringResource(R.string.login_dialog_create_account),
                            modifier = Modifier.clickable { onSignUpClick() },
                            color = MaterialTheme.colors.primary,
                            style = MaterialTheme.typography.body2.copy(textDecoration = TextDecoration.Underline)
                        )

                        Spacer(20.dp)

                        // Login is disabled while a login is in flight; Cancel stays enabled.
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.Absolute.spacedBy(DIALOG_BUTTON_SPACING),
                            verticalAlignment = Alignment.Top
                        ) {

                            // Cancel passes the same onDismiss that a LOGGED_IN event calls, so
                            // this callback alone cannot tell a cancel from a successful login.
                            OutlinedButton(onClick = onDismiss) {
                                Text(text = stringResource(R.string.login_dialog_cancel_button))
                            }

                            // onLoginClick reads userName and password at tap time, so it receives
                            // whatever the fields hold then, including empty strings and
                            // surrounding spaces. No trimming or validation happens here.
                            Button(
                                onClick = { onLoginClick(userName, password) },
                                enabled = !uiState.isBusy
                            ) {
                                // isBusy both disables the button and is handed to
                                // BusyButtonContent along with the label, so one flag governs
                                // whether the button works and what it shows.
                                BusyButtonContent(uiState.isBusy) {
                                    Text(text = stringResource(R.string.login_dialog_login_button))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
private fun LoginDialogPreview() {
    // The preview sets only loginError, so the error text shows while the other state fields keep
    // their defaults. The empty MutableSharedFlow never emits, so the preview dialog stays open.
    Remix64LoginDialog(
        uiState = LoginDialogUIState(loginError = "Wrong user name or password"),
        events = MutableSharedFlow(),
        onDismiss = {},
        onSignUpClick = {},
        onLoginClick = { _, _ -> }
    )
}
