/*
 * Builds an about screen as a form list inside a RecyclerView. Four rows open outside web pages,
 * two open screens inside the app, and one shows a fixed version string. Empty headers split the
 * rows into groups. NuraCustomViewBinder is registered once the form is built, and it draws the
 * nuraCustom rows.
 */
package com.cyvidor.android.screens.menu

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import com.cyvidor.android.Constants
import com.cyvidor.android.R
import com.cyvidor.android.screens.WebViewActivity
import com.cyvidor.android.screens.menu.fields.NuraCustomViewBinder
import com.cyvidor.android.screens.menu.fields.nuraCustom
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.header

class AboutNuraSettings : BaseSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_nura_settings)

        // The toolbar must be set as the action bar first, or supportActionBar stays null and the
        // safe calls below do nothing.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.about_nura))

        // Rows appear in the RecyclerView in the order they are declared in this block.
        val formBuilder = form(this, findViewById<RecyclerView>(R.id.recyclerView)) {
            header { }
            nuraCustom {
                title = getString(R.string.visit_twitter)
                leftImageId = R.drawable.settings_twitter
                rightImageId = R.drawable.external_arrow
                // ACTION_VIEW with a web Uri lets the system choose which installed app opens the
                // link.
                onClick = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.twitterURL)))
                }
            }

            nuraCustom {
                title = getString(R.string.visit_facebook)
                leftImageId = R.drawable.settings_facebook
                rightImageId = R.drawable.external_arrow
                onClick = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.facebookURL)))
                }
            }

            nuraCustom {
                title = getString(R.string.visit_instagram)
                leftImageId = R.drawable.settings_instagram
                rightImageId = R.drawable.external_arrow
                onClick = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.instagramURL)))
                }
            }

            nuraCustom {
                title = getString(R.string.visit_cyvidor)
                leftImageId = R.drawable.settings_nura
                rightImageId = R.drawable.external_arrow
                onClick = {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Constants.websiteURL)))
                }
            }

            // The empty header acts as a gap between the outside links and the in-app pages.
            header { }

            nuraCustom {
                title = getString(R.string.about_cyvidor)
                rightImageId = R.drawable.chevron_right
                // Explicit intent to an activity in this app; the chevron icon sets these rows
                // apart from the outside-link arrow rows.
                onClick = {
                    startActivity(Intent(this@AboutNuraSettings, AboutNuraphonesActivity::class.java))
                }
            }

            nuraCustom {
                title = getString(R.string.terms_and_policies)
                rightImageId = R.drawable.chevron_right
                // getInstance returns the Intent, built from the terms URL and the title to show.
                onClick = {
                    startActivity(WebViewActivity.getInstance(this@AboutNuraSettings, Constants.termsConditionsURL, getString(R.string.terms_and_policies)))
                }
            }

            nuraCustom {
                title =  getString(R.string.app_version)
                // The version is a literal, so it must be edited by hand when the app version
                // changes; this row has no onClick.
                value = "2.3.6 (41)"
            }
            header { }
        }

        // Without this binder the nuraCustom rows have no view binding to draw them.
        formBuilder.registerCustomViewBinder(NuraCustomViewBinder(this, formBuilder).viewBinder)
    }
}
