/*
 * Field items whose template field is made from their own name and key, with shared otpauth and
 * recoveryCode instances.
 */
package tech.lorvovio.android.id_guard.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tech.lorvovio.android.id_guard.R

open class SecretItem(
    @StringRes name: Int,
    key: String,
    @DrawableRes icon: Int = 0
) : FieldItem(name, key, icon) {

    companion object {
        val otpauth = SecretItem(R.string.OTPTitle, "otpauth")
        val recoveryCode = SecretItem(R.string.recoveryCodeProfile, "recoveryCode", R.drawable.ic_key)
    }

    /**
     * Calls make on every read instead of caching the result.
     */
    override val templateField: TemplateField
        get() = make(name, key)
}
