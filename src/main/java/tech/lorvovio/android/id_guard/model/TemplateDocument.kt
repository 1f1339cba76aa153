/*
 * Holds a document's localized name together with its URL string.
 */
package tech.lorvovio.android.id_guard.model

data class TemplateDocument(val name: LocalizedString, val url: String)
