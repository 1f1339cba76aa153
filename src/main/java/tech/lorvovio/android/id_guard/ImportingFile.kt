/*
 * Holds one file's import progress as a status string and four counters. It also maps that status
 * to the icon and tint resources that a list row shows.
 */
package tech.lorvovio.android.id_guard

import java.io.File

data class ImportingFile(val file : File, var status : String = waiting, var total : Int = 0, var success : Int = 0, var error : Int = 0, var duplicated : Int = 0) {
    companion object {
        const val waiting = "waiting"
        const val running = "running"
        const val done = "done"
        const val error = "error"
    }

    val fileName get() = file.name

    val statusIcon get() = when (status) {
        waiting -> R.drawable.ic_clock_time_four_outline
        done -> R.drawable.ic_check_circle_outline
        // Qualified because, inside the class, the bare name error resolves to the Int counter
        // property rather than the status constant.
        ImportingFile.error -> R.drawable.ic_alert_circle_outline
        else -> R.drawable.ic_airplane_takeoff
    }

    val statusTint get() = when (status) {
        done -> R.color.successColor
        ImportingFile.error -> R.color.dangerColor
        else -> R.color.gray2
    }

}
