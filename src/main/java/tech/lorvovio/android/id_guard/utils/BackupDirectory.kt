package tech.lorvovio.android.id_guard.utils

import android.content.Context
import java.io.File

/**
 * The folder under the app cache where backups, exports and friends' password files are written
 * before they are shared; shared through the app's FileProvider.
 */
fun getBackupDirectory(context: Context): File =
    File(context.cacheDir, "shared").also { it.mkdirs() }
