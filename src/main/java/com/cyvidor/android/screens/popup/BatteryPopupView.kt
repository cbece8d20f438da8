/*
 * Popup showing the battery level: setting the percentage rounds it to the nearest ten and
 * refreshes the indicator, the title and the message, which switches to low-battery text at 10% or
 * below.
 */
package com.cyvidor.android.screens.popup

import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.ui.BatteryIndicatorView
import com.cyvidor.android.ui.NuraPopupView

class BatteryPopupView : NuraPopupView() {
    var batteryPercentage: Int = 50
        set(value) {
            if (field != value) {
                // Rounds half up to a multiple of ten, e.g. 47 gives 52 / 10 * 10 = 50. The change
                // check compares the raw input, so setting 47 twice calls update twice.
                field = (value + 5) / 10 * 10
                update()
            }
        }

    override var content: Int = R.string.battery_popup_text
    override var title: Int = R.string.battery_title_text

    override val layoutId: Int = R.layout.content_popup_battery
    override val height: Float = 445f

    override fun update() {
        val view = view ?: return

        view.findViewById<BatteryIndicatorView>(R.id.battery_indicator).setBatteryPercentage(batteryPercentage)
        view.findViewById<TextView>(R.id.text_title).text = getString(R.string.battery_title_text, batteryPercentage)
        with(view.findViewById<TextView>(R.id.text_content)) {
            if (batteryPercentage <= 10) {
                setText(R.string.low_battery_popup_text)
            } else {
                setText(R.string.battery_popup_text)
            }
        }

    }
}
