/*
 * Draws a modal account profile dialog from a ProfileDialogUIState, and reports user choices
 * through three callbacks. Remix64ProfileDialog collects an event flow so the dialog closes itself
 * on logout or login expiry. It sends a logout tap through a confirmation dialog before calling
 * onLogout. ProfileDetails stacks six label/value rows built by ProfileProperty. ButtonBar offers
 * logout, edit-on-web and close, and blocks the first two while a logout is running. The preview
 * feeds a sample state with an error message and an event flow that never emits.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.dallaza.rko.R
import dk.dallaza.rko.compose.viewmodel.ProfileDialogEvent
import dk.dallaza.rko.compose.viewmodel.ProfileDialogUIState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The profile data and busy flags come from uiState. The only local state is whether the logout
 * confirmation is showing. Whether the dialog is on screen is up to the caller, which learns of
 * closing only through onDismiss.
 */
@Composable
internal fun Remix64ProfileDialog(uiState: ProfileDialogUIState,
                                  events: SharedFlow<ProfileDialogEvent>,
                                  onDismiss: () -> Unit,
                                  onShowWebProfile: () -> Unit,
                                  onLogout: () -> Unit) {

    // Close the dialog once the user has been logged out or the login has expired
    LaunchedEffect(Unit) {
        // Keyed on Unit, the collector starts once when the dialog enters composition. It is not
        // restarted on recomposition, and it is cancelled when the dialog leaves composition.
        events.collect {
            // Events other than these two pass through this when without any action.
            when (it) {
                ProfileDialogEvent.LOGGED_OUT,
                ProfileDialogEvent.LOGIN_EXPIRED -> {
                    onDismiss()
                }
            }
        }
    }

    // The value is held with remember, so it survives recomposition, but it resets if the
    // composable leaves composition or the activity is recreated.
    var showLogoutConfirmation by remember { mutableStateOf(false) }
    // Confirming clears the flag before calling onLogout, so the confirmation closes at once. The
    // profile dialog itself stays open until a LOGGED_OUT event reaches the collector above.
    ConfirmDialog(
        isVisible = showLogoutConfirmation,
        iconDrawable = R.drawable.ic_logout,
        title = stringResource(R.string.logout_confirmation_dialog_tile),
        message = stringResource(R.string.logout_confirmation_dialog_message),
        confirmButtonText = stringResource(R.string.logout_confirmation_dialog_confirm_button),
        cancelButtonText = stringResource(R.string.logout_confirmation_dialog_cancel_button),
        onDismiss = { showLogoutConfirmation = false },
        onConfirm = {
            showLogoutConfirmation = false
            onLogout()
        }
    )

    // Back press and outside taps are switched off. The closing paths shown here are the Close and
    // web-profile buttons and the event collector.
    Dialog(
            onDismissRequest = { onDismiss() },
            properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
            )
    ) {
        Surface(
                modifier = Modifier
                        .wrapContentHeight()
                        .fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, Color.White)

        ) {
            // The theme wraps only the content. The Surface is created outside it, so it takes its
            // default colours from the enclosing MaterialTheme.
            RKOTheme {

                Column(verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                ) {

                    Remix64LogoHeader()

                    Column(modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                    ) {

                        DialogTitle(title = stringResource(R.string.profile_dialog_title),
                                iconResId = R.drawable.ic_account)

                        Spacer(18.dp)

                        // The spacer sits inside the let, so a null errorMessage leaves no extra
                        // gap above the details.
                        uiState.errorMessage?.let {
                            DialogErrorText(errorText = it)
                            Spacer(12.dp)
                        }

                        // The details are always built from the current state fields, even while
                        // fetching. Null fields show as blank values, as ProfileProperty handles
                        // them.
                        BusyBox(isBusy = uiState.isBusyFetching) {
                            ProfileDetails(
                                    modifier = Modifier
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xFFF5F5F5))
                                            .padding(12.dp),
                                    displayName = uiState.displayName,
                                    firstName = uiState.firstName,
                                    lastName = uiState.lastName,
                                    email = uiState.email,
                                    countryCode = uiState.countryCode,
                                    privacy = uiState.privacy)
                        }

                        Spacer(12.dp)

                        EditInfoText()

                        Spacer(20.dp)

                        // Edit on web hands off to the caller and then closes this dialog. Logout
                        // only raises the confirmation and does not call onLogout directly.
                        ButtonBar(
                                modifier = Modifier.align(Alignment.End),
                                isBusyLoggingOut = uiState.isBusyLoggingOut,
                                onClose = onDismiss,
                                onShowWebProfile = {
                                    onShowWebProfile()
                                    onDismiss()
                                },
                                onLogout = { showLogoutConfirmation = true })
                    }
                }
            }
        }
    }
}

/**
 * The rows are shown in a fixed order that differs from the parameter order: country comes before
 * email.
 */
@Composable
private fun ProfileDetails(modifier: Modifier = Modifier,
                           displayName: String?,
                           firstName: String?,
                           lastName: String?,
                           email: String?,
                           countryCode: String?,
                           privacy: String?) {
    Column(modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {

        ProfileProperty(
                label = stringResource(R.string.profile_dialog_display_name_label),
                value = displayName
        )

        ProfileProperty(
                label = stringResource(R.string.profile_dialog_first_name_label),
                value = firstName
        )

        ProfileProperty(
                label = stringResource(R.string.profile_dialog_last_name_label),
                value = lastName
        )

        // countryCode is printed exactly as given, with no lookup. For example, the preview passes
        // the full name "Denmark".
        ProfileProperty(
                label = stringResource(R.string.profile_dialog_country_label),
                value = countryCode
        )

        ProfileProperty(
                label = stringResource(R.string.profile_dialog_email_label),
                value = email
        )

        ProfileProperty(
                label = stringResource(R.string.profile_dialog_privacy_label),
                value = privacy
        )
    }
}

/**
 * The weights split the row width between label and value. For example, a 300dp row gives a 105dp
 * label column (0.35) and a 195dp value column (0.65). The value is cut to one line with an
 * ellipsis, while the label may wrap onto more lines.
 */
@Composable
private fun ProfileProperty(label: String, value: String?) {
    Row(modifier = Modifier.padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Text(text = label,
                modifier = Modifier
                        .padding(top = 4.dp)
                        .weight( 0.35f),
                color = Color.Gray,
                style = DetailsTableLabelFontStyle
        )

        // A null value becomes an empty string, so the label still appears with a blank value next
        // to it.
        Text(text = value ?: "",
                modifier = Modifier.weight( 0.65f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = DetailsTableValueFontStyle
        )
    }
}

/**
 * A small grey info icon sits beside italic caption text taken from the profile_dialog_notice
 * resource.
 */
@Composable
private fun EditInfoText() {
    Row(verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {

        Icon(painter = painterResource(id = R.drawable.ic_info),
            contentDescription = "Edit",
            modifier = Modifier.size(16.dp),
            tint = Color.Gray)

        Spacer(6.dp)

        Text(text = stringResource(R.string.profile_dialog_notice),
                color = Color.Gray,
                style = MaterialTheme.typography.caption.copy(fontStyle = FontStyle.Italic))
    }
}

/**
 * Absolute.spacedBy keeps the buttons in left-to-right order even in right-to-left layouts, with
 * DIALOG_BUTTON_SPACING between them. The Row takes its modifier from the caller, which aligns it
 * to the end of the column.
 */
@Composable
private fun ButtonBar(modifier: Modifier = Modifier,
                      isBusyLoggingOut: Boolean,
                      onClose: () -> Unit,
                      onShowWebProfile: () -> Unit,
                      onLogout: () -> Unit) {

    Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Absolute.spacedBy(DIALOG_BUTTON_SPACING),
            verticalAlignment = Alignment.Top) {

        // Logout and edit are disabled while isBusyLoggingOut is true. This stops a second logout
        // or a hand-off mid-logout. Close stays enabled throughout.
        OutlinedButton(onClick = onLogout,
                enabled = !isBusyLoggingOut) {

            // The same busy flag is passed on, so the logout button's content follows the logout
            // state.
            BusyButtonContent(isBusy = isBusyLoggingOut) {
                Text(text = stringResource(R.string.profile_dialog_logout_button),
                        style = MaterialTheme.typography.caption)
            }
        }

        OutlinedButton(onClick = onShowWebProfile,
                enabled = !isBusyLoggingOut) {

            Text(text = stringResource(R.string.profile_dialog_edit_button),
                    style = MaterialTheme.typography.caption)
        }

        Button(onClick = onClose) {

            Text(text = stringResource(R.string.profile_dialog_dismiss_button),
                    style = MaterialTheme.typography.caption)
        }
    }
}

@Preview(
        name = "Preview profile dialog",
        showBackground = true,
        showSystemUi = true,
        device = Devices.PIXEL_XL
)
@Composable
private fun ProfileDialogPreview() {
    // errorMessage is set so the preview shows the error row above the filled-in details.
    val uiState = ProfileDialogUIState(
            displayName = "My nick name",
            firstName = "My first name",
            lastName = "My Last name",
            email = "my.mail@mail.com",
            privacy = "Hide real name and email address",
            countryCode = "Denmark",
            errorMessage = "Unable fetch profile"
    )
    // Nothing ever emits to this flow, so in the preview the event collector waits forever and the
    // dialog never closes itself.
    val events = MutableSharedFlow<ProfileDialogEvent>()
    Remix64ProfileDialog(
            uiState = uiState,
            events = events,
            onDismiss = {},
            onShowWebProfile = {},
            onLogout = {}
    )
}
