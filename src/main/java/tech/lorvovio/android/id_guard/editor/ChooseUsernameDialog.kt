/*
 * A bottom sheet that suggests up to five usernames from stored accounts and passes the tapped one
 * to onChooseUsername, then closes. loadUsernames must run before the dialog starts, because
 * onStart builds the adapter from usernames and usernameViews. onChooseUsername must be set before
 * any tap.
 */
package tech.lorvovio.android.id_guard.editor

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import tech.lorvovio.android.id_guard.AutoLockBottomSheetDialog
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.model.AccountItem
import tech.lorvovio.android.id_guard.model.AccountManager
import tech.lorvovio.android.id_guard.model.FieldKey

class ChooseUsernameDialog(context: Context) : AutoLockBottomSheetDialog(context) {
    init {
        setContentView(R.layout.editor_choose_username)
    }

    lateinit var onChooseUsername: (String) -> Unit
    private lateinit var usernames: List<String>
    private lateinit var usernameViews: List<View>

    override fun onStart() {
        super.onStart()
        findViewById<ListView>(R.id.usernameListView)!!.adapter = object : BaseAdapter() {
            override fun getCount() = usernames.size
            override fun getItem(position: Int) = usernames[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = usernameViews[position]
        }
        findViewById<ListView>(R.id.usernameListView)!!.setOnItemClickListener { _, _, position, _ ->
            onChooseUsername(usernames[position])
            dismiss()
        }
    }

    /**
     * Returns the first UserName entry whose field input type equals type, or simply the first
     * entry when type is "default". Returns null when nothing matches.
     */
    private fun getUsername(item: AccountItem, type: String) = item.getEntries(FieldKey.UserName)
        .find { type == it.field.inputType || type == "default" }
        ?.value

    fun loadUsernames(type: String) {
        // Empty names are dropped, duplicates are counted by grouping, and the most frequent names
        // come first. For example, ["a","b","a","c"] gives a=2, b=1, c=1, so the list starts with
        // "a". Because the sort is stable, ties keep first-seen order.
        val accounts = AccountManager.main.ensureAccountsLoaded()
        // The five most frequently used usernames
        usernames = accounts
            .mapNotNull { getUsername(it, type) }
            .filter { it.isNotEmpty() }
            .groupBy { it }
            .toList()
            .sortedByDescending { it.second.size }
            .take(5)
            .map { it.first }
        usernameViews = usernames.map { name ->
            View.inflate(context, android.R.layout.simple_list_item_1, null).apply {
                findViewById<TextView>(android.R.id.text1).text = name
            }
        }
    }
}
