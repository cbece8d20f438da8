/*
 * Holds the five prompt languages the app knows and matches them by code against the phone's
 * locale and the headset's language lists.
 */
package com.cyvidor.android.utils

import android.content.Context
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothDevice

object Languages {
    val english = Language("en", R.string.language_english, R.string.language_english_native)
    val french = Language("fr", R.string.language_french, R.string.language_french_native)
    val german = Language("de", R.string.language_german, R.string.language_german_native)
    val spanish = Language("es", R.string.language_spanish, R.string.language_spanish_native)
    val japanese = Language("ja", R.string.language_japanese, R.string.language_japanese_native)

    private val all = listOf(english, french, german, spanish, japanese)

    /**
     * The comparison is exact and case-sensitive, so a null or unknown code gives null.
     */
    fun getByCode(code: String?): Language? = all.firstOrNull { it.code == code }

    /**
     * The phone's language, if the headset can take it: from the languages of the pending firmware
     * upgrade when fromUpgrade is set, otherwise from those the headset reports now.
     */
    fun getPhoneLanguageIfAvailable(context: Context, device: NuraBluetoothDevice, fromUpgrade: Boolean): Language? {
        // Only the locale's language part is compared, so a French-Canadian locale matches fr; a
        // language outside the five gives null.
        val phoneLanguage = getByCode(context.resources.configuration.locale.language) ?: return null
        // With no pending upgrade info, orEmpty yields an empty list, so nothing is offered.
        val available = if (fromUpgrade) device.firmwareUpgradeInfo?.languages.orEmpty() else device.availableLanguages
        return if (available.contains(phoneLanguage)) phoneLanguage else null
    }
}
