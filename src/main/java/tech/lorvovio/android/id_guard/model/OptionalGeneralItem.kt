package tech.lorvovio.android.id_guard.model

/**
 * Each entry of option is a string resource id, resolved to text when the template field is built.
 */
class OptionalGeneralItem(name: Int, key: String, var option: Array<Int>, icon: Int = 0): FieldItem(name, key, icon) {
	override fun getTemplateField(): TemplateField {
		val templateField = make(name, key)
		templateField.options = LocalizedStringArray(*option.map { IdGuardApplication.getResourceString(it) }.toTypedArray())
		return templateField
	}
}
