/*
 * Pairs two integer values, name and source, both mutable after construction.
 */
package tech.lorvovio.android.id_guard.model

class DocumentItem(var name: Int, var source: Int)
