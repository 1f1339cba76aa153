package tech.lorvovio.android.id_guard.model

/**
 * sorted by revision time, newest first
 */
class AccountItemSortedByDescendingComparator : Comparator<AccountItem> {
    override fun compare(a: AccountItem, b: AccountItem): Int {
        // Arguments are swapped so larger times sort first, e.g. times 5 and 9 order as 9 then 5.
        return compareValues(b.revision.time, a.revision.time)
    }
}
