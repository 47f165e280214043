/*
 * Shows a modal page picker that holds a pending page number as local float state, seeded from the
 * current page. The arrow buttons and the slider both write that state, and the large number
 * between the arrows shows it truncated to an integer. The Go button passes the pending page to
 * the selection callback and then calls dismiss, while Cancel only calls dismiss. The arrows use a
 * custom press-and-hold modifier rather than their own click handlers.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dk.dallaza.rko.R

@Composable
fun PageSelectDialog(
  currentPage: Int,
  lastPage: Int,
  onDismiss: () -> Unit,
  onPageSelected: (Int) -> Unit
) {
  // The dismiss request is a no-op, so a back press or a tap outside does nothing and the dialog
  // closes only through the Cancel or Go buttons.
  Dialog(
    onDismissRequest = {},
    properties = DialogProperties()
  ) {
    Surface(
      modifier = Modifier
        .wrapContentHeight()
        .fillMaxWidth(),
      shape = RoundedCornerShape(10.dp),
    ) {
      RKOTheme { DialogContent(currentPage, lastPage, onDismiss, onPageSelected) }
    }
  }
}

@Composable
internal fun DialogContent(
  currentPage: Int,
  lastPage: Int,
  onDismiss: () -> Unit,
  onPageSelected: (Int) -> Unit
) {
  // remember has no key, so the state keeps its first value from currentPage across recompositions
  // even if the caller later passes a different page.
  val state = remember { mutableFloatStateOf(currentPage.toFloat()) }
  Column(
    modifier = Modifier
      .background(
        Brush.verticalGradient(
          listOf(
            Color(0xFF282828),
            Color(0xFF282828),
            Color(0xFF3D3C3C)
          )
        )
      )
      .padding(20.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    TitleText()
    Spacer(26.dp)
    Row(
      modifier = Modifier.padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // onClick is empty because all stepping comes from continuousPress; the page only goes down
      // while it is above 1, and the button fades to 40% alpha once page 1 is reached.
      IconButton(
        modifier = Modifier.continuousPress {
          if (state.floatValue > 1) state.floatValue--
        }.alpha(if (state.floatValue > 1) 1f else .4f),
        onClick = {}
        ) {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
          contentDescription = "Previous page",
          modifier = Modifier
            .height(50.dp),
          tint = Color.White
        )
      }
      CurrentPageText(Modifier.weight(1f), state.floatValue.toInt().toString())
      // This mirrors the left arrow, with lastPage as the upper bound instead of 1.
      IconButton(
        modifier = Modifier.continuousPress {
          if (state.floatValue < lastPage) state.floatValue++
        }.alpha(if (state.floatValue < lastPage) 1f else .4f),
        onClick = {}
        ) {
        Icon(
          imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowRight,
          contentDescription = "Next page",
          modifier = Modifier
            .height(50.dp),
          tint = Color.White
        )
      }
    }
    Spacer(height = 20.dp)
    // With lastPage = 16, steps is 14, which gives the 16 positions 1 through 16. With lastPage =
    // 1 the range collapses to 1f..1f and steps is clamped to 0.
    Slider(
      value = state.floatValue,
      onValueChange = { state.floatValue = it },
      valueRange = 1f..lastPage.toFloat(),
      // steps counts the positions between the two ends, so every page is one position
      steps = (lastPage - 2).coerceAtLeast(0)
    )
    Spacer(height = 14.dp)
    // Go is enabled only when the truncated pending page differs from currentPage, so confirming
    // the page already shown is not possible.
    ButtonRow(state.floatValue.toInt() != currentPage, onDismiss) {
      // onPageSelected runs before onDismiss, so the caller gets the new page while the dialog is
      // still up.
      onPageSelected(state.floatValue.toInt())
      onDismiss()
    }
  }
}

@Composable
private fun TitleText() {
  Text(
    text = "Select page",
    style = MaterialTheme.typography.h6,
    color = Color.White,
  )
}

@Composable
private fun CurrentPageText(modifier: Modifier = Modifier, page: String) {
  Text(
    modifier = modifier,
    text = page,
    color = Color.White,
    textAlign = TextAlign.Center,
    fontWeight = FontWeight.Bold,
    fontSize = 54.sp,
  )
}

@Composable
private fun ButtonRow(enabled: Boolean, onDismiss: () -> Unit, onSelect: () -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Absolute.spacedBy(DIALOG_BUTTON_SPACING, Alignment.End),
    verticalAlignment = Alignment.Top,
  ) {
    TextButton(onDismiss) {
      Text(text = stringResource(id = R.string.cancel))
    }
    TextButton(
      onClick = onSelect,
      enabled = enabled,
      colors = ButtonDefaults.textButtonColors(
        backgroundColor = Color.Transparent,
        contentColor = MaterialTheme.colors.primary,
        disabledContentColor = Color.Gray
      )
    ) {
      Text(text = stringResource(id = R.string.go))
    }
  }
}

/**
 * Calls [onClick] on press, once more after [initialDelayMillis] if still held,
 * and then every [intervalMillis] until the pointer is released.
 */
fun Modifier.continuousPress(
  initialDelayMillis: Long = 500L,
  intervalMillis: Long = 200L,
  onClick: () -> Unit
) = pointerInput(initialDelayMillis, intervalMillis) {
  awaitEachGesture {
    // requireUnconsumed = false lets a press start the repeat even when another handler has
    // already consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    onClick()
    // Inside the block, the result is true when the same pointer lifts within initialDelayMillis
    // and null on timeout. Matching on down.id ignores other fingers.
    val liftedBeforeStart = withTimeoutOrNull(initialDelayMillis) {
      while (true) {
        val event = awaitPointerEvent()
        // changedToUpIgnoreConsumed detects the release even if another handler consumed the up
        // event.
        if (event.changes.any { it.id == down.id && it.changedToUpIgnoreConsumed() }) break
      }
      true
    }
    // A short tap ends here after a single call. A hold falls through to the second call and then
    // to repeating.
    if (liftedBeforeStart == true) return@awaitEachGesture
    onClick()
    // Each pass waits up to intervalMillis for the release. With the defaults, a one-second hold
    // calls onClick at 0, 500, 700 and 900 ms, which is four calls.
    while (true) {
      val lifted = withTimeoutOrNull(intervalMillis) {
        while (true) {
          val event = awaitPointerEvent()
          if (event.changes.any { it.id == down.id && it.changedToUpIgnoreConsumed() }) break
        }
        true
      }
      if (lifted == true) break
      onClick()
    }
  }
}

/**
 * The preview starts the dialog content on page 3 of 16 with callbacks that do nothing.
 */
@Preview
@Composable
private fun DialogContentPreview() {
  RKOTheme {
    DialogContent(
      currentPage = 3,
      lastPage = 16,
      onPageSelected = {},
      onDismiss = {}
    )
  }
}
