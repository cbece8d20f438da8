/*
 * Shows an editable account form filled from the stored user data, and sends the edited values to
 * the user API when the save button is pressed. onCreate builds the form with each field keyed by
 * a Tag ordinal, and save reads the fields back by the same ordinals, so the two must agree.
 * Gender is shown as a localized label and turned back into a resource id, then a key, by its
 * position in the genders list. The progress dialog that save opens is kept in savingDialog so
 * onDestroy can dismiss it when the callbacks left it up.
 */
package com.cyvidor.android.screens.menu

import android.app.ProgressDialog
import android.os.Bundle

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.UserAPI
import com.cyvidor.android.screens.menu.fields.NuraFormPickerDropDownElement
import com.cyvidor.android.screens.menu.fields.NuraFormPickerDropDownViewBinder
import com.cyvidor.android.screens.menu.fields.nuraDropDown
import com.thejuki.kformmaster.helper.FormBuildHelper
import com.thejuki.kformmaster.helper.email
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.header
import com.thejuki.kformmaster.helper.switch
import com.thejuki.kformmaster.helper.text
import com.thejuki.kformmaster.model.FormSingleLineEditTextElement
import com.thejuki.kformmaster.model.FormSwitchElement
import kotlinx.android.synthetic.main.activity_account_settings.*

class AccountSettingsActivity : BaseSettingsActivity() {

    // Each constant's ordinal is the id of one form element, so reordering the constants changes
    // the ids; they stay consistent only because onCreate and save both take them from here.
    enum class Tag {
        Email,
        FirstName,
        LastName,
        Gender,
        News
    }

    private var formBuilder: FormBuildHelper? = null
    private var savingDialog: ProgressDialog? = null
    // Holds the labels in the same order as UserAPI.Gender.humanReadableOptions, and save relies
    // on that order to map a chosen label back to its resource id by index.
    private lateinit var genders: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.edit_your_account)

        // Throws if no user data is stored, so this screen needs stored user data before it opens.
        val userData = NuraPreferences.userData!!
        genders = UserAPI.Gender.humanReadableOptions.map { getString(it) }
        val gender = userData.gender

        var form = form(this, recyclerView) {
            header { }

            // The email is shown but cannot be edited, and save never reads it back.
            email(Tag.Email.ordinal) {
                title = getString(R.string.email_address).toUpperCase()
                value = userData.email
                enabled = false
            }

            text(Tag.FirstName.ordinal) {
                title = getString(R.string.first_name).toUpperCase()
                value = userData.firstName
            }

            text(Tag.LastName.ordinal) {
                title = getString(R.string.last_name).toUpperCase()
                value = userData.lastName
            }

            nuraDropDown<String>(Tag.Gender.ordinal) {
                title = getString(R.string.gender).toUpperCase()
                dialogTitle = title
                options = genders
                // With no stored gender the value is an empty string, which save later finds at
                // index -1 in genders.
                value = gender?.let { getString(it.humanReadable) } ?: ""
            }

            switch<Boolean>(Tag.News.ordinal) {
                title = getString(R.string.keep_me_informed)
                value = userData.marketingConsent
                onValue = true
                offValue = false
                enabled = true
                required = true
            }
        }
        // Binds the view for the custom drop-down element; it is registered after the form is
        // built because the binder is constructed with the form.
        form.registerCustomViewBinder(NuraFormPickerDropDownViewBinder(this, form).viewBinder)
        formBuilder = form

        saveButton.setOnClickListener { save() }
    }

    fun save() {
        val progressDialog = ProgressDialog.show(this, getString(R.string.loading), null, true)
        savingDialog = progressDialog

        // A missing element or a null value falls back to an empty string, so update always
        // receives non-null names.
        val firstName = (formBuilder?.getFormElement(Tag.FirstName.ordinal) as FormSingleLineEditTextElement?)?.value ?: ""
        val lastName = (formBuilder?.getFormElement(Tag.LastName.ordinal) as FormSingleLineEditTextElement?)?.value ?: ""
        val genderHumanReadable = (formBuilder?.getFormElement(Tag.Gender.ordinal) as NuraFormPickerDropDownElement<*>?)?.value as String? ?: ""
        // An unmatched label, for example the empty default, gives -1 here, and that -1 is then
        // passed on as the resource id.
        val genderHumanReadableIndex = genders.indexOf(genderHumanReadable)

        // Map the selected label back to its string resource id, which identifies the gender key
        val genderResId = if (genderHumanReadableIndex != -1) UserAPI.Gender.humanReadableOptions[genderHumanReadableIndex] else -1
        val gender = UserAPI.Gender.genderKeyOf(genderResId)

        // Defaults to false when the switch or its value is missing.
        val newsConsent = ((formBuilder?.getFormElement(Tag.News.ordinal) as FormSwitchElement<*>?)?.value as Boolean?) ?: false
        UserAPI.update(
                firstName,
                lastName,
                null,
                gender,
                newsConsent,
                null,
                { _ ->
                    if (progressDialog.isShowing && !isFinishing) {
                        // Reached only while the dialog is still showing and the activity is not
                        // finishing, so no alert is raised on a closing screen.
                        progressDialog.dismiss()
                        showAlert(getString(R.string.success), getString(R.string.profile_changes_saved))
                    }
                },
                { error ->
                    if (progressDialog.isShowing && !isFinishing) {
                        progressDialog.dismiss()
                        // Server error messages are joined with ". ", so two errors A and B show
                        // as "A. B"; without an error body the error's toString is shown.
                        showAlert(getString(R.string.error), error.errorResponse?.errors?.joinToString(". ") ?: error.toString())
                    }
                }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callbacks leave the dialog up once the screen is finishing, so it is dismissed here
        // before it can outlive its window.
        savingDialog?.dismiss()
    }

    // Closes this screen when the new state is false.
    override fun handleNetworkStateChanged(newState: Boolean) {
        if (!newState) {
            finish()
        }
    }
}
