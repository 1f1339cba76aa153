/*
 * Converts a stored AccountItem into a PlainAccount by reading its plain fields, decrypted
 * attachments and logo, and leaves the revision change list at its empty default.
 */
@file:JvmName("PlainAccountKt")

package tech.lorvovio.android.id_guard.model

val AccountItem.plain: PlainAccount
    get() {
        // Each attachment maps to its plain bytes, or to an empty array when getPlainAttachment
        // returns null. If an identifier repeats, the last one wins.
        val attachment = this.attachments.associate { it.identifier to (this.getPlainAttachment(it.identifier) ?: byteArrayOf()) }

        val account = PlainAccount(
            this.identifier,
            this.appName,

            this.plainBasic,
            this.plainAdvanced,
            this.plainCustom,

            attachment,

            this.fillApps,
            this.fillWebsites,
            this.fillAndroids,
            this.fillIos,

            this.title,
            this.tags
        )

        // These are body properties of PlainAccount, so they are set after construction.
        account.meta = this.meta
        account.logoInfo = this.logoAttachmentInfo
        account.logoData = this.logoAttachmentData

        return account
    }
