/*
 * Diffs an account's stored state against an edited PlainAccount and returns one RevisionChange
 * per category that differs. The categories come in a fixed order: template, title, app name, the
 * four fill sets, tags, logo, and then all fields. Each helper returns null when its part is
 * unchanged, so an empty list means update writes nothing. Fields are compared through the
 * decrypted plain lists against the plain input.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * At most ten changes result, one per helper, always in the order listed.
 */
fun AccountItem.calculateChanges(
    plain: PlainAccount,
): List<AccountItemOuterClass.RevisionChange> {
    val changes = mutableListOf<AccountItemOuterClass.RevisionChange>()

    calculateUpdateTemplate(plain)?.let {
        changes.add(it)
    }

    calculateUpdateTitle(plain)?.let {
        changes.add(it)
    }

    calculateUpdateAppName(plain)?.let {
        changes.add(it)
    }

    calculateUpdateFillApps(plain)?.let {
        changes.add(it)
    }

    calculateUpdateFillWebsites(plain)?.let {
        changes.add(it)
    }

    calculateUpdateFillAndroids(plain)?.let {
        changes.add(it)
    }

    calculateUpdateFillIos(plain)?.let {
        changes.add(it)
    }

    calculateUpdateTags(plain)?.let {
        changes.add(it)
    }

    calculateUpdateLogo(plain)?.let {
        changes.add(it)
    }

    calculateUpdatedFields(plain)?.let {
        changes.add(it)
    }

    return changes
}

private fun AccountItem.calculateUpdateTemplate(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (identifier == plain.identifier) {
        null
    } else {
        val from = identifier
        val to = plain.identifier

        RevisionHelper.makeUpdateTemplate(from, to)
    }
}

private fun AccountItem.calculateUpdateTitle(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (title == plain.title) {
        null
    } else {
        val from = title
        val to = plain.title

        RevisionHelper.makeUpdateTitle(from, to)
    }
}

private fun AccountItem.calculateUpdateAppName(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (appName == plain.appName) {
        null
    } else {
        val from = appName
        val to = plain.appName
        RevisionHelper.makeUpdateAppName(from, to)
    }
}


/**
 * For example, current {a, b} against new {b, c} gives adds {c} and deletes {a}.
 */
private fun AccountItem.calculateUpdateFillApps(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (fillApps == plain.fillApps) {
        null
    } else {
        val adds = plain.fillApps - fillApps
        val deletes = fillApps - plain.fillApps
        RevisionHelper.makeUpdateFillApps(adds, deletes)
    }
}

private fun AccountItem.calculateUpdateFillWebsites(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (fillWebsites == plain.fillWebsites) {
        null
    } else {
        val adds = plain.fillWebsites - fillWebsites
        val deletes = fillWebsites - plain.fillWebsites
        RevisionHelper.makeUpdateFillApps(adds, deletes)
    }
}

private fun AccountItem.calculateUpdateFillAndroids(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (fillAndroids == plain.fillAndroids) {
        null
    } else {
        val adds = plain.fillAndroids - fillAndroids
        val deletes = fillAndroids - plain.fillAndroids
        RevisionHelper.makeUpdateFillApps(adds, deletes)
    }
}

private fun AccountItem.calculateUpdateFillIos(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (fillIos == plain.fillIos) {
        null
    } else {
        val adds = plain.fillIos - fillIos
        val deletes = fillIos - plain.fillIos
        RevisionHelper.makeUpdateFillApps(adds, deletes)
    }
}

/**
 * Tags are compared as sets, so [x, y] against [y, x] is no change. [x, y] against [y, z] gives
 * adds [z] and deletes [x].
 */
private fun AccountItem.calculateUpdateTags(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (tags.toSet() == plain.tags.toSet()) {
        null
    } else {
        val adds = plain.tags - tags
        val deletes = tags - plain.tags
        RevisionHelper.makeUpdateTags(adds, deletes)
    }
}

/**
 * Logos are compared only by identifier. from and to record whether a non-blank identifier is
 * present, so adding a first logo gives false→true, and replacing one logo with another gives
 * true→true.
 */
private fun AccountItem.calculateUpdateLogo(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    return if (plain.logoInfo?.identifier == logoAttachmentInfo?.identifier) {
        null
    } else {
        val from = !logoAttachmentInfo?.identifier.isNullOrBlank()
        val to = !plain.logoInfo?.identifier.isNullOrBlank()
        RevisionHelper.makeUpdateLogo(from, to)
    }
}

/**
 * Diffs basic, custom and advanced separately and returns null only when all three diffs are
 * empty.
 */
private fun AccountItem.calculateUpdatedFields(plain: PlainAccount): AccountItemOuterClass.RevisionChange? {
    val from = plainBasic
    val to = plain.basic
    val fromCustomFields = plainCustom
    val toCustomFields = plain.custom
    val fromAdvancedFields = plainAdvanced
    val toAdvancedFields = plain.advanced

    val basicChanges = RevisionHelper.calculateChanges(from, to)
    val customChanges = RevisionHelper.calculateChanges(fromCustomFields, toCustomFields)
    val advancedChanges = RevisionHelper.calculateChanges(fromAdvancedFields, toAdvancedFields)

    return if (basicChanges.isEmptyChanges && customChanges.isEmptyChanges && advancedChanges.isEmptyChanges) {
        null
    } else {
        RevisionHelper.makeUpdateFields(
            basicChanges,
            customChanges,
            advancedChanges,
        )
    }
}

/**
 * Empty means no adds, no deletes and no updates.
 */
private val AccountItemOuterClass.FieldChanges.isEmptyChanges: Boolean
    get() {
        return addsList.isEmpty() && deletesList.isEmpty() && updatesList.isEmpty()
    }
