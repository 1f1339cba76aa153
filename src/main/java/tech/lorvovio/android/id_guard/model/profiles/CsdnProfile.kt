/*
 * Declares a basic-only profile of six fields and maps the rescueEmail key to the emailUserName
 * template.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.TemplateField

class CsdnProfile(val id: String = "csdn.net"): KnownAccountProfile(id) {
    init {
        addBasicFields(
            GeneralItem.appName,
            GeneralItem.userName,
            PasswordItem.password,
            GeneralItem.phone,
            GeneralItem.email,
            GeneralItem.note
        )
        // rescueEmail is not among the basic fields above, yet still gets a template entry.
        keyToTemplateFields["rescueEmail"] = TemplateField.emailUserName
    }
}
