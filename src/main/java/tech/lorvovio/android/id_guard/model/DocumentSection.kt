/*
 * Groups an array of DocumentItem under an integer name, both fields mutable.
 */
package tech.lorvovio.android.id_guard.model

class DocumentSection(var name: Int, var fields: Array<DocumentItem>)
