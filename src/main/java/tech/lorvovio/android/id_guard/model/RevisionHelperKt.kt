/*
 * Extension check: true when a Revision's revisionsList, filled from oldVersions, contains
 * version.
 */
@file:JvmName("RevisionHelperKt")

package tech.lorvovio.android.id_guard.model

import tech.lorvovio.id_guard.AccountItemOuterClass

fun AccountItemOuterClass.Revision.hasChildRevision(version: String): Boolean {
    return revisionsList.contains(version)
}
