/*
 * Defines a profile whose init adds basic fields, advanced fields and help documents, then
 * overrides the phone template. The login field labelled R.string.appleAppleID is stored under
 * emailUserName, the key getLoginNameKey reports. For versions below v20190714, isNeedUpgrade
 * returns true, and upgrade renames a userName general to emailUserName while leaving secrets
 * untouched.
 */
package tech.lorvovio.android.id_guard.model.profiles

import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountProfileVersion
import tech.lorvovio.android.id_guard.model.DocumentItem
import tech.lorvovio.android.id_guard.model.DocumentSection
import tech.lorvovio.android.id_guard.model.GeneralItem
import tech.lorvovio.android.id_guard.model.KnownAccountProfile
import tech.lorvovio.android.id_guard.model.OptionalGeneralItem
import tech.lorvovio.android.id_guard.model.PasswordItem
import tech.lorvovio.android.id_guard.model.SecretItem
import tech.lorvovio.android.id_guard.model.TemplateField

class AppleProfile(val id: String = "apple.com") : KnownAccountProfile(id) {

    /**
     * phone is added as an advanced field and then gets TemplateField.phoneNumber in
     * keyToTemplateFields.
     */
    init {
        addBasicField()
        addAdvancedField()
        addDocumentField()

        keyToTemplateFields["phone"] = TemplateField.phoneNumber
    }

    /**
     * Basic group in this order: app name, the login field under emailUserName, password, and
     * note.
     */
    fun addBasicField() {
        addBasicFields(
            GeneralItem(R.string.appNameProfile, "appName", R.drawable.ic_app),
            GeneralItem(R.string.appleAppleID, "emailUserName", R.drawable.ic_user),
            PasswordItem.password,
            GeneralItem(R.string.noteProfile, "note", 0)
        )
    }

    /**
     * The list ends with three security-question pairs. Each OptionalGeneralItem has a label, a
     * securityQuestionN key and six preset question strings, followed by a SecretItem keyed
     * securityAnswerN. The recovery key is also a SecretItem; phone, rescue email and birthday are
     * GeneralItems.
     */
    fun addAdvancedField() {
        addAdvancedFields(
            GeneralItem(R.string.phoneNumberProfile, "phone", R.drawable.ic_phone),
            GeneralItem(R.string.rescueEmailProfile, "rescueEmail", R.drawable.ic_email),
            GeneralItem(R.string.birthdayProfile, "birthday", R.drawable.ic_date),
            SecretItem(R.string.appleRecoveryKeyProfile, "recoveryCode", R.drawable.ic_key),

            /**  安全问题 1 */
            OptionalGeneralItem(
                R.string.securityQuestion1Profile, "securityQuestion1",
                R.string.appleFirstNameOfBestFriendInHighSchoolProfile,
                R.string.appleNameOfFirstPetProfile,
                R.string.appleFirstThingOfCookProfile,
                R.string.appleFilmInTheaterProfile,
                R.string.appleFirstPlaceFlewToProfile,
                R.string.appleLastNameOfFavoriteTeacherProfile
            ),
            SecretItem(R.string.securityAnswer1Profile, "securityAnswer1", R.drawable.ic_answer),

            /**  安全问题 2 */
            OptionalGeneralItem(
                R.string.securityQuestion2Profile, "securityQuestion2",
                R.string.appleDreamJob,
                R.string.appleFavoriteChildrenBook,
                R.string.appleModelOfFirstCar,
                R.string.appleChildrenhoodNickName,
                R.string.appleFavouriteFilmStar,
                R.string.appleFavouriteSinger
            ),
            SecretItem(R.string.securityAnswer2Profile, "securityAnswer2", R.drawable.ic_answer),

            /**  安全问题 3 */
            OptionalGeneralItem(
                R.string.securityQuestion3Profile, "securityQuestion3",
                R.string.appleCityParentMeetIn,
                R.string.appleFirstNameOfFirtsBoss,
                R.string.appleGrewUpStreetName,
                R.string.appleNameOfFirstBeachVisited,
                R.string.appleFirstAlbumPurchased,
                R.string.appleNameOfFavoriteSportsTeam
            ),
            SecretItem(R.string.securityAnswer3Profile, "securityAnswer3", R.drawable.ic_answer)
        )
    }

    /**
     * Assigns documentSections outright, replacing any earlier value. It builds three sections:
     * best practice with three items, one titled R.string.emptyString with a single contact item,
     * and how-to with five items. Each DocumentItem pairs a title string with a string resource
     * for its path or source.
     */
    fun addDocumentField() {
        documentSections = arrayOf(
            DocumentSection(
                R.string.bestPracticeProfile, arrayOf(
                DocumentItem(R.string.appleTurnOn2FA, R.string.appleTurnOn2FADocumentPath),
                DocumentItem(R.string.applePaymentSecurity, R.string.applePaymentSecuritySource),
                DocumentItem(R.string.appleProtectAppleId, R.string.appleProtectAppleIdSource)
            )),
            DocumentSection(
                R.string.emptyString, arrayOf(
                DocumentItem(
                    R.string.appleContactOfficialHelp,
                    R.string.appleContactOfficialHelpSource
                )
            )),
            DocumentSection(
                R.string.howToProfile, arrayOf(
                DocumentItem(
                    R.string.appleEnable2FAWithoutSecurityQuestion,
                    R.string.appleTurnOn2FAWithoutSecurityQuestionsDocumentPath
                ),

                DocumentItem(R.string.appleResetPassword, R.string.appleResetPasswordSource),
                DocumentItem(
                    R.string.appleResetSecurityQuestion,
                    R.string.appleResetSecurityQuestionSource
                ),
                DocumentItem(R.string.appleWhatToDoIfPhoneLost, R.string.appleWhatToDoIfPhoneLostSource),
                DocumentItem(
                    R.string.appleDeleteAppleId,
                    R.string.appleDeleteAppleIdSource
                )
            ))
        )
    }

    /**
     * Ignores version and renames on every call; only isNeedUpgrade compares the version.
     */
    override fun upgrade(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>,
        version: Int
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        return upgradeTo20190714(generals, secrets)
    }

    /**
     * Moves the userName general to emailUserName through replaceKey and returns secrets as
     * received.
     */
    private fun upgradeTo20190714(
        generals: Map<String, String>,
        secrets: Map<String, ByteArray>
    ): Pair<Map<String, String>, Map<String, ByteArray>> {
        return Pair(replaceKey(generals, oldKey = "userName", newKey = "emailUserName"), secrets)
    }

    /**
     * The comparison is strict, so an item already at v20190714 is not flagged.
     */
    override fun isNeedUpgrade(version: Int): Boolean {
        return version < AccountProfileVersion.v20190714.value
    }

    /**
     * Same key as the basic login field and the target of the upgrade rename.
     */
    override fun getLoginNameKey(): String {
        return "emailUserName"
    }

}
