/*
 * Base for profile field items. Each subclass supplies its TemplateField, and make() builds one
 * from the resource string for name and key.fieldKey.
 */
package tech.lorvovio.android.id_guard.model

/**
 * Define field item for account profile.
 */
abstract class FieldItem(var name: Int, var key: String, var icon: Int) {
  protected fun make(name: Int, key: String): TemplateField {
    return TemplateField.make(IdGuardApplication.getResourceString(name), key.fieldKey)
  }

  abstract val templateField: TemplateField
}
