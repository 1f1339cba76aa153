package tech.lorvovio.android.id_guard.model

/**
 * Unlike DocumentSection, the name is localized text rather than an Int.
 */
class DocumentSection2(val name: LocalizedString, val documents: Array<TemplateDocument>)
