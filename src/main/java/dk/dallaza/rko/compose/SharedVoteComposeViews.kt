/*
 * Draws a rounded button with a dark vertical gradient face and a white border, and lists the
 * rating images. The Material Button handles clicks and shape, while an inner Box paints the
 * gradient and border and pads the caller's content.
 */
package dk.dallaza.rko.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dk.dallaza.rko.R

@Composable
fun GradientButton(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // The background is transparent and elevation and content padding are zero, so the Button
    // paints nothing visible itself and the inner gradient reaches every edge.
    Button(
        onClick = onClick,
        modifier = modifier,
        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
        shape = RoundedCornerShape(GRADIENT_BUTTON_CORNER_RADIUS),
        colors = ButtonDefaults.buttonColors(
            backgroundColor = Color.Transparent,
            contentColor = Color.White,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Modifiers apply in order: the gradient fill, then the 1dp border drawn over it, then
        // 20dp horizontal and 15dp vertical padding inside both, so content sits within the
        // border.
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(colors = listOf(Color(0xFF001049), Color(0xFF345653))),
                    shape = RoundedCornerShape(GRADIENT_BUTTON_CORNER_RADIUS)
                )
                .border(
                    width = 1.dp,
                    color = Color.White,
                    shape = RoundedCornerShape(GRADIENT_BUTTON_CORNER_RADIUS)
                )
                .padding(horizontal = 20.dp, vertical = 15.dp),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/**
 * Shared by the button shape, fill and border so all three outlines match.
 */
val GRADIENT_BUTTON_CORNER_RADIUS = 12.dp

@Preview
@Composable
private fun GradientButtonPreview() {
    GradientButton(onClick = {}) {
        // Button content
    }
}

/**
 * Holds six images in order, so position n - 1 holds rating_n; for example, index 2 is rating_3.
 */
val RATING_IMAGE_RES_LIST: List<Int> = listOf(
    R.drawable.rating_1,
    R.drawable.rating_2,
    R.drawable.rating_3,
    R.drawable.rating_4,
    R.drawable.rating_5,
    R.drawable.rating_6,
)
