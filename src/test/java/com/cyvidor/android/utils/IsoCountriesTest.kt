/*
 * Checks lookup by country name and the dialing code each name returns. Because lowercase "monaco"
 * finds nothing while "Monaco" does, the test shows the lookup is case-sensitive.
 */
package com.cyvidor.android.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IsoCountriesTest {
    @Test
    fun anUnknownNameIsNullAndEachDialingCodeIsTheCountrysOwn() {
        assertNull(IsoCountries.searchByName("monaco"))
        assertEquals(listOf("+377", "+224", "+227"), listOf("Monaco", "Guinea", "Niger").map { IsoCountries.searchByName(it)!!.dialingCode })
    }
}
