/*
 * Plain field descriptor built on FieldItem. The companion holds fixed instances, each pairing a
 * label string resource, a stored key and an optional drawable. templateField turns the name and
 * key into a TemplateField through make.
 */
package tech.lorvovio.android.id_guard.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tech.lorvovio.android.id_guard.R

/**
 * A plain (not secret) field of an account profile.
 */
open class GeneralItem(
    @StringRes name: Int,
    key: String,
    @DrawableRes icon: Int = 0
) : FieldItem(name, key, icon) {

    companion object {
        /**
         * Shared instances, so every profile refers to the same object. The keys are the stored
         * field names (see AccountKey).
         */
        val appName = GeneralItem(R.string.appNameProfile, "appName", R.drawable.ic_app)
        val userName = GeneralItem(R.string.usernameProfile, "userName", R.drawable.ic_user)
        val emailUserName = GeneralItem(R.string.emailUserNameProfile, "emailUserName", R.drawable.ic_user)
        /**
         * The label says email, but the stored key is rescueEmail, and stored data uses the key,
         * not the label.
         */
        val email = GeneralItem(R.string.emailProfile, "rescueEmail", R.drawable.ic_email)
        val phone = GeneralItem(R.string.phoneNumberProfile, "phone", R.drawable.ic_phone)
        /**
         * No icon is passed, so icon keeps its default of 0, as it does for weixin and note.
         */
        val qq = GeneralItem(R.string.qqProfile, "qq")
        val weixin = GeneralItem(R.string.weixinProfile, "weixin")
        val note = GeneralItem(R.string.noteProfile, "note")
    }

    /**
     * Builds a new TemplateField from name and key on each access instead of caching one.
     */
    override val templateField: TemplateField
        get() = make(name, key)
}
