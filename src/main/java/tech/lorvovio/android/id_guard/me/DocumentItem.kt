/*
 * A document row entry carrying icon and file integers with its content.
 */
package tech.lorvovio.android.id_guard.me

class DocumentItem(content: Int, var icon: Int, var file: Int) : MeItem(content) {
}
