/*
 * Shows the plan description layout under an action bar titled with the plan string. MeView
 * reaches it through makeIntent when a pro user taps the plan row.
 */
package tech.lorvovio.android.id_guard.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tech.lorvovio.android.id_guard.BaseActivity
import tech.lorvovio.android.id_guard.R

class PlanDescriptionActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentViewWithActionBar(R.layout.plan_description_activity, tech.lorvovio.android.id_guard.R.string.plan)
    }

    companion object {
        fun makeIntent(context: Context): Intent {
            return Intent(context, PlanDescriptionActivity::class.java)
        }
    }
}
