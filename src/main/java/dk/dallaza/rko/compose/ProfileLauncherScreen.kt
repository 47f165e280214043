/*
 * Draws a white profile icon button and picks which of two dialogs to open when it is tapped: the
 * profile dialog when logged in, otherwise the login dialog. Two remembered flags decide which
 * dialog is composed. Tapping the icon or receiving a profile event sets a flag, and each dialog's
 * dismiss callback clears its own. All other actions go to the caller's callbacks.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LocalRippleConfiguration
import androidx.compose.material.RippleConfiguration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview

import dk.dallaza.rko.R
import dk.dallaza.rko.compose.viewmodel.LoginDialogEvent
import dk.dallaza.rko.compose.viewmodel.LoginDialogUIState
import dk.dallaza.rko.compose.viewmodel.ProfileDialogEvent
import dk.dallaza.rko.compose.viewmodel.ProfileDialogUIState
import dk.dallaza.rko.compose.viewmodel.ProfileLauncherUIState

import kotlinx.coroutines.flow.SharedFlow

@Composable
fun ProfileLauncherScreen(
  launcherUIState: ProfileLauncherUIState,
  loginDialogUIState: LoginDialogUIState,
  profileDialogUIState: ProfileDialogUIState,
  profileDialogEvents: SharedFlow<ProfileDialogEvent>,
  loginDialogEvents: SharedFlow<LoginDialogEvent>,
  onShowProfile: () -> Unit,
  onShowWebProfile: () -> Unit,
  onCreateAccount: () -> Unit,
  onConfirmLogin: (username: String, password: String) -> Unit,
  onLogout: () -> Unit
) {
  // Two separately remembered flags, both starting false, survive recomposition but not leaving
  // the composition.
  val (showProfileDialog: MutableState<Boolean>, showLoginDialog: MutableState<Boolean>) = remember { mutableStateOf(false) } to
      remember { mutableStateOf(false) }

  // An expired login while the profile is open asks for a new login
  LaunchedEffect(Unit) {
    profileDialogEvents.collect {
      when (it) {
        // Any other event is ignored here.
        ProfileDialogEvent.LOGIN_EXPIRED -> showLoginDialog.value = true
        else -> {}
      }
    }
  }

  // The profile dialog wins when both flags are true, so the login dialog appears only once the
  // profile flag is false.
  if (showProfileDialog.value)
    Remix64ProfileDialog(
      uiState = profileDialogUIState,
      events = profileDialogEvents,
      onDismiss = { showProfileDialog.value = false },
      onShowWebProfile = onShowWebProfile,
      onLogout = onLogout
    )
  else if (showLoginDialog.value)
    Remix64LoginDialog(
      uiState = loginDialogUIState,
      events = loginDialogEvents,
      onDismiss = { showLoginDialog.value = false },
      onSignUpClick = onCreateAccount,
      onLoginClick = { username, password -> onConfirmLogin(username, password) }
    )

  // The icon is composed in every state, alongside whichever dialog is open.
  ProfileIcon {
    if (launcherUIState.isLoggedIn) {
      // Runs the caller's callback before opening the dialog, within the same click.
      onShowProfile()
      showProfileDialog.value = true
    } else {
      showLoginDialog.value = true
    }
  }
}

@Composable
private fun ProfileIcon(
  onProfileClicked: () -> Unit,
) {
  // The ripple is white to match the icon tint.
  CompositionLocalProvider(
    LocalRippleConfiguration provides RippleConfiguration(
      Color.White
    )
  ) {
    IconButton(
      onClick = onProfileClicked,
    ) {
      Box {
        Icon(
          painter = painterResource(id = R.drawable.ic_account),
          contentDescription = "Profile",
          tint = Color.White
        )
      }
    }
  }
}

@Preview(showBackground = false)
@Composable
private fun DefaultPreview() {
  // Only the icon is previewed, with a click handler that does nothing.
  RKOTheme {
    ProfileIcon {}
  }
}
