/*
 * Shows a settings screen for the connected device as a form of switches and buttons whose
 * observers call this activity's methods. Switch changes send ANC or EU attenuation requests over
 * Bluetooth and revert the switch when a request fails. The ancSwitchChangedByUs and
 * euSwitchChangedByUs flags make the observer skip the callback caused by such a revert, so no
 * second request is sent. Buttons open confirmation or selection dialogs, and their callbacks
 * issue the commands. The screen closes if no device is set at creation or the Bluetooth state
 * leaves CONNECTED.
 */
package com.cyvidor.android.screens.menu

import android.os.Bundle
import com.afollestad.materialdialogs.MaterialDialog
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.anc.SetANCState
import com.cyvidor.android.commands.encrypted.bluetooth_discoverable.ClearPDL
import com.cyvidor.android.commands.encrypted.eu_attenuation.SetEUAttenuation
import com.cyvidor.android.screens.menu.fields.NuraCustomViewBinder
import com.cyvidor.android.types.ProfileData
import com.thejuki.kformmaster.helper.button
import com.thejuki.kformmaster.helper.form
import com.thejuki.kformmaster.helper.header
import com.thejuki.kformmaster.helper.switch
import com.thejuki.kformmaster.model.BaseFormElement
import kotlinx.android.synthetic.main.activity_device_settings.*

class DeviceSettingsActivity : BaseSettingsActivity() {
    // Set when a switch is changed from code, so that the resulting change callback is ignored
    var ancSwitchChangedByUs = false
    // Same role for the EU switch: changeEU's failure handler sets it, and the next changeEU call
    // clears it and returns.
    private var euSwitchChangedByUs = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.cyvidor_settings)

        // A local copy lets the null check smart-cast and gives the lambdas below a non-null
        // device; with no device there is nothing to configure, so the screen closes before any
        // form is built.
        val device = device
        if (device == null) {
            finish()
            return
        }

        val formBuilder = form(this, recyclerView) {
            header { title = getString(R.string.controls) }
            switch<Boolean> {
                title = getString(R.string.title_anc)
                // currentANCState may be null, which leaves the switch without an initial value.
                value = device.currentANCState?.ancEnabled
                onValue = true
                offValue = false
                // Comparing with true maps a null value to false before calling changeANCState.
                valueObservers.add { newValue, element ->
                    this@DeviceSettingsActivity.changeANCState(newValue == true, element)
                }
            }
            switch<Boolean> {
                title = getString(R.string.title_eu)
                value = device.euAttenuationEnabled
                onValue = true
                offValue = false
                valueObservers.add { newValue, element ->
                    this@DeviceSettingsActivity.changeEU(newValue == true, element)
                }
            }
            header { title = getString(R.string.profile_settings) }
            button {
                value = getString(R.string.delete_profile)
                valueObservers.add { _, _ -> deleteProfile() }
            }
            header { title = getString(R.string.device_settings) }
            button {
                value = getString(R.string.discoverable_mode)
                valueObservers.add { _, _ -> enterDiscoverableMode() }
            }
            button {
                value = getString(R.string.clear_paired)
                valueObservers.add { _, _ -> clearPDL() }
            }
            button {
                value = getString(R.string.factory_reset)
                valueObservers.add { _, _ -> factoryReset() }
            }
        }
        formBuilder.registerCustomViewBinder(NuraCustomViewBinder(this, formBuilder).viewBinder)
    }

    internal fun factoryReset() {
        val d = device
        if (d != null) {
            // Nothing is sent here; the reset runs only in DeviceSettingsFactoryResetCallback when
            // the user confirms, and cancel goes to DeviceSettingsFactoryResetCancel.
            MaterialDialog.Builder(this)
                    .title(getString(R.string.factory_reset))
                    .content(getString(R.string.factory_reset_confirmation))
                    .positiveText(R.string.yes)
                    .onPositive(DeviceSettingsFactoryResetCallback(this, d))
                    .negativeText(R.string._cancel)
                    .onNegative(DeviceSettingsFactoryResetCancel)
                    .show()
        }
    }

    internal fun changeANCState(value: Boolean, element: BaseFormElement<Boolean>) {
        val d = device
        if (d != null) {
            // The change was made by this class, so the flag is consumed and nothing is sent.
            // Example: a failed request sets the flag and assigns !value, the observer fires again
            // and returns here.
            if (this.ancSwitchChangedByUs) {
                this.ancSwitchChangedByUs = false
                return
            }
            // Firmware version 510 or lower is refused; firmwareVersion must be known here or the
            // !! throws.
            if (d.firmwareVersion!! <= 510) {
                showAlert(getString(R.string.error), getString(R.string.g2_required))
                // The flag is set before clear() so the observer call caused by clearing is
                // skipped instead of being treated as a user change.
                this.ancSwitchChangedByUs = true
                element.clear()
            }
            else
            if (d.currentProfileID == null) {
                showAlert(getString(R.string.no_profiles_title), getString(R.string.no_profiles_saved))
                this.ancSwitchChangedByUs = true
                element.clear()
            }
            else {
                // The new ANC state applies to the current profile, and success needs no action.
                val request = SetANCState(d.currentProfileID!!, value, null)
                request.requestParsed(d, {},
                        {
                            // The flag is set before the revert, so the re-entered changeANCState
                            // returns instead of sending the opposite state.
                            this.ancSwitchChangedByUs = true
                            // rollback to previous value
                            element.value = !value
                            showAlert(getString(R.string.error), getString(R.string.failed_changing_settings))
                        }
                ).queue(d)
            }
        }
    }

    internal fun changeEU(value: Boolean, element: BaseFormElement<Boolean>) {
        val d = device
        if (d != null) {
            if (this.euSwitchChangedByUs) {
                this.euSwitchChangedByUs = false
                return
            }
            // Unlike ANC, no firmware or profile check comes before this request; on sends the
            // pair 3 and 4, and off sends zeros.
            val request = SetEUAttenuation(if (value) 3 else 0, if (value) 4 else 0)

            request.requestParsed(d, {},
                    {
                        // The flag is set first so that reverting the switch does not trigger
                        // another EU request.
                        this.euSwitchChangedByUs = true
                        // rollback to previous value
                        element.value = !value
                        showAlert(getString(R.string.error), getString(R.string.failed_changing_settings))
                    }
            ).queue(d)
        }
    }

    internal fun enterDiscoverableMode() {
        // The request is left to EnterDiscoverableModeClick, which acts only on confirmation;
        // cancel does nothing.
        MaterialDialog.Builder(this)
                .title(getString(R.string.discoverable_mode))
                .content(getString(R.string.discoverable_mode_confirmation))
                .positiveText(R.string.yes)
                .onPositive(EnterDiscoverableModeClick(this))
                .negativeText(R.string._cancel)
                .onNegative(EnterDiscoverableModeNoOp)
                .show()
    }

    internal fun clearPDL() {
        // The confirm handler is inline here: it queues ClearPDL on the device and shows an alert
        // only if the request fails.
        MaterialDialog.Builder(this)
                .title(getString(R.string.clear_paired))
                .content(getString(R.string.paired_devices_confirmation))
                .positiveText(getString(R.string.yes))
                .onPositive { dialog, which ->
                    val request = ClearPDL()
                    request.requestParsed(
                            {},
                            {
                                showAlert(getString(R.string.error), getString(R.string.paired_devices_failure))
                            }
                    ).queue(device!!)
                }
                .negativeText(getString(R.string._cancel))
                .onNegative { dialog, which ->
                    // Ignore response
                }.show()
    }

    internal fun deleteProfile() {
        val d = device
        if (d != null) {
            // With zero profiles present there is nothing to delete, so only the alert is shown.
            if (d.profilesPresent == 0) {
                showAlert(getString(R.string.no_profiles_title), getString(R.string.no_profiles_saved))
            }
            else {
                // Keeps only slots whose data and name are non-null, and appends the current label
                // to the active slot. Example: slots [A, null, B] with currentProfileID 2 give
                // ["A", "B" plus the current label].
                val profilesNames = d.profileData.mapIndexedNotNull { index, data: ProfileData? ->
                    var name: String? = null
                    data?.name?.let {
                        name = it + if (d.currentProfileID == index) " ${getString(R.string.current)}" else ""
                    }
                    name
                }

                // Slot indices of the stored profiles
                val profilesIDs = d.profileData.mapIndexedNotNull { index, data: ProfileData? ->
                    if (data != null) index else null
                }

                // The dialog lists profilesNames; DeleteProfileListCallback receives the device,
                // profilesIDs and profilesNames to handle the picked item.
                MaterialDialog.Builder(this)
                        .title(getString(R.string.delete_profile))
                        .items(profilesNames)
                        .itemsCallback(DeleteProfileListCallback(this, d, profilesIDs, profilesNames))
                        .show()
            }
        }
    }

    override fun handleBluetoothStateChanged(newState: NuraBluetoothManager.State) {
        // Any state other than CONNECTED closes the screen, because the form's actions all need a
        // connected device.
        if (newState != NuraBluetoothManager.State.CONNECTED) {
            finish()
        }
    }
}
