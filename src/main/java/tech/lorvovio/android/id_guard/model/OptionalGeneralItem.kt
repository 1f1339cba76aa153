/*
 * A field whose template offers choices: each option resource id is resolved to text, rebuilt on
 * every templateField read.
 */
package tech.lorvovio.android.id_guard.model

class OptionalGeneralItem(name: Int, key: String, vararg var option: Int, icon: Int = 0): FieldItem(name, key, icon) {
	override val templateField: TemplateField get() {
		val templateField = make(name, key)
		templateField.options = LocalizedStringArray(base = option.map { IdGuardApplication.getResourceString(it) }.toTypedArray())
		return templateField
	}
}
