/*
 * A non-hideable bottom sheet that, as soon as it is built, loads the master password index and
 * lists its friends sorted, each row showing a name and a short time. If the index has no friends,
 * it shows only a "no friend" message.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import java.util.Date

import tech.lorvovio.android.id_guard.model.MasterPasswordIndex
import tech.lorvovio.android.id_guard.utils.toShortTime

class ForgotPasswordGuideDialog(context: Context) : BottomSheetDialog(context) {
    lateinit var index: MasterPasswordIndex
    val friendList = mutableListOf<Pair<Int, String>>()
    lateinit var adapter: ArrayAdapter<Pair<Int, String>>

    init {
        setContentView(R.layout.forgot_password_guide_dialog)
        // With isHideable false, the sheet cannot be dragged down out of view.
        behavior.isHideable = false
        showFriends()
    }

    private fun showFriends() {
        val index = MasterPasswordIndex.load()
        // In the empty case the method returns before the adapter is created, so the list and the
        // ask-friend prompt keep their layout visibility.
        if (index.friends.isEmpty()) {
            findViewById<TextView>(R.id.noFriendTextView)!!.visibility = View.VISIBLE
            return
        }
        friendList.clear()
        friendList.addAll(index.getSortedFriends())

        findViewById<TextView>(R.id.askFriendTextView)!!.visibility = View.VISIBLE
        findViewById<ListView>(R.id.friendListView)!!.visibility = View.VISIBLE

        // simple_list_item_2 with text1 as the field id makes the base getView write the pair's
        // toString into text1, so getView overwrites it with the name.
        adapter = object : ArrayAdapter<Pair<Int, String>>(context, android.R.layout.simple_list_item_2, android.R.id.text1, friendList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = friendList[position]
                val view = super.getView(position, convertView, parent)
                view.findViewById<TextView>(android.R.id.text1).text = item.second
                // the first value is a time in seconds
                view.findViewById<TextView>(android.R.id.text2).text = (Date(item.first.toLong() * 1000)).toShortTime()
                return view
            }
        }

        findViewById<ListView>(R.id.friendListView)!!.adapter = adapter
    }
}
