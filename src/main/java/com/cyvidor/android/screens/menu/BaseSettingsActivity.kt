/*
 * Base for the settings screens: it inflates the settings menu, and its close item opens
 * HomeActivity and finishes the activities below it.
 */
package com.cyvidor.android.screens.menu

import android.content.Intent
import android.view.Menu
import android.view.MenuItem

import com.cyvidor.android.R
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.shared.NuraActivity

abstract class BaseSettingsActivity: NuraActivity() {

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            when (item.itemId) {
                R.id.close -> {
                    startActivity(Intent(this, HomeActivity::class.java))
                    // Finishes this activity and the ones below it with the same affinity, and the
                    // result of super is still returned afterwards.
                    finishAffinity()
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
