/*
 * Shared Compose building blocks: a square spacer, busy overlays for a box and for button content,
 * a logo header on a gradient backdrop, and a confirm dialog with an optional icon title plus an
 * error-text line. BusyBox and BusyButtonContent both stack the content and a spinner in one
 * centered Box, but only BusyBox fades its content out. ConfirmDialog composes nothing unless
 * isVisible is true, and uses DialogTitle only when an icon id is given. The previews call
 * DialogTitle and ConfirmDialog with sample data.
 */
package dk.dallaza.rko.compose

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dk.dallaza.rko.R

/**
 * Used as the padding on every side of each dialog button, and also as the gap between icon and
 * title in DialogTitle.
 */
val DIALOG_BUTTON_SPACING = 8.dp

@Composable
fun Spacer(height: Dp) {
    // Modifier.size sets both width and height, so Spacer(8.dp) is an 8 by 8 square; inside a Row
    // it therefore acts as a horizontal gap.
    Spacer(modifier = Modifier.size(size = height))
}

@Composable
internal fun BusyBox(
    isBusy: Boolean,
    indicatorSize: Dp = 80.dp,
    strokeWidth: Dp = 8.dp,
    content: @Composable () -> Unit
) {
    Box(contentAlignment = Alignment.Center) {
        // Fades the content out while the spinner is shown
        val alpha by animateFloatAsState(targetValue = if (isBusy) 0.0f else 1.0f, label = "")
        Box(modifier = Modifier.alpha(alpha)) {
            // The content stays composed while hidden, so the Box keeps its size and the spinner
            // is centered over the content's footprint.
            content()
        }
        if (isBusy) {
            // Drawn after the content, so it sits on top of it in the Box.
            CircularProgressIndicator(modifier = Modifier.size(size = indicatorSize), strokeWidth = strokeWidth)
        }
    }
}

@Composable
internal fun BusyButtonContent(isBusy: Boolean, content: @Composable () -> Unit) {
    // No alpha is applied here, so the button's label stays visible underneath the spinner.
    Box(contentAlignment = Alignment.Center,) {
        content()
        if (isBusy) {
            ButtonBusySpinner()
        }
    }
}

@Composable
private fun ButtonBusySpinner() {
    // Fixed at 28dp with the default stroke width, so it fits inside a standard button.
    CircularProgressIndicator(modifier = Modifier.size(size = 28.dp))
}

@Composable
fun Remix64LogoHeader() {
    // The gradient runs from black at y = 0 to the blue at y = 300 px, and the end color fills the
    // rest. fillMaxWidth stretches the image across the parent.
    Image(
        painter = painterResource(id = R.drawable.remix64_header_logo),
        contentDescription = "Remix64 logo",
        modifier = Modifier
            .fillMaxWidth()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color.Black,
                        Color(0xff010058),
                    ),
                    startY = 0.0f,
                    endY = 300.0f
                )
            ),
    )
}

@Composable
fun ConfirmDialog(
    isVisible: Boolean,
    iconDrawable: Int? = null,
    title: String,
    message: String,
    confirmButtonText: String,
    cancelButtonText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The caller owns this flag. Neither button hides the dialog by itself, so onDismiss and
    // onConfirm must set it to false.
    if (isVisible) {
        RKOTheme {
            // A tap outside the dialog, the back action and the cancel button all call the same
            // onDismiss.
            AlertDialog(
                onDismissRequest = onDismiss,
                buttons = {
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedButton(
                            modifier = Modifier.padding(DIALOG_BUTTON_SPACING),
                            onClick = onDismiss
                        ) { Text(text = cancelButtonText) }
                        Button(
                            modifier = Modifier.padding(DIALOG_BUTTON_SPACING),
                            onClick = onConfirm
                        ) { Text(text = confirmButtonText) }
                    }
                },
                modifier = Modifier.padding(20.dp),
                title = {
                    if (iconDrawable != null) {
                        // Taken only when an icon id is supplied; otherwise the title is plain
                        // text with no icon slot.
                        DialogTitle(title, iconDrawable)
                    } else {
                        Text(text = title)
                    }
                },
                text = {
                    Text(text = message)
                },
            )
        }
    }
}

@Composable
fun DialogTitle(title: String, iconResId: Int) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = iconResId),
            contentDescription = title,
            modifier = Modifier.size(size = 28.dp)
        )
        // Because this Spacer is square and sits inside a Row, it yields an 8dp horizontal gap
        // between the icon and the title.
        Spacer(height = DIALOG_BUTTON_SPACING)
        Text(text = title, style = MaterialTheme.typography.h6)
    }
}

@Composable
fun DialogErrorText(errorText: String?) {
    // A null value composes nothing, but an empty string still composes an empty Text.
    errorText?.let {
        Text(
            text = errorText,
            color = Color(0xffca0000),
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}

@Preview(showBackground = true, widthDp = 320, heightDp = 500)
@Composable
private fun DialogTitlePreview() {
    DialogTitle("Login to Remix64", R.drawable.ic_login)
}

@Preview(showBackground = true, backgroundColor = 0xffffff, widthDp = 360)
@Composable
private fun ConfirmDialogPreview() {
    // isVisible is true here; with false the preview would render nothing.
    ConfirmDialog(
        isVisible = true,
        iconDrawable = R.drawable.ic_delete,
        title = "Confirm Delete",
        message = "Delete vote for \"Ocean Loader\" by Nimbus?",
        confirmButtonText = "Delete",
        cancelButtonText = "Keep it!",
        onDismiss = {},
        onConfirm = {}
    )
}
