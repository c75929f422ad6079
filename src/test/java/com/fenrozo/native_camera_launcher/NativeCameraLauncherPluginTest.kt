package com.fenrozo.native_camera_launcher

import android.content.Intent
import com.fenrozo.flutter_phototag_poc.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: calls [method] on the plugin's channel and keeps each reply in [replies]. */
fun MainActivity.dart(method: String, replies: MutableList<Any?>) =
    messenger().send("native_camera_launcher", MethodCall(method), object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun notImplemented() { replies += "notImplemented" }
    })

@RunWith(RobolectricTestRunner::class)
class NativeCameraLauncherPluginTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Any?>()

    @Test
    fun startRegistersThePluginOnItsChannel() {
        activity.dart("launchNativeGallery", replies)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        activity.dart("unknownMethod", replies)
        assertEquals(listOf("notImplemented"), replies)
    }
}
