/*
 * Classifies received files by extension or name prefix, and provides a helper that starts an
 * activity and finishes the caller. Extension checks use ==, so they are case-sensitive, while
 * name prefixes ignore case. For example, "Passwords.zip" matches isZippedPasswordsFile, but
 * "a.CSV" fails isCsvFile.
 */
@file:JvmName("FileOpenerKt")

package tech.lorvovio.android.id_guard

import android.app.Activity
import android.content.Intent
import java.io.File

fun File.isZipFile() = extension == "zip"

fun File.isZippedPasswordsFile() = isZipFile()
        && name.startsWith("password", true)

fun File.isCsvFile() = extension == "csv"

fun File.isTemplateFile() = extension == "igot"

/**
 * A backup is either an igobackup file or a zip whose name starts with "id-guard-backup", ignoring
 * case.
 */
fun File.isBackupFile(): Boolean {
    if (extension == "igobackup") {
        return true
    } else {
        if (isZipFile()
                && name.startsWith("id-guard-backup", true)) {
            return true
        }
    }
    return false
}

fun File.isMasterPasswordKeyFile() = extension == "igompkey"

fun File.isMasterPasswordFile() = extension == "igompfile"

fun File.isBackupPasswordKeyFile() = extension == "igobpkey"

fun File.isBackupPasswordFile() = extension == "igobpfile"

/**
 * Starts the intent and finishes the activity that started it.
 */
fun startActivityAndClose(activity: Activity, intent: Intent) {
    activity.startActivity(intent)
    activity.finish()
}

/**
 * Both functions would compile to a static startActivityAndClose(Activity, Intent) in
 * FileOpenerKt, so this one is given a separate JVM name.
 */
@JvmName("startActivityAndCloseThis")
fun Activity.startActivityAndClose(intent: Intent) = startActivityAndClose(this, intent)
