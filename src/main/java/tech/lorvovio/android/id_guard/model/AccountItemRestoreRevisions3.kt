/*
 * Function object returning an account's revision version, typed to fit joinToString's transform
 * over lists of account revisions.
 */
package tech.lorvovio.android.id_guard.model

import tech.lorvovio.id_guard.AccountItemOuterClass

/**
 * Maps an account to its revision version.
 */
internal object AccountItemRestoreRevisions3 : (AccountItemOuterClass.AccountV202204) -> CharSequence {
    override fun invoke(account: AccountItemOuterClass.AccountV202204): CharSequence {
        return account.revision.version
    }
}
