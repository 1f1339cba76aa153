/*
 * Decides whether a save should be offered for a URI, keyed by the unified name KnownApps derives
 * from it, and blocks names that keep coming up. State is a UserNoSaveInfo kept in a private JSON
 * file, and each public call loads it, changes it and writes it back, so nothing is held in memory
 * between calls. shouldSave first runs update to prune and promote entries, then checks the block
 * list, then records a timestamp. removeNoSave clears both records for a name.
 */
package tech.lorvovio.android.id_guard.autofill

import android.content.Context
import com.google.gson.Gson
import java.io.FileInputStream
import java.util.Date
import tech.lorvovio.android.id_guard.model.KnownApps
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils.getTimestamp

object NoSaveAutofill {
    private val tag = "NoSaveAutofill"

    /**
     * One day in the units of getTimestamp, which the one-minute check treats as seconds.
     */
    private const val blockTimeout = 24 * 60 * 60
    /**
     * A name is blocked once its list holds more than this many timestamps, so on the third.
     */
    private const val maxExpectingCount = 2

    fun removeNoSave(context: Context, uri: String) {
        val userNoSaveInfo = loadNoSave(context)
        val unifiedName = KnownApps.getUnifiedName(uri)
        userNoSaveInfo.blockedRecords.remove(unifiedName)
        userNoSaveInfo.expectingUris.remove(unifiedName)
        Log.d(tag,"$unifiedName is removed. $userNoSaveInfo")
        save(userNoSaveInfo, context)
        updateNoSave(context)
    }

    private fun updateNoSave(context: Context) {
        val userNoSaveInfo = loadNoSave(context)
        update(userNoSaveInfo)
        save(userNoSaveInfo, context)
    }

    fun shouldSave(context: Context, uri: String): Boolean {
        updateNoSave(context)
        val userNoSaveInfo = loadNoSave(context)
        val unifiedName = KnownApps.getUnifiedName(uri)
        // isBlocked may remove an expired block, so state is saved before returning.
        if (isBlocked(userNoSaveInfo, unifiedName)) {
            save(userNoSaveInfo, context)
            return false
        }

        val currentTimestamp = Date().getTimestamp()
        Log.d(tag,"add $unifiedName into expecting $currentTimestamp")
        // A repeat only counts if the last timestamp is over a minute old. For example, with 1000
        // stored, 1030 is ignored and 1070 is appended.
        if (userNoSaveInfo.expectingUris[unifiedName] == null) {
            userNoSaveInfo.expectingUris[unifiedName] = mutableListOf(currentTimestamp)
        } else if (userNoSaveInfo.expectingUris[unifiedName]!!.lastOrNull().let { it != null && it.isAfterOneMinute() }) {
            userNoSaveInfo.expectingUris[unifiedName]!!.add(Date().getTimestamp())
        }

        save(userNoSaveInfo, context)
        return true

    }

    private fun isBlocked(userNoSaveInfo: UserNoSaveInfo, uri: String): Boolean {
        userNoSaveInfo.blockedRecords[uri]?.let {
            if (it.isAfterOneDay()) {
                Log.d(tag, "$uri blocked timeout $it now ${Date().getTimestamp()}")
                userNoSaveInfo.blockedRecords.remove(uri)
                return false
            }
            return true
        }
        return false
    }

    /**
     * The comparison is strict, so exactly 60 seconds later still counts as within the minute.
     */
    private fun Int.isAfterOneMinute(): Boolean = Date().getTimestamp() > this + 1 * 60

    private fun Int.isAfterOneDay(): Boolean {
        return Date().getTimestamp() > this + blockTimeout
    }

    private fun update(userNoSaveInfo: UserNoSaveInfo) {
        // Drops blocks whose start is more than a day old, which lifts them.
        userNoSaveInfo.blockedRecords = userNoSaveInfo.blockedRecords.filterValues { !it.isAfterOneDay() }.toMutableMap()
        userNoSaveInfo.expectingUris.forEach { (_, expectedTimes) ->
            expectedTimes.retainAll { !it.isAfterOneDay() }
        }

        //if more than maxExpectingCount times, block it
        userNoSaveInfo.expectingUris.forEach { entry ->
            if (entry.value.size > maxExpectingCount) {
                // The block starts at the newest expectation. For example, [100, 200, 300] is
                // blocked until after 300 + blockTimeout.
                userNoSaveInfo.blockedRecords[entry.key] = entry.value.last()
                entry.value.clear()
            }
        }

        // Removes emptied lists, including those just moved to blockedRecords.
        userNoSaveInfo.expectingUris =
            userNoSaveInfo.expectingUris.filterValues { it.isNotEmpty() }.toMutableMap()
    }

    private fun loadNoSave(context: Context): UserNoSaveInfo {
        val filename = "UserNoSaveInfo.json"
        // A missing, unreadable or unparsable file, or a null result from Gson, yields empty
        // state.
        return kotlin.runCatching {
            context.openFileInput(filename).use { stream: FileInputStream ->
                Gson().fromJson(stream.readBytes().decodeToString(), UserNoSaveInfo::class.java)
            }
        }.getOrNull() ?: UserNoSaveInfo(mutableMapOf(), mutableMapOf())
    }

    private fun save(userNoSaveInfo: UserNoSaveInfo, context: Context) {
        Log.d(tag, "store $userNoSaveInfo")
        // Write failures are only logged, so the next load sees the old file.
        try {
            val filename = "UserNoSaveInfo.json"//not public
            context.openFileOutput(filename, Context.MODE_PRIVATE).use {
                it.write(Jason.toSafeJson(userNoSaveInfo).toByteArray())
            }
        } catch (ex: java.lang.Exception) {
            Log.e(tag, "failed to store UserNoSaveInfo", ex)
        }
    }
}
