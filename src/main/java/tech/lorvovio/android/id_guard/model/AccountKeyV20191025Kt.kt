/*
 * Flags the Password, OneTimePassword, RecoveryCode and SecurityAnswer keys as secret and every
 * other key as not secret.
 */
@file:JvmName("AccountKeyV20191025Kt")

package tech.lorvovio.android.id_guard.model

val AccountKeyV20191025.isSecret get() = when(this){
    AccountKeyV20191025.Password,
    AccountKeyV20191025.OneTimePassword,
    AccountKeyV20191025.RecoveryCode,
    AccountKeyV20191025.SecurityAnswer -> true
    else -> false
}
