/*
 * Builds protobuf Revision records and the RevisionChange entries they carry as an account item's
 * history. A revision holds a device name, a timestamp, its list of changes, the versions it
 * follows and a freshly generated version. The exception is the first revision from makeRevision,
 * which uses a fixed version and the meta creation time. Each change starts in
 * RevisionChangeBuilder with its action and may get one payload message. calculateChanges turns
 * two ordered lists of secret field entries into add, delete and update lists. It first anchors on
 * entries whose data is unchanged, then diffs the stretches between the anchors with findEntry.
 */
package tech.lorvovio.android.id_guard.model

import java.util.Date
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Device
import tech.lorvovio.android.id_guard.utils.hexString
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.id_guard.AccountItemOuterClass.AccountItemMeta
import tech.lorvovio.id_guard.AccountItemOuterClass.ChangeAction
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldChange
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldChanges
import tech.lorvovio.id_guard.AccountItemOuterClass.Revision
import tech.lorvovio.id_guard.AccountItemOuterClass.RevisionChange
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateAppName
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateFields
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateFillApps
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateLogo
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateTags
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateTemplate
import tech.lorvovio.id_guard.AccountItemOuterClass.UpdateTitle

object RevisionHelper {
    /**
     * Version used only by makeRevision; every other revision gets a value from makeNewVersion.
     */
    private val version0: String = "00000000000000000000000000000000"
    /**
     * Each call takes a new CipherUtil.makeUUID value and renders it through hexString.
     */
    private fun makeNewVersion(): String {
        return CipherUtil.makeUUID().hexString
    }

    /**
     * Opening revision for an item: fixed version0, no parent versions and a single newAccount
     * change. Its time is creationDate times 1000, while later revisions store Date().time in
     * milliseconds.
     */
    fun makeRevision(meta: AccountItemMeta): Revision {
        return Revision.newBuilder()
            .setVersion(version0)
            .setTime(meta.creationDate * 1000)
            .setDevice(Device.fullName)
            .addChanges(makeNewAccountChange())
            .build()
    }

    /**
     * Overload with no parent versions, so the revision's revisionsList stays empty.
     */
    fun makeNewRevision(changes: List<RevisionChange>): Revision {
        return makeNewRevision(changes, listOf())
    }

    /**
     * Single-parent form; hasChildRevision on the result is true for oldVersion.
     */
    fun makeNewRevision(changes: List<RevisionChange>, oldVersion: String): Revision {
        return makeNewRevision(changes, listOf(oldVersion))
    }

    /**
     * Each call stamps the current time and a newly generated version; oldVersions are stored in
     * the order given, with duplicates kept.
     */
    fun makeNewRevision(changes: List<RevisionChange>, oldVersions: List<String>): Revision {
        return Revision.newBuilder()
            .setTime(Date().time)
            .setDevice(Device.fullName)
            .addAllChanges(changes)
            .addAllRevisions(oldVersions)
            .setVersion(makeNewVersion())
            .build()
    }

    /**
     * Joins several versions: one mergeRevisions change, with every given version listed as a
     * parent.
     */
    fun makeMergeRevision(oldVersions: List<String>): Revision {
        return makeNewRevision(listOf(makeMergeRevisions()), oldVersions)
    }

    // Diffs the stretches of entries that lie between consecutive unchanged (old, new) index pairs.
    fun calculateChanges(oldEntries: List<SecretFieldEntry>, newEntries: List<SecretFieldEntry>): FieldChanges {
        val adds = mutableListOf<FieldChange>()
        val deletes = mutableListOf<FieldChange>()
        val updates = mutableListOf<FieldChange>()

        // Anchors are entries with the same key, localizedName and data; only the gaps between
        // them are diffed, so entries that stay the same produce no FieldChange.
        val indexes = findUnchangedEntryIndex(oldEntries, newEntries)

        // Debug dump of both lists; it has no effect on the result.
        Log.d("change", "old entries ${oldEntries.size}")
        for (i in oldEntries.indices) {
            Log.d("change", "$i ${oldEntries[i].localizedName}")
        }
        Log.d("change", "new entries ${newEntries.size}")
        for (i in newEntries.indices) {
            Log.d("change", "$i ${newEntries[i].localizedName}")
        }

        // Each pass covers one gap between neighbouring anchors. subList bounds exclude both
        // anchors, so the (-1, -1) and (size, size) frame pairs make the first and last gaps reach
        // the list ends.
        for (i in 1 until indexes.size) {
            Log.d("change", "checking pair ${indexes[i]}")
            // Positions inside a gap are relative; oldStart and newStart turn them back into
            // whole-list indexes for every FieldChange.
            val oldStart = indexes[i - 1].first + 1
            val oldList = oldEntries.subList(oldStart, indexes[i].first)
            val newStart = indexes[i - 1].second + 1
            val newList = newEntries.subList(newStart, indexes[i].second)

            // oldIndex only moves forward, so old entries are matched in order and each is used at
            // most once.
            var oldIndex = 0
            var newIndex = 0

            // Example: old [A, B, C], new [A, C2, D], all with data, where C2 shares C's key and
            // name but not its data. Anchors are (-1,-1), (0,0), (3,3), so the second gap is
            // oldList [B, C] from 1 and newList [C2, D] from 1. C2 matches C, making B a delete
            // (new 1, old 1) and C an update (new 1, old 2). D matches nothing and becomes an add
            // (new 2, old 3).
            while (newIndex < newList.size) {
                val entry = newList[newIndex]
                // Matching is by key and localizedName only; the data then decides whether the
                // pair is an add, a delete or an update.
                val index = findEntry(oldList, oldIndex, entry)

                // No old entry with this key and name remains past oldIndex, so this is an add at
                // the current old position unless its data is empty; oldIndex does not move.
                if (index == null) {
                    Log.d("change", "found added field ${entry.localizedName} at old ${oldIndex + oldStart} new ${newIndex + newStart}")
                    if (entry.data.isNotEmpty()) {
                        adds.add(
                            makeFieldChange(
                                entry.key,
                                newIndex + newStart,
                                oldIndex + oldStart,
                                entry.localizedName
                            )
                        )
                    }
                } else {
                    // Old entries skipped over to reach the match have no counterpart; each one
                    // with data is a delete recorded at the current new position.
                    for (it in oldIndex until index) {
                        Log.d("change", "found deleted field ${oldList[it].localizedName} at $it, new ${newIndex + newStart}")
                        if (oldList[it].data.isNotEmpty()) {
                            deletes.add(
                                makeFieldChange(
                                    oldList[it].key,
                                    newIndex + newStart,
                                    it + oldStart,
                                    oldList[it].localizedName
                                )
                            )
                        }
                    }

                    // Empty data counts as absent: going from empty to filled is an add, filled to
                    // empty is a delete, and empty to empty yields nothing.
                    if (oldList[index].data.isEmpty()) {
                        Log.d("change", "found added field ${entry.localizedName} at old ${oldIndex + oldStart} new ${newIndex + newStart}")
                        if (entry.data.isNotEmpty()) {
                            adds.add(
                                makeFieldChange(
                                    entry.key,
                                    newIndex + newStart,
                                    index + oldStart,
                                    entry.localizedName
                                )
                            )
                        }
                    } else if (newList[newIndex].data.isEmpty()) {
                        Log.d("change", "found deleted field ${oldList[index].localizedName}  at old ${index + oldStart}, new ${newIndex + newStart}")
                        if (oldList[index].data.isNotEmpty()) {
                            deletes.add(
                                makeFieldChange(
                                    oldList[index].key,
                                    newIndex + newStart,
                                    index + oldStart,
                                    oldList[index].localizedName
                                )
                            )
                        }
                    } else {
                        // Both sides hold data, so the pair is reported as an update; data
                        // equality is not checked again here.
                        if (oldList[index].data.isNotEmpty() && newList[newIndex].data.isNotEmpty()) {
                            Log.d("change", "found updated field ${entry.localizedName} at old ${index + oldStart} -> ${newIndex + newStart} ")
                            updates.add(
                                makeFieldChange(
                                    entry.key,
                                    newIndex + newStart,
                                    index + oldStart,
                                    entry.localizedName
                                )
                            )
                        }
                    }

                    // Uses up the matched old entry so that later new entries search past it.
                    oldIndex = index + 1
                }
                newIndex += 1
                Log.d("change", "update index ($oldIndex, $newIndex)")
            }

            // Old entries left after the last new entry are deletes. newIndex now equals
            // newList.size, so their new position is the end of the gap.
            for (it in oldIndex until oldList.size) {
                if (oldList[it].data.isNotEmpty()) {
                    deletes.add(
                        makeFieldChange(
                            oldList[it].key,
                            newIndex + newStart,
                            it + oldStart,
                            oldList[it].localizedName
                        )
                    )
                }
            }
        }

        return makeFieldChanges(adds, deletes, updates)
    }

    /**
     * Linear scan starting at from; returns the first entry with equal key and localizedName, so
     * among duplicates the earliest wins, and null if none matches.
     */
    private fun findEntry(all: List<SecretFieldEntry>, from: Int, entry: SecretFieldEntry): Int? {
        for (index in from until all.size) {
            if (all[index].key == entry.key && all[index].localizedName == entry.localizedName) {
                return index
            }
        }
        return null
    }

    // Returns (old, new) index pairs of entries with equal data, framed by (-1, -1) and (old size, new size).
    private fun findUnchangedEntryIndex(oldEntries: List<SecretFieldEntry>, newEntries: List<SecretFieldEntry>): List<Pair<Int, Int>> {
        // The (-1, -1) start frame lets calculateChanges compute each gap start as the previous
        // anchor plus one.
        val indexes = mutableListOf(-1  to -1)
        var oldIndex = 0
        var newIndex = 0
        // Greedy walk over the new entries: a key and name match with equal data becomes an anchor
        // and advances oldIndex. A match with other data, or no match, leaves oldIndex alone. The
        // walk stops once either list runs out.
        while(oldIndex < oldEntries.size && newIndex < newEntries.size) {
            val entry = newEntries[newIndex]
            val index = findEntry(oldEntries, oldIndex, entry)
            if (index != null) {
                // contentEquals compares the data by content, not identity.
                if (oldEntries[index].data.contentEquals(entry.data)) {
                    indexes.add(index to newIndex)
                    oldIndex = index + 1
                }
            }
            newIndex++
        }
        indexes.add(oldEntries.size to newEntries.size)

        Log.d("change", "unchanged ${indexes.joinToString()}")

        return indexes
    }

    /**
     * Action-only changes with no payload, differing only by ChangeAction.
     */
    fun makeNewAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccount).build()
    }

    fun makeImportAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccountOnImportChromeCsv).build()
    }

    fun makeImportFirefoxAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccountOnImportFirefoxCsv).build()
    }

    fun makeImportSafariAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccountOnImportSafariCsv).build()
    }

    fun makeImportMykiAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccountOnImportMykiCsv).build()
    }

    fun makeRestoreAccountChange(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.newAccountOnRestore).build()
    }

    /**
     * Tag names added and removed in one change, stored in the order given.
     */
    fun makeUpdateTags(adds: List<String>, deletes: List<String>): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateTags)
            .setUpdateTags(
                UpdateTags.newBuilder()
                    .addAllAdds(adds)
                    .addAllDeletes(deletes)
            )
            .build()
    }

    /**
     * Both logo flags go into one change; the builder does not compare them.
     */
    fun makeUpdateLogo(isDeleted: Boolean, isAdded: Boolean): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateLogo)
            .setUpdateLogo(
                UpdateLogo.newBuilder()
                    .setIsDeleted(isDeleted)
                    .setIsAdded(isAdded)
            )
            .build()
    }

    /**
     * index is the entry's position in the new list and oldIndex its position in the old list; the
     * key is stored as key.name.
     */
    private fun makeFieldChange(key: FieldKey, index: Int, oldIndex: Int, name: String): FieldChange {
        return FieldChange.newBuilder()
            .setKey(key.name)
            .setIndex(index)
            .setOldIndex(oldIndex)
            .setName(name)
            .build()
    }

    private fun makeFieldChanges(adds: List<FieldChange>, deletes: List<FieldChange>, updates: List<FieldChange>): FieldChanges {
        return FieldChanges.newBuilder()
            .addAllAdds(adds)
            .addAllDeletes(deletes)
            .addAllUpdates(updates)
            .build()
    }

    /**
     * Groups three FieldChanges sets, each shaped like a calculateChanges result, under basic,
     * custom and advanced.
     */
    fun makeUpdateFields(basic: FieldChanges, custom: FieldChanges, advanced: FieldChanges): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateFields)
            .setUpdateFields(
                UpdateFields
                    .newBuilder()
                    .setBasic(basic)
                    .setCustom(custom)
                    .setAdvanced(advanced)
            )
            .build()
    }

    /**
     * Private; reached only through makeMergeRevision.
     */
    private fun makeMergeRevisions(): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.mergeRevisions).build()
    }

    /**
     * Records the template identifier before and after the change.
     */
    fun makeUpdateTemplate(old: String, new: String): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateTemplate)
            .setUpdateTemplate(
                UpdateTemplate.newBuilder()
                    .setOldIdentifier(old)
                    .setNewIdentifier(new)
            )
            .build()
    }

    fun makeUpdateTitle(old: String, new: String): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateTitle)
            .setUpdateTitle(
                UpdateTitle.newBuilder()
                    .setOld(old)
                    .setNew(new)
            )
            .build()
    }

    fun makeUpdateAppName(old: String, new: String): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateAppName)
            .setUpdateAppName(
                UpdateAppName.newBuilder()
                    .setNew(new)
                    .setOld(old)
            )
            .build()
    }

    /**
     * Sets, so each app name appears at most once per side.
     */
    fun makeUpdateFillApps(adds: Set<String>, deletes: Set<String>): RevisionChange {
        return RevisionChangeBuilder(ChangeAction.updateFillApps)
            .setUpdateFillApps(
                UpdateFillApps.newBuilder()
                    .addAllAdds(adds)
                    .addAllDeletes(deletes)
            )
            .build()
    }

    /**
     * Shared starting point: a RevisionChange builder with only the action set; callers attach a
     * payload before calling build.
     */
    private fun RevisionChangeBuilder(action: ChangeAction): RevisionChange.Builder {
        return RevisionChange.newBuilder().setAction(action)
    }
}
