/*
 * Robolectric tests that drive the camera and gallery plugin through MainActivity, whose creation
 * registers the plugin on the "native_camera_launcher" channel. The top-level helpers act as the
 * Dart caller, the user at the permission dialog, and the camera and gallery apps. Each answer
 * helper pops the activity that the plugin started last, so it must follow the channel call that
 * started it. Every test then compares the replies collected in one list.
 */
package com.fenrozo.native_camera_launcher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.fenrozo.flutter_phototag_poc.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException

/** Plays the Dart side: calls [method] on the plugin's channel and keeps each reply in [replies]. */
fun MainActivity.dart(method: String, replies: MutableList<Any?>) =
    messenger().send("native_camera_launcher", MethodCall(method), object : MethodChannel.Result {
        // Errors also reach this through success, as strings such as "error:permission not
        // granted", so a test can compare all replies as one list.
        override fun success(result: Any?) { replies += result }
        override fun notImplemented() { replies += "notImplemented" }
    })

/** Plays the user at the permission dialog that the last request opened. */
fun MainActivity.answerPermission(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    // Granting before the result is delivered means any permission check the plugin makes then
    // already sees the grant.
    if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
    // Robolectric records the permission request as a started activity, so popping it here leaves
    // the next entry for whatever the plugin starts after the answer; after a denial that entry is
    // null.
    shadowOf(this).nextStartedActivityForResult // the dialog itself
    val status = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // One status fits the single permission requested, which is CAMERA.
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(status))
}

/** Plays the app that the plugin started: answers its intent, which is handed to [answer] first. */
fun MainActivity.answerNext(resultCode: Int, data: Intent? = null, answer: (Intent) -> Unit = {}) {
    // Popping the intent means each started activity is answered once; receiveResult then calls
    // onActivityResult with the request code the plugin used.
    val intent = shadowOf(this).nextStartedActivityForResult.intent
    answer(intent)
    shadowOf(this).receiveResult(intent, resultCode, data)
}

/** Plays the camera app: writes [bytes] through the URI that the capture intent gives. */
fun MainActivity.takePhoto(bytes: ByteArray) = answerNext(Activity.RESULT_OK) {
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.action)
    val uri = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    assertEquals("com.fenrozo.flutter_phototag_poc.flutter.image_provider", uri.authority)
    // The bytes go through the FileProvider URI into the file the plugin later reports, which is
    // what assertReplyIsPictureHolding reads back.
    contentResolver.openOutputStream(uri)!!.use { out -> out.write(bytes) }
}

/** Plays the gallery app: checks the chooser and answers it with a content URI holding [bytes]. */
fun MainActivity.pickImage(bytes: ByteArray) {
    val uri = Uri.parse("content://gallery/images/1")
    shadowOf(contentResolver).registerInputStream(uri, bytes.inputStream())
    answerNext(Activity.RESULT_OK, Intent().setData(uri)) {
        val wrapped = it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_GET_CONTENT, "image/*"),
            listOf(it.action, wrapped.action, wrapped.type))
    }
}

@RunWith(RobolectricTestRunner::class)
class NativeCameraLauncherPluginTest {
    /**
     * setup() runs onCreate, which registers the plugin, so each test starts with a new activity
     * and a new plugin.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val replies = ArrayList<Any?>()

    init {
        // FileProvider keeps each authority's roots, and each test has a new external files folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    private fun assertReplyIsPictureHolding(bytes: ByteArray) {
        // single() fails on zero replies or more than one, so an extra reply breaks the test.
        val file = File(replies.single() as String)
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
        // For example, "photo_12_345_6.jpeg" matches; a ".jpg" suffix does not.
        assertTrue(file.name.matches(Regex("photo_\\d+_\\d+_\\d+\\.jpeg")))
        assertEquals(bytes.toList(), file.readBytes().toList())
    }

    @Test
    fun startRegistersThePluginOnItsChannel() {
        activity.dart("launchNativeGallery", replies)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // The chooser is left unanswered, so the only reply is the one for the unknown method.
        activity.dart("unknownMethod", replies)
        assertEquals(listOf("notImplemented"), replies)
    }

    @Test
    fun takePhotoAsksPermissionThenRepliesWithTheCameraFile() {
        activity.dart("launchNativeCamera", replies)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.answerPermission(granted = true)
        activity.takePhoto(byteArrayOf(1, 2, 3))
        assertReplyIsPictureHolding(byteArrayOf(1, 2, 3))
    }

    @Test
    fun takePhotoDeniedOrCancelled() {
        activity.dart("launchNativeCamera", replies)
        activity.answerPermission(granted = false)
        // After a denial no camera intent is started.
        assertEquals(null, shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission is already granted, so this call opens no dialog and goes straight to the
        // camera, which then cancels; a cancel replies "none".
        activity.dart("launchNativeCamera", replies)
        activity.answerNext(Activity.RESULT_CANCELED)
        assertEquals(listOf("error:permission not granted", "none"), replies)
        // A new plugin with no pending request returns false, and the host's any{} then keeps
        // offering the result to other listeners.
        assertFalse(NativeCameraLauncherPlugin(activity).onRequestPermissionsResult(1, null, null))
    }

    @Test
    fun pickFromGalleryRepliesWithACopy() {
        activity.dart("launchNativeGallery", replies)
        activity.pickImage(byteArrayOf(4, 5, 6))
        assertReplyIsPictureHolding(byteArrayOf(4, 5, 6))
    }

    @Test
    fun pickFromGalleryWithoutImageOrCancelled() {
        activity.dart("launchNativeGallery", replies)
        // RESULT_OK with no data URI gives the same error as a URI whose stream cannot be opened.
        activity.answerNext(Activity.RESULT_OK)
        activity.dart("launchNativeGallery", replies)
        activity.answerNext(Activity.RESULT_CANCELED)
        val gone = Uri.parse("content://gallery/images/gone")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(gone) { throw FileNotFoundException() }
        activity.dart("launchNativeGallery", replies)
        activity.answerNext(Activity.RESULT_OK, Intent().setData(gone))
        assertEquals(listOf("error:gallery image missing", "none", "error:gallery image missing"), replies)
        assertFalse(NativeCameraLauncherPlugin(activity).onActivityResult(1, Activity.RESULT_OK, null))
    }
}
