package tech.lorvovio.android.id_guard.autofill

import java.io.Serializable

/**
 * Serializable so that instances can be written whole, for example to storage or into a Bundle.
 */
data class UserNoSaveInfo(
    /**
     * uri - visit count
     */
    var blockedRecords: MutableMap<String, Int>,

    /**
     * uri - list of loading count
     */
    var expectingUris: MutableMap<String, MutableList<Int>>
): Serializable
