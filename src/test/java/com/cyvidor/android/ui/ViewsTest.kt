/*
 * Builds three of the app's custom views with only a context and checks that each works without a
 * layout. The chevron button lays out at 300×60 and draws into a bitmap of that size without
 * throwing. The slider keeps a personalised state that was set with animation. The border's second
 * background layer changes its left inset after a pulse.
 */
package com.cyvidor.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's own views, made in code as a layout does not. */
@RunWith(RobolectricTestRunner::class)
class ViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aChevronButtonMadeWithOnlyAContextDraws() {
        val button = NuraChevronButton(context).apply { text = "Continue"; layout(0, 0, 300, 60) }
        button.draw(Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun theSliderKeepsAnAnimatedStateSetDirectly() {
        val slider = NuraSliderView(context)
        slider.setIsPersonalised(true, true)
        assertTrue(slider.isPersonalised)
    }

    @Test
    fun aPulseWidensTheBorder() {
        val border = GradientBorderView(context)
        val before = (border.background as LayerDrawable).getLayerInsetLeft(1)
        border.pulse()
        // Advancing the main looper by 250 ms lets the pulse's animation run, and the test needs
        // only the inset to differ from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertNotEquals(before, (border.background as LayerDrawable).getLayerInsetLeft(1))
    }
}
