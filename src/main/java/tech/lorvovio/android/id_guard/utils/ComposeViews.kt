/*
 * Two small Compose wrappers that fix a layout and a style once, so screens share them: a
 * full-width centred column and a flat, fully rounded button. Both pass their content lambda
 * straight to the foundation or Material component.
 */
package tech.lorvovio.android.id_guard.utils

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A column as wide as its parent with its children centred horizontally.
 */
@Composable
fun XCenterColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * A pill-shaped button without elevation.
 */
@Composable
fun UnelevatedRoundButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The five zero elevations cover the default, pressed, disabled, hovered and focused states,
    // so the button never casts a shadow. A corner size of 50 percent turns the short sides into
    // semicircles.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        elevation = ButtonDefaults.elevation(0.dp, 0.dp, 0.dp, 0.dp, 0.dp),
        shape = RoundedCornerShape(50),
        content = content,
    )
}
