package com.fenrozo.native_camera_launcher

import com.fenrozo.flutter_phototag_poc.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: Robolectric plays the Android system and starts MainActivity; this plays the Dart side (calls on
 * the channel), the user (grants the camera permission) and the camera and gallery apps (answer with some image
 * bytes), and prints each reply with what its file holds. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val replies = ArrayList<Any?>()
        activity.dart("launchNativeCamera", replies)
        activity.answerPermission(granted = true)
        activity.takePhoto("bytes from the camera".toByteArray())
        activity.dart("launchNativeGallery", replies)
        activity.pickImage("bytes from the gallery".toByteArray())
        for (reply in replies) println("reply: $reply (file holds: ${File(reply as String).readText()})")
    }
}
