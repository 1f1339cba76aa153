/*
 * Builds the profile for the default id "cib.com.cn" entirely from its init block, which runs
 * three steps in order: shared basic items, three key passwords as advanced items, then one
 * best-practice document section. Each step hands a fixed array to state inherited from
 * KnownAccountProfile. Nothing here reads that state back, and no upgrade override is declared.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.FieldItem
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.PasswordItem

class XingyeYinhang(id: String = "cib.com.cn") : KnownAccountProfile(id) {

    /**
     * Set from the constructor argument before the init block runs, since property initializers
     * and init blocks execute in declaration order.
     */
    var id: String = id

    init {
        addBasicFields()
        addAdditionalFields()

        addDocumentFields()
    }

    fun addBasicFields() {
        addBasicFields(
            arrayOf(
                GeneralItem.appName,
                GeneralItem.userName,
                GeneralItem.phone,
                PasswordItem.password,
                GeneralItem.note
            )
        )
    }

    fun addAdditionalFields() {
        // Three PasswordItems with distinct keys. Only the hardware key item passes the extra
        // positional arguments 6, true, false, whose meaning lies in PasswordItem's constructor.
        val otherFields = arrayOf<FieldItem>(
            PasswordItem(
                R.string.cibUsbKey,
                "usbKeyPassword",
                R.drawable.ic_key
            ),
            PasswordItem(
                R.string.cibHardwareKey,
                "hardwareKeyPassword",
                R.drawable.ic_key,
                6,
                true,
                false
            ),
            PasswordItem(
                R.string.cibCreditCardAppPassword,
                "creditCardAppPassword",
                R.drawable.ic_key
            )
        )

        addAdvancedFields(otherFields)
    }

    fun addDocumentFields() {
        // Assignment replaces any sections held before. Both items pair a name string with its
        // source string.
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
