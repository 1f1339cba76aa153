/*
 * ViewModel holding Compose state for exporting accounts: the chosen format, a password, and which
 * of the start or done buttons shows.
 */
package tech.lorvovio.android.id_guard.me

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class ExportAccountsModel : ViewModel() {
    val json = "Json"
    val csv = "CSV"
    /**
     * These are the choices offered for selection; selectedFormat starts as the first one, json.
     */
    val formats = listOf(json, csv)

    var selectedFormat by mutableStateOf(json)
    var password by mutableStateOf("")
    var isStartButtonDisplayed by mutableStateOf(true)
    var isDoneButtonDisplayed by mutableStateOf(false)
}
