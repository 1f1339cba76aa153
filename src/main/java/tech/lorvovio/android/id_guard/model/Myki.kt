/*
 * Helpers for Myki imports. Tag text is split on a separator, empty pieces are dropped, each piece
 * is normalized, and duplicates collapse in the returned set.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.id_guard.AccountItemOuterClass

object Myki {
    const val additionalInfoHeader = "Additional Info"
    const val windowsMorePasswordHeader = "more password"

    fun parseMykiTags(text: String): Set<String> {
        return text.split(" - ").filter {
            it.isNotEmpty()
        }.map {
            AccountTag.normalizeTagName(it)
        }.toSet()
    }

    fun parseMykiWindowsTags(text: String): Set<String> {
        // Pieces are not trimmed here, so spaces after commas reach normalizeTagName.
        return text.split(",")
            .filter {
                it.isNotEmpty()
            }
            .map {
                AccountTag.normalizeTagName(it)
            }.toSet()
    }

    fun makeRevisionChange(): List<AccountItemOuterClass.RevisionChange> {
        return listOf(RevisionHelper.makeImportMykiAccountChange())
    }
}
