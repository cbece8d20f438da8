/*
 * One country's names, codes, dialing code, currency and continent, all kept as strings, with
 * data-class equality.
 */
package com.cyvidor.android.utils

data class IsoCountryInfo(val name: String, val numeric: String, val alpha2: String, val alpha3: String,
                          val dialingCode: String, val currency: String, val continent: String)
