/*
 * Two read-only flags on SecretFieldEntry; a null attribute map or null password options gives
 * false.
 */
package tech.lorvovio.android.id_guard.editor

import tech.lorvovio.android.id_guard.model.SecretFieldEntry

val SecretFieldEntry.isSimpleSecureText: Boolean
	get() = field.attributes?.get("isSimpleSecureText") == "true"

val SecretFieldEntry.is6Digits: Boolean
	get() = getPasswordOptions()?.is6Digits() == true
