/*
 * Pairs an integer name with a mutable array of field items.
 */
package tech.lorvovio.android.id_guard.model

class AccountFieldSection(
        var name: Int,
        var fields: Array<FieldItem>
)
