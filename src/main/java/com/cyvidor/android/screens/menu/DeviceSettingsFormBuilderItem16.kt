/*
 * Header configuration that keeps every default of the header builder.
 */
package com.cyvidor.android.screens.menu

import com.thejuki.kformmaster.helper.HeaderBuilder

internal object DeviceSettingsFormBuilderItem16 : (HeaderBuilder) -> Unit{
    override fun invoke(header: HeaderBuilder) {

    }
}
