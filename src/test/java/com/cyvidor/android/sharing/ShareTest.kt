package com.cyvidor.android.sharing

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.TextView
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.screens.sharing.ShareActivity
import com.cyvidor.android.screens.sharing.SharedActivity
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.cyvidor.stubs.headset.HeadsetStandIn
import android.support.v4.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val api = ServerRule()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()

    @After fun disconnect() = headset.disconnectAndDetach()

    @Before fun freshFileProvider() {
        // FileProvider caches its roots in a static map that outlives the test whose directories it holds
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The ProviderInfo is fetched with GET_META_DATA, so the provider gets the meta-data
        // naming its file paths. getProviderInfo throws if the provider is not declared.
        Robolectric.buildContentProvider(FileProvider::class.java)
                .create(context.packageManager.getProviderInfo(ComponentName(context, FileProvider::class.java), PackageManager.GET_META_DATA))
    }

    @Test fun theShareIntentCarriesTheImageTheAppWrote() {
        api.server.signIn()
        headset.attach(context)
        NuraBluetoothManager.start(context)
        NuraBluetoothManager.connect(context, NuraBluetoothManager.connectedA2DPDevice!!, true, {}, {}, { throw AssertionError(it) })
        waitUntil { NuraBluetoothManager.selectedDevice?.currentVisualisationData != null }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        shadowOf(home).clickMenuItem(R.id.action_share)
        // A timeout of 0 allows no wait, so the menu click must already have started the share
        // screen.
        val share = ScreenWalk().next(ShareActivity::class.java, timeoutMillis = 0)
        share.findViewById<TextView>(R.id.buttonMore).performClick()
        val chooser = shadowOf(share).nextStartedActivityForResult.intent
        // The chooser wraps the actual share intent in EXTRA_INTENT, and the image URI is that
        // inner intent's EXTRA_STREAM.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.cyvidor.android.fileprovider", uri.authority)
        // decodeStream returns null when the bytes are not an image, so this shows the provider
        // served a bitmap the app wrote.
        assertNotNull(BitmapFactory.decodeStream(context.contentResolver.openInputStream(uri)))
        // Back from the chooser the app moves on to the shared screen
        shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(SharedActivity::class.java.name, shadowOf(share).nextStartedActivity.component!!.className)
    }
}
