/*
 * An open subclass that only passes its identifier to AccountProfile.
 */
package tech.lorvovio.android.id_guard.model

open class KnownAccountProfile(
    identifier: String
) : AccountProfile(identifier) { }
