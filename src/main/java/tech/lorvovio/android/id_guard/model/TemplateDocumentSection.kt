/*
 * Groups TemplateDocument entries under a localized section name; both properties are read-only.
 */
package tech.lorvovio.android.id_guard.model

class TemplateDocumentSection(val name: LocalizedString, val documents: Array<TemplateDocument>)
