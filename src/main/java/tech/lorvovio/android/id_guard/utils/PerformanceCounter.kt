/*
 * Records elapsed wall-clock milliseconds per item under named counters kept in one process-wide
 * map. Call start before count for a name; report serializes the named counter, and logReport
 * writes it to the debug log.
 */
package tech.lorvovio.android.id_guard.utils

import java.util.Date
import kotlin.reflect.KClass

object PerformanceCounter {
    data class Counter(val name: String,
                       var start: Date,
                       val items: MutableMap<String, Long> = mutableMapOf())

    private val counters = mutableMapOf<String, Counter>()

    /**
     * Reuses an existing counter and only resets its start time, so earlier item totals are kept.
     */
    fun start(name: String) {
        val counter = counters[name] ?: Counter(name, Date())
        counter.start = Date()
        counters[name] = counter
    }

    /**
     * Ignored until start has been called for this name.
     */
    fun count(name: String, item: String) {
        val counter = counters[name] ?: return
        // Adds the time since start, not since the last count: after start at 0 ms, counting at
        // 100 ms and again at 250 ms leaves 350.
        counter.items[item] =
                (counter.items[item] ?: 0) + Date().time - counter.start.time
    }

    @Suppress("WeakerAccess")
    fun report(name: String) = counters[name]?.let { Jason.toSafeJson(it) } ?: ""

    fun logReport(name: String) {
        Log.d(PerformanceCounter::class.simpleName!!, report(name))
    }

    fun <T : Any> start(clazz: KClass<T>) = start(clazz.simpleName!!)
    fun <T : Any> count(clazz: KClass<T>, item: String) = count(clazz.simpleName!!, item)
    fun <T : Any> report(clazz: KClass<T>) = report(clazz.simpleName!!)
    fun <T : Any> logReport(clazz: KClass<T>) = logReport(clazz.simpleName!!)
}
