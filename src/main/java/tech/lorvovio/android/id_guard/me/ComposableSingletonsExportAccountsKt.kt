/*
 * Keeps five fixed pieces of Compose content, each created once through composableLambdaInstance
 * and held in this object so every composition reuses the same instance rather than building a new
 * lambda. Three are plain slots: two Text labels and a back-arrow Icon. The other two take a
 * RowScope receiver and each show a label. None captures outside values, and each label is read
 * through stringResource, so it follows the current locale.
 */
package tech.lorvovio.android.id_guard.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import tech.lorvovio.android.id_guard.R

@Suppress("FunctionName")
object `ComposableSingletons$ExportAccountsKt` {
    /**
     * The integer key identifies this group to the composer, and changing it makes Compose treat
     * the content as new.
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1539431005,
        tracked = false,
    ) @Composable {
        Text(text = stringResource(R.string.exportAccounts))
    } as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1801691071,
        tracked = false,
    ) @Composable {
        // A null contentDescription keeps screen readers from announcing the icon, and the tint is
        // the surrounding content color at medium alpha, so it matches nearby text but is dimmed.
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null, tint =
            LocalContentColor.current.copy(alpha = ContentAlpha.medium))
    } as Function2<Composer, Int, Unit>

    internal val `lambda-3`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -407729164,
        tracked = false,
    ) @Composable {
        Text(text = stringResource(R.string.password))

    } as Function2<Composer, Int, Unit>

    /**
     * The extra RowScope parameter lets this fit slots that expect a Row receiver; the scope
     * itself is ignored.
     */
    internal val `lambda-4`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1332950625,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.start))
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-5`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -288303827,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.done))
    } as Function3<RowScope, Composer, Int, Unit>
}
