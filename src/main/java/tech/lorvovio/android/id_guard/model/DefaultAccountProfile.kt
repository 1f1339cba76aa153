/*
 * Sets up the default account profile, whose fields are, in order, app name, user name, password,
 * a one-time password secret and a note, all registered through addBasicFields.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.android.id_guard.R

/**
 * Default account profile.
 */
class DefaultAccountProfile(identifier: String) : AccountProfile(identifier) {
  companion object {
    const val defaultProfileId = ""
  }

  init {
    this.identifier = identifier
    addBasicFields(
        arrayOf(
            GeneralItem(R.string.appNameProfile, "appName", R.drawable.ic_app),
            GeneralItem(R.string.usernameProfile, "userName", R.drawable.ic_user),
            PasswordItem.password,
            SecretItem(R.string.OTPTitle, "otpauth", R.drawable.ic_key),
            GeneralItem.note
        )
    )
  }
}
