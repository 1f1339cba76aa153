/*
 * Lists linked browser extensions and lets the user choose the service location.
 * loadServiceLocation redraws the location controls on every start and whenever the planUpdated
 * local broadcast arrives. A free plan shows a pro icon and an upgrade prompt on the location row,
 * and only a pro plan enables the switch and radio buttons. Extensions load from BrowserExtensions
 * into a RecyclerView on every start, and a long press asks for confirmation before deleting one
 * and reloading the list.
 */
package tech.lorvovio.android.id_guard.me

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.showUpgradePlanDialog
import tech.lorvovio.android.id_guard.model.BrowserExtensions
import tech.lorvovio.android.id_guard.model.ExtensionInfo
import tech.lorvovio.android.id_guard.model.IdGuardApplication
import tech.lorvovio.android.id_guard.model.UserPlan
import tech.lorvovio.android.id_guard.utils.makeAlertDialogBuilder
import tech.lorvovio.android.id_guard.utils.makeBroadcastReceiver
import tech.lorvovio.android.id_guard.utils.toShortTime

class BrowserExtensionsActivity : BaseActivity() {
    /**
     * Registered in onCreate and unregistered in onDestroy, so plan changes refresh the location
     * controls for the whole life of the screen.
     */
    private val planUpdateReceiver: BroadcastReceiver by makeBroadcastReceiver {
        loadServiceLocation()
    }
    /**
     * Turning the switch on sets serviceLocation to null, and turning it off copies
     * autoSelectLocation into it, so the radios start from what auto-select chose; the controls
     * are then redrawn.
     */
    private val autoSelectSwitchListener = CompoundButton.OnCheckedChangeListener { _, isOn ->
        if (isOn) {
            BrowserExtensions.serviceLocation = null
        } else {
            BrowserExtensions.serviceLocation = BrowserExtensions.autoSelectLocation
        }
        loadServiceLocation()
    }
    /**
     * Attached to the location row only on a free plan, where a tap opens the upgrade dialog.
     */
    private val serviceLocationLayoutListener = View.OnClickListener { showUpgradePlanDialog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.browser_extensions, 2131362701)

        IdGuardApplication.localBroadcastManager.registerReceiver(planUpdateReceiver, IntentFilter("planUpdated"))

        // Each radio click stores the location string "global" or "china" directly.
        findViewById<RadioButton>(R.id.globalRadioButton).setOnClickListener {
            if (findViewById<RadioButton>(R.id.globalRadioButton).isChecked) {
                BrowserExtensions.serviceLocation = "global"
            }
        }
        findViewById<RadioButton>(R.id.chinaRadioButton).setOnClickListener {
            if (findViewById<RadioButton>(R.id.chinaRadioButton).isChecked) {
                BrowserExtensions.serviceLocation = "china"
            }
        }
    }

    override fun onStart() {
        super.onStart()
        loadExtensions()
        loadServiceLocation()
    }

    override fun onDestroy() {
        IdGuardApplication.localBroadcastManager.unregisterReceiver(planUpdateReceiver)
        super.onDestroy()
    }

    /**
     * The switch mirrors isAutoSelectServiceLocation. The radios show either the auto-selected or
     * the manual location and are enabled only on a pro plan with auto-select off.
     */
    private fun loadServiceLocation() {
        findViewById<ImageView>(R.id.proIconImageView).visibility =
            if (UserPlan.current.isFreePlan) View.VISIBLE else View.GONE
        if (UserPlan.current.isFreePlan) {
            findViewById<ConstraintLayout>(R.id.serviceLocationLayout).setOnClickListener(serviceLocationLayoutListener)
        } else {
            findViewById<ConstraintLayout>(R.id.serviceLocationLayout).setOnClickListener(null)
        }
        // Detach the listener while the switch state is set from code
        findViewById<SwitchCompat>(R.id.autoSelectSwitch).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.autoSelectSwitch).isEnabled = UserPlan.current.isProPlan
        if (BrowserExtensions.isAutoSelectServiceLocation) {
            findViewById<SwitchCompat>(R.id.autoSelectSwitch).isChecked = true
            findViewById<RadioButton>(R.id.globalRadioButton).isChecked = BrowserExtensions.isAutoSelectGlobal
            findViewById<RadioButton>(R.id.chinaRadioButton).isChecked = !BrowserExtensions.isAutoSelectGlobal
        } else {
            findViewById<SwitchCompat>(R.id.autoSelectSwitch).isChecked = false
            findViewById<RadioButton>(R.id.globalRadioButton).isChecked = BrowserExtensions.isManuallySelectGlobal
            findViewById<RadioButton>(R.id.chinaRadioButton).isChecked = !BrowserExtensions.isManuallySelectGlobal
        }
        findViewById<RadioButton>(R.id.globalRadioButton).isEnabled =
            UserPlan.current.isProPlan && !BrowserExtensions.isAutoSelectServiceLocation
        findViewById<RadioButton>(R.id.chinaRadioButton).isEnabled =
            UserPlan.current.isProPlan && !BrowserExtensions.isAutoSelectServiceLocation
        findViewById<SwitchCompat>(R.id.autoSelectSwitch).setOnCheckedChangeListener(autoSelectSwitchListener)
    }

    /**
     * Runs on every start and after each deletion and sets a new layout manager and adapter each
     * time. The empty-state layout, the list and both unlink texts switch visibility depending on
     * whether any extension loaded.
     */
    private fun loadExtensions() {
        val extensions = BrowserExtensions.load()
        findViewById<LinearLayout>(R.id.noExtensionLayout).visibility =
            if (extensions.isEmpty()) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.linkedExtensionsLayout).visibility =
            if (extensions.isEmpty()) View.GONE else View.VISIBLE
        findViewById<RecyclerView>(R.id.extensionsRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.extensionsRecyclerView).adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(this@BrowserExtensionsActivity).inflate(R.layout.browser_extension_item,
                    parent, false)
                view.setOnLongClickListener(this@BrowserExtensionsActivity::onLongClick)
                return object : RecyclerView.ViewHolder(view) {}
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val extension = extensions[position]
                // The ExtensionInfo is stored in the view tag so that onLongClick can tell which
                // item was pressed.
                holder.itemView.tag = extension
                holder.itemView.findViewById<TextView>(R.id.nameTextView).text = extension.name
                // time is taken as seconds and multiplied by 1000 for Date; for example, 1700
                // becomes 1700000 ms.
                holder.itemView.findViewById<TextView>(R.id.timeTextView).text = Date(extension.time * 1000L).toShortTime()
            }

            override fun getItemCount(): Int = extensions.size
        }
        findViewById<RecyclerView>(R.id.extensionsRecyclerView)
            .addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<TextView>(R.id.unlinkHintTextView).visibility =
            if (extensions.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.unlinkExtensionTextView).visibility =
            if (extensions.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Returns false, leaving the long press unconsumed, when the view has no ExtensionInfo tag;
     * otherwise it shows the delete dialog and consumes the press.
     */
    fun onLongClick(v: View): Boolean {
        val extension = v.tag as? ExtensionInfo ?: return false
        // The negative button confirms the deletion and is shown in the danger color
        val dialog = makeAlertDialogBuilder()
            .setNegativeButton(R.string.confirm) { _, _ ->
                BrowserExtensions.delete(extension.uuid)
                // Rebuilds the list from BrowserExtensions after the delete.
                loadExtensions()
            }
            .setPositiveButton(R.string.cancel) { _, _ -> }
            .setTitle(R.string.deleteBrowserExtension)
            .setMessage(extension.name)
            .create()
        dialog.show()
        // The button can only be looked up after show(), because an AlertDialog creates its
        // buttons when it is shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.dangerColor))
        return true
    }

    companion object {
        fun makeIntent(context: Context): Intent = Intent(context, BrowserExtensionsActivity::class.java)
    }
}
