/*
 * Lists the installed apps that have an icon, showing either system apps or user apps depending on
 * a switch. When an app is tapped, its package name goes back to the caller in the "packageName"
 * extra with RESULT_OK. Each toggle of the switch rebuilds the package list, labels, item views
 * and adapter from scratch. Labels and rows are built up front on the main thread. Icons are
 * fetched on a background thread and set into the existing rows through runOnUiThread.
 */
package tech.lorvovio.android.id_guard.editor

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R
import tech.lorvovio.android.id_guard.utils.hasFlag

class ChooseAppLogo : BaseActivity() {
    companion object {
        /**
         * Callers start this intent for a result and read the "packageName" extra from the
         * returned data.
         */
        fun makeIntent(context: Context): Intent = Intent(context, ChooseAppLogo::class.java)
    }

    var allApps: List<String> = emptyList()
    var appNames: Map<String, String> = emptyMap()
    var appIcons: Map<String, Drawable> = emptyMap()
    /**
     * Holds one inflated row per package, keyed by package name. The adapter returns these rows
     * directly and ignores convertView, and loadIcon finds a row's icon view here.
     */
    var allViews: Map<String, View> = emptyMap()
    private lateinit var adapter: BaseAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.editor_choose_app_logo_activity, 2131362701)
        // Every toggle reloads the whole list. The direct call below covers the first load,
        // because this listener only fires when the switch changes.
        findViewById<SwitchCompat>(R.id.systemAppsSwitch).setOnCheckedChangeListener { _, _ -> loadAllApps() }
        loadAllApps()
    }

    private val ApplicationInfo.isSystemApp get() = flags.hasFlag(ApplicationInfo.FLAG_SYSTEM)

    private fun loadAllApps() {
        // The switch selects either only system apps or only user apps
        val packages = packageManager.getInstalledApplications(0)
            .filter { it.icon != 0 }
            .filter { findViewById<SwitchCompat>(R.id.systemAppsSwitch).isChecked == it.isSystemApp }
        // The sorted names set the row order, and both getView and the click listener index by
        // position into this list. For example, ["b.app","a.app"] becomes ["a.app","b.app"], so a
        // tap on position 0 returns "a.app".
        allApps = packages
            .map { it.packageName }
            .sorted()
        appNames = packages
            .associate { it.packageName to packageManager.getApplicationLabel(it).toString() }
        allViews = allApps
            .associateWith { packageName ->
                View.inflate(this, R.layout.editor_choose_app_item_view, null).apply {
                    findViewById<TextView>(R.id.appNameTextView).text = appNames.getValue(packageName)
                    findViewById<TextView>(R.id.packageNameTextView).text = packageName
                }
            }
        adapter = object : BaseAdapter() {
            override fun getCount() = allApps.size
            override fun getItem(position: Int) = allApps[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = allViews[allApps[position]]
        }
        findViewById<ListView>(R.id.appsListView).adapter = adapter
        findViewById<ListView>(R.id.appsListView).setOnItemClickListener { _, _, position, _ ->
            setResult(Activity.RESULT_OK, Intent().putExtra("packageName", allApps[position]))
            finish()
        }
        // Icons are loaded in the background and applied to the item views as they arrive
        Thread {
            // Every reload starts another thread. If a package has no row in the current allViews,
            // the safe calls in loadIcon skip the view update.
            for (packageName in allApps) loadIcon(packageName)
        }.start()
    }

    private fun loadIcon(packageName: String) {
        val icon = packageManager.getApplicationIcon(packageName)
        appIcons += packageName to icon
        runOnUiThread {
            allViews[packageName]?.findViewById<ImageView>(R.id.iconImageView)?.setImageDrawable(icon)
        }
    }
}
