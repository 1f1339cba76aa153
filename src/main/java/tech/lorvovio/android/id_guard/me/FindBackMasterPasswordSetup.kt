/*
 * Lets the user enter a friend's name, confirm the master password and share a key file with that
 * friend, while listing the friends already set up. onCreate wires the views, fills friendList
 * from the saved index and then builds the layout. The send button asks for the password with
 * request code 1001, and onActivityResult hands the returned password to sendMasterPassword, which
 * records the friend, saves the index, writes the key file and shares it. A result for code 1002
 * deletes the kept file. The companion's reset removes every friend's stored key and then the
 * index.
 */
package tech.lorvovio.android.id_guard.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.button.MaterialButton

import java.io.File
import java.util.Date

import tech.lorvovio.android.id_guard.Authenticator
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.editor.enableUserInteraction
import tech.lorvovio.android.id_guard.model.FriendData
import tech.lorvovio.android.id_guard.model.HardwareCrypto
import tech.lorvovio.android.id_guard.model.MasterPasswordIndex
import tech.lorvovio.android.id_guard.model.Passport
import tech.lorvovio.android.id_guard.utils.Jason
import tech.lorvovio.android.id_guard.utils.debugEncryption
import tech.lorvovio.android.id_guard.utils.makeSharingFile
import tech.lorvovio.android.id_guard.utils.toShortTime

class FindBackMasterPasswordSetup : BaseActivity() {
    lateinit var index: MasterPasswordIndex
    /**
     * Pairs of (time in seconds, friend name). The adapter wraps this same list object, so
     * loadFriends clears and refills it in place rather than replacing it.
     */
    val friendList = mutableListOf<Pair<Int, String>>()
    /**
     * Created only in layoutViews, and only when the master password is set.
     */
    lateinit var adapter: ArrayAdapter<Pair<Int, String>>
    /**
     * Kept so that the 1002 result can delete the shared file afterwards.
     */
    var sharingFile: File? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.find_back_master_password_setup, 2131362701)
        findViewById<ImageButton>(R.id.ideaButton).setOnClickListener {
            FindBackMasterPasswordSetupGuideDialog(this).show()
        }
        findViewById<EditText>(R.id.friendNameEditText).enableUserInteraction()
        findViewById<MaterialButton>(R.id.sendButton).setOnClickListener { onSendButtonClicked() }
        // The friends must be loaded before layoutViews, so the adapter starts on a filled list.
        loadFriends()
        layoutViews()
    }

    private fun loadFriends() {
        index = MasterPasswordIndex.load()
        friendList.clear()
        friendList.addAll(index.getSortedFriends())
    }

    private fun layoutViews() {
        val isProtected = Passport.main.isMasterPasswordProtected
        // Without a master password only the notice layout is shown, and adapter stays
        // uninitialised.
        if (!isProtected) {
            findViewById<ConstraintLayout>(R.id.noMasterPasswordLayout).visibility = View.VISIBLE
            return
        }

        findViewById<LinearLayout>(R.id.setupLayout).visibility = View.VISIBLE

        adapter = object : ArrayAdapter<Pair<Int, String>>(
            this,
            android.R.layout.simple_list_item_2,
            android.R.id.text1,
            friendList,
        ) {
            // super.getView binds text1 from the pair's toString, so both lines are then
            // overwritten with the name and the formatted time.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = friendList[position]
                val row = super.getView(position, convertView, parent)
                row.findViewById<TextView>(android.R.id.text1).text = item.second
                row.findViewById<TextView>(android.R.id.text2).text =
                    Date(item.first.toLong() * 1000).toShortTime()
                return row
            }
        }
        findViewById<ListView>(R.id.friendListView).adapter = adapter
    }

    private fun onSendButtonClicked() {
        val friendName = findViewById<EditText>(R.id.friendNameEditText).text.toString().trim()
        // A blank name stops here, before the password is requested.
        if (friendName.isBlank()) return

        val intent = Authenticator.makeRequestPasswordIntent(this)
        startActivityForResult(intent, 1001)
    }

    private fun sendMasterPassword(password: String) {
        // The name is read again because only the password comes back from the request.
        val friendName = findViewById<EditText>(R.id.friendNameEditText).text.toString().trim()
        if (friendName.isBlank()) return

        val friendData = FriendData.make(friendName, password)
        // The new pair is added before save, so the index on disk includes this friend before the
        // file is shared.
        index.friends += friendData.time to friendData.name
        index.save()

        // The friend's key is serialised with Jason.toSafeJson, turned into UTF-8 bytes and
        // written to a file named after the friend with the .igompfile suffix.
        val key = friendData.masterPasswordKey
        val keyJson = Jason.toSafeJson(key)
        val keyBytes = keyJson.toByteArray(Charsets.UTF_8)
        val sharingFile = makeSharingFile("$friendName.igompfile", keyBytes)
        debugEncryption(password, sharingFile)
        this.sharingFile = sharingFile
        sendFile(sharingFile!!, "application/octet-stream")
        // Reloading refills friendList in place, so notifying the adapter is enough to show the
        // new friend.
        loadFriends()
        adapter.notifyDataSetChanged()
        findViewById<EditText>(R.id.friendNameEditText).setText("")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1001 -> {
                // Only an OK result that carries a non-null "password" extra leads to sending.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val password = data.getStringExtra("password")
                    if (password != null) {
                        sendMasterPassword(password)
                    }
                }
            }

            1002 -> {
                sharingFile?.delete()
                sharingFile = null
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        fun makeIntent(context: Context): Intent {
            return Intent(context, FindBackMasterPasswordSetup::class.java)
        }

        fun resetMasterPasswordKey() {
            // The index is loaded first because its (time, name) pairs are needed to rebuild each
            // friend's key name before the index itself is deleted.
            val index = MasterPasswordIndex.load()
            index.friends.forEach { (time, name) ->
                HardwareCrypto.deleteKey(FriendData.makeMasterPasswordKey(name, time))
            }
            MasterPasswordIndex.delete()
        }
    }
}
