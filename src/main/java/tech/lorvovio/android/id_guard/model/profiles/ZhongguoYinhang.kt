/*
 * Builds the profile for the default id "boc.cn" in three ordered init steps: basic items,
 * advanced password items, then a best-practice document section. The helpers addBasicField and
 * addDocumentField are singular-named wrappers, while addAdvancedFields shares its name with the
 * inherited array version. No upgrade override is declared.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.FieldItem
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class ZhongguoYinhang(id: String = "boc.cn") : KnownAccountProfile(id) {

    var id: String = id

    init {
        addBasicField()
        // Calls this class's zero-argument addAdvancedFields. Inside it, the call with an array
        // argument resolves to the inherited overload, so there is no recursion.
        addAdvancedFields()

        addDocumentField()
    }

    fun addBasicField() {
        // Label, key and icon are spelled out inline for the first four items. Only the note item
        // is a shared instance.
        val basicFields = arrayOf<FieldItem>(
            GeneralItem(
                R.string.appNameProfile,
                "appName",
                R.drawable.ic_app
            ),
            GeneralItem(
                R.string.usernameProfile,
                "userName",
                R.drawable.ic_user
            ),
            GeneralItem(
                R.string.phoneNumberProfile,
                "phone",
                R.drawable.ic_phone
            ),
            PasswordItem(
                R.string.onlineBankingPasswordProfile,
                "password",
                R.drawable.ic_key
            ),
            GeneralItem.note
        )
        addBasicFields(basicFields)
    }

    fun addAdvancedFields() {
        // The USB key item passes five extra positional arguments (8, true, true, true, false),
        // more than any other PasswordItem in these profiles. Their meaning is set by
        // PasswordItem's constructor.
        val otherFields = arrayOf<FieldItem>(
            PasswordItem.phoneBankDigitalPassword,
            PasswordItem(
                R.string.bocUsbKeyPassword,
                "usbKeyPassword",
                R.drawable.ic_key,
                8,
                true,
                true,
                true,
                false
            )
        )

        addAdvancedFields(otherFields)
    }

    fun addDocumentField() {
        documentSections = arrayOf(
            DocumentSection(
                name = R.string.bestPracticeProfile,
                fields = arrayOf(
                    DocumentItem(
                        name = R.string.bankDifferentFromCardPassword,
                        source = R.string.bankDifferentFromCardPasswordSource
                    ),
                    DocumentItem(
                        name = R.string.bankInquirySigninPassword,
                        source = R.string.bankInquirySigninPasswordSource
                    )
                )
            )
        )
    }
}
