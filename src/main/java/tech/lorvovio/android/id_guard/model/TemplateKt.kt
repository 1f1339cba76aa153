/*
 * Maps fieldKey to its enum constant by name; a null or unknown name throws.
 */
@file:JvmName("TemplateKt")

package tech.lorvovio.android.id_guard.model

val TemplateField.key: AccountKeyV20191025
    get() = AccountKeyV20191025.valueOf(fieldKey!!)
