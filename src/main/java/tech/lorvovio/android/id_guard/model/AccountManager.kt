package tech.lorvovio.android.id_guard.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import tech.lorvovio.id_guard.AccountItemOuterClass.ChangeAction
import tech.lorvovio.id_guard.AccountItemOuterClass.FieldChanges
import tech.lorvovio.id_guard.AccountItemOuterClass.RevisionChange

// True when the configured change period runs out within the next 7 days
val AccountItem.shouldChangePasswordSoon: Boolean
    get() = Config.getPasswordChangeRepeatDays(id)?.let { days ->
        LocalDate.now().plusDays(7).isAfter(
            Instant.ofEpochMilli(lastChangePasswordTime).atZone(ZoneId.systemDefault())
                .toLocalDate().plusDays(days.toLong())
        )
    } ?: false

/**
 * Uses the first revision with a password change, or the last one if none changed it; throws if
 * there are no revisions.
 */
val AccountItem.lastChangePasswordTime: Long
    get() = allRevisions.let { revisions ->
        (revisions.firstOrNull { it.isPasswordChanged } ?: revisions.last()).revision.time
    }

private val AccountItem.isPasswordChanged: Boolean
    get() = revision.changesList.any { revisionChange -> revisionChange.isPasswordChanged }

private val RevisionChange.isPasswordChanged: Boolean
    get() {
        var isChanged = false
        // Only updateFields actions can change a password; other actions always count as
        // unchanged.
        if (action == ChangeAction.updateFields) {
            isChanged = isChanged or updateFields.basic.isPasswordChanged
            isChanged = isChanged or updateFields.custom.isPasswordChanged
            isChanged = isChanged or updateFields.advanced.isPasswordChanged
        }

        return isChanged
    }

private val FieldChanges.isPasswordChanged: Boolean
    get() = (addsList + updatesList).any {
        it.key == FieldKey.Password.name
    }
