/*
 * Wraps content in a Material theme whose only change is the primary colour, and chooses between
 * phone and tablet values by screen width. The details-table label and value text styles use that
 * choice.
 */
package dk.dallaza.rko.compose

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

@Composable
fun RKOTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = MaterialTheme.colors.copy(primary = Color(0xFF33B5E5)),
    ) {
        content()
    }
}

@Composable
fun <T> forTablet(phone: T, tablet: T): T = if(isTablet()) tablet else phone
@Composable
private fun isTablet() = LocalConfiguration.current.screenWidthDp >= 600

/**
 * Labels keep caption on phones and grow to 14sp on tablets, while values below are set to 14sp on
 * phones and keep body1 on tablets.
 */
val DetailsTableLabelFontStyle: TextStyle @Composable get() = forTablet(
    MaterialTheme.typography.caption,
    MaterialTheme.typography.caption.copy(fontSize = 14.sp)
)

val DetailsTableValueFontStyle: TextStyle @Composable get() = forTablet(
    MaterialTheme.typography.body1.copy(fontSize = 14.sp),
    MaterialTheme.typography.body1
)
