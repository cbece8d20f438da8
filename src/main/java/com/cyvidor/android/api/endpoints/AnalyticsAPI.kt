/*
 * Packs the settings of three slots into one flat key-value map and posts it to the
 * analytics/submit endpoint through APIManager as an authenticated request. Each slot contributes
 * four kickit values and six button values. The caller's success and failure lambdas are only
 * relayed, and nothing from the reply is kept locally.
 */
package com.cyvidor.android.api.endpoints

import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.APIManager

object AnalyticsAPI {
  /**
   * A caller must supply all 30 slot values, positionally or by name; active_slot is accepted but
   * never read in the body.
   */
  fun submit(
      // Active slot (not submitted)
      active_slot: Int?,
      // Slot 1
      slot1_kickit_drc: Byte, slot1_kickit_lpf: Byte, slot1_kickit_gain: Byte, slot1_kickit_enabled: Boolean,
      slot1_button_left: Byte, slot1_button_left_double: Byte, slot1_button_left_long: Byte,
      slot1_button_right: Byte, slot1_button_right_double: Byte, slot1_button_right_long: Byte,
      // Slot 2
      slot2_kickit_drc: Byte, slot2_kickit_lpf: Byte, slot2_kickit_gain: Byte, slot2_kickit_enabled: Boolean,
      slot2_button_left: Byte, slot2_button_left_double: Byte, slot2_button_left_long: Byte,
      slot2_button_right: Byte, slot2_button_right_double: Byte, slot2_button_right_long: Byte,
      // Slot 3
      slot3_kickit_drc: Byte, slot3_kickit_lpf: Byte, slot3_kickit_gain: Byte, slot3_kickit_enabled: Boolean,
      slot3_button_left: Byte, slot3_button_left_double: Byte, slot3_button_left_long: Byte,
      slot3_button_right: Byte, slot3_button_right_double: Byte, slot3_button_right_long: Byte,
      success: () -> Unit, failure: (APIException) -> Unit
  ) {
    // Values are typed Any so Byte and Boolean entries can share one map; each key is spelled
    // exactly like its parameter, giving 30 distinct keys, 10 per slot.
    val kvps = mutableMapOf<String, Any>()
    kvps["slot1_kickit_drc"] = slot1_kickit_drc
    kvps["slot1_kickit_lpf"] = slot1_kickit_lpf
    kvps["slot1_kickit_gain"] = slot1_kickit_gain
    kvps["slot1_kickit_enabled"] = slot1_kickit_enabled

    kvps["slot1_button_left"] = slot1_button_left
    kvps["slot1_button_left_double"] = slot1_button_left_double
    kvps["slot1_button_left_long"] = slot1_button_left_long
    kvps["slot1_button_right"] = slot1_button_right
    kvps["slot1_button_right_double"] = slot1_button_right_double
    kvps["slot1_button_right_long"] = slot1_button_right_long


    kvps["slot2_kickit_drc"] = slot2_kickit_drc
    kvps["slot2_kickit_lpf"] = slot2_kickit_lpf
    kvps["slot2_kickit_gain"] = slot2_kickit_gain
    kvps["slot2_kickit_enabled"] = slot2_kickit_enabled

    kvps["slot2_button_left"] = slot2_button_left
    kvps["slot2_button_left_double"] = slot2_button_left_double
    kvps["slot2_button_left_long"] = slot2_button_left_long
    kvps["slot2_button_right"] = slot2_button_right
    kvps["slot2_button_right_double"] = slot2_button_right_double
    kvps["slot2_button_right_long"] = slot2_button_right_long

    kvps["slot3_kickit_drc"] = slot3_kickit_drc
    kvps["slot3_kickit_lpf"] = slot3_kickit_lpf
    kvps["slot3_kickit_gain"] = slot3_kickit_gain
    kvps["slot3_kickit_enabled"] = slot3_kickit_enabled

    kvps["slot3_button_left"] = slot3_button_left
    kvps["slot3_button_left_double"] = slot3_button_left_double
    kvps["slot3_button_left_long"] = slot3_button_left_long
    kvps["slot3_button_right"] = slot3_button_right
    kvps["slot3_button_right_double"] = slot3_button_right_double
    kvps["slot3_button_right_long"] = slot3_button_right_long

    // The second argument asks for authentication; with Unit as the response class, the success
    // wrapper ignores whatever value APIManager passes back and just calls success().
    APIManager.request("analytics/submit", true, Unit::class.java, kvps,
        success = { success() },
        failure = { failure(it) }
    )
  }
}
