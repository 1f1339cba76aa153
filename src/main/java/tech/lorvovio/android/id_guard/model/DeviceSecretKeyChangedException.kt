package tech.lorvovio.android.id_guard.model

/**
 * Thrown to indicate device secret key is changed.
 */
class DeviceSecretKeyChangedException : SecurityException() {}
