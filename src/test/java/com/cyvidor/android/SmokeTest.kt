package com.cyvidor.android

import android.support.v7.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun appStarts() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        assertEquals("Cyvidor", a.getString(R.string.app_name))
    }
}
