/*
 * Kotlin-side JSON helpers over Jason; safeBuilder returns a new builder on each access, so
 * makePrettyJson's pretty printing never affects other calls.
 */
@file:JvmName("JasonKt")

package tech.lorvovio.android.id_guard.utils

val <T : Any> T.jsonString: String
    get() = Jason.toSafeJson(this)

fun makeJson(o: Any?): String? {
    if (o != null) {
        return Jason.toSafeJson(o)
    } else {
        return null
    }
}

fun makeSafeJson(o: Any): String {
    return Jason.safeBuilder.create().toJson(o)
}

fun makePrettyJson(o: Any): String {
    return Jason.safeBuilder.setPrettyPrinting().create().toJson(o)
}
