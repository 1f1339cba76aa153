/*
 * Holds five reusable Compose content blocks, each built once with composableLambdaInstance.
 * Callers pass the stored instances straight into slots, so no new lambda is allocated on
 * recomposition. Three of the blocks take no receiver: a bundleName title, a medium-alpha
 * back-arrow Icon and a fileNotAvailable message. The other two have RowScope receivers and show
 * pickFile and ok labels. Each text comes from string resources when composed.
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
object `ComposableSingletons$ImportAccountsGuideKt` {
    internal val `lambda-1`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1210185225,
        tracked = false,
    ) @Composable {
        Text(text = stringResource(R.string.bundleName))
    } as Function2<Composer, Int, Unit>

    internal val `lambda-2`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -997052505,
        tracked = false,
    ) @Composable {
        // The icon has no content description, so accessibility services skip it. Its color is
        // LocalContentColor at ContentAlpha.medium.
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null, tint =
            LocalContentColor.current.copy(alpha = ContentAlpha.medium))
    } as Function2<Composer, Int, Unit>

    /**
     * This is typed as Function3 so it can fill a RowScope slot, but the body never uses the
     * scope.
     */
    internal val `lambda-3`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1194069263,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.pickFile))
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-4`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -543002994,
        tracked = false,
    ) @Composable { _: RowScope ->
        Text(text = stringResource(R.string.ok))
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda-5`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1809082578,
        tracked = false,
    ) @Composable {
        // Unlike the two RowScope labels, this text block takes no receiver.
        Text(text = stringResource(R.string.fileNotAvailable))
    } as Function2<Composer, Int, Unit>
}
