/*
 * Common base for list rows, holding a mutable Int content value.
 */
package tech.lorvovio.android.id_guard.me

abstract class MeItem(var content: Int)
