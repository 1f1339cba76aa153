/*
 * Reports fingerprint auth as usable only when the hardware exists and fingerprints are enrolled.
 */
@file:JvmName("AuthenticatorKt")

package tech.lorvovio.android.id_guard

import android.hardware.fingerprint.FingerprintManager

fun FingerprintManager.isFingerprintAuthAvailable(): Boolean {
    return isHardwareDetected && hasEnrolledFingerprints()
}
