/*
 * Draws a modal Remix64 announcement: a logo header over a padded column holding a title, a
 * message and a right-aligned pair of buttons, all inside RKOTheme on a rounded surface with a
 * white border. The dialog keeps no state of its own, and the caller decides when to show it and
 * what both actions do. The dismiss button calls onConfirmClick alone. The login button calls
 * onSignUpClick and then onConfirmClick, so each tap on either button runs onConfirmClick once.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.dallaza.rko.R

@Composable
fun Remix64IntroductionDialog(
    onConfirmClick: () -> Unit,
    onSignUpClick: () -> Unit
) {
    // Back press and outside taps do not dismiss, so the dialog closes only through one of its
    // buttons.
    Dialog(
        onDismissRequest = { onConfirmClick() },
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
            // The theme wraps only the content, so the Surface's own default colours come from
            // whatever theme encloses the dialog, while the texts below take their typography from
            // RKOTheme.
            RKOTheme {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {

                    Remix64LogoHeader()

                    // The 16 dp padding sits on this inner column, so it insets only the text and
                    // buttons and not the logo header above it.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {

                        Text(
                            text = stringResource(R.string.remi64_whats_new_dialog_title),
                            style = MaterialTheme.typography.h6
                        )

                        Spacer(12.dp)

                        Text(
                            text = stringResource(R.string.remi64_whats_new_dialog_message),
                            style = MaterialTheme.typography.body2
                        )

                        Spacer(20.dp)

                        // align(Alignment.End) moves the button row to the end edge even though
                        // the column aligns its children to the start. The Absolute arrangement
                        // keeps the buttons in left-to-right order whatever the layout direction.
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.Absolute.spacedBy(DIALOG_BUTTON_SPACING),
                            verticalAlignment = Alignment.Top
                        ) {

                            OutlinedButton(onClick = onConfirmClick) {
                                Text(text = stringResource(R.string.remi64_whats_new_dialog_dismiss_button))
                            }

                            // Opening the login also closes this dialog, which then counts as seen.
                            Button(onClick = {
                                onSignUpClick()
                                onConfirmClick()
                            }) {
                                Text(text = stringResource(R.string.remi64_whats_new_dialog_login_button))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The preview passes no-op callbacks, so tapping its buttons changes nothing.
 */
@Preview(showBackground = true)
@Composable
private fun IntroductionDialogPreview() {
    Remix64IntroductionDialog(
        onConfirmClick = {},
        onSignUpClick = {}
    )
}
