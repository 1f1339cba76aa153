/*
 * Shows the rebranding screen with an action bar and records in Config that it was displayed. The
 * make function builds the explicit intent that opens this screen.
 */
package tech.lorvovio.android.id_guard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tech.lorvovio.android.id_guard.model.Config

class RebrandActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.rebrand_activity, 2131362701)
    }

    override fun onStart() {
        super.onStart()
        // Set on every start, not only the first one.
        Config.isRebrandingDisplayed = true
    }

    companion object {
        fun make(context: Context): Intent {
            return Intent(context, RebrandActivity::class.java)
        }
    }
}
