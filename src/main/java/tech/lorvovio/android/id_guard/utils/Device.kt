/*
 * Builds a human-readable device label from the manufacturer, the model and a rounded storage
 * capacity, and prefixes it with the Bluetooth name for the full name. Every value is recomputed
 * on each property read.
 */
package tech.lorvovio.android.id_guard.utils

import android.content.Context
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import tech.lorvovio.android.id_guard.model.IdGuardApplication

object Device {
    // Rounds the raw capacity up to the nearest common storage size.
    private val storageSize: String
        get() {
            val stats = StatFs(IdGuardApplication.context.dataDir.path)
            // Total capacity of the filesystem holding the app's data directory, in bytes.
            val bytes = stats.blockSizeLong * stats.blockCountLong
            // Decimal gigabytes with truncating division. For example, 120,000,000,000 bytes gives
            // 120, which rounds up to the 128 tier and yields "128GB".
            val gb = bytes / 1000 / 1000 / 1000L
            val sizeTiers = longArrayOf(0L, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192)
            val grid = sizeTiers.firstOrNull { it >= gb }
            // Above 8192 no tier matches, so the raw figure is used.
            return "${grid ?: gb}GB"
        }

    val tag: String
        get() = "${Build.MANUFACTURER} ${Build.MODEL} $storageSize"

    val fullName: String
        get() = "${IdGuardApplication.context.deviceName} $tag"
}

val Context.deviceName: String
    get() {
        // Reads the "bluetooth_name" secure setting and returns an empty string when it is unset.
        val blueToothName = Settings.Secure.getString(contentResolver, "bluetooth_name")
        if (blueToothName !== null) {
            return blueToothName
        }
        return ""
    }
