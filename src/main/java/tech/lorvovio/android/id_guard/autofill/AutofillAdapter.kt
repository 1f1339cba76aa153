/*
 * Lets autofill screens supply all accounts and the matched subset together.
 */
package tech.lorvovio.android.id_guard.autofill

import tech.lorvovio.android.id_guard.model.AccountItem

interface AutofillAdapter {
    fun update(all: List<AccountItem>, matched: List<AccountItem>)
}
