/*
 * Connects a Flutter method channel to the Android camera and image picker. Each call gets one of
 * three replies: a file path, "none" when the launched activity does not return OK, or a string
 * starting with "error:". onMethodCall stores the pending Result in awaitingResult and starts a
 * camera or picker activity, and the reply is sent later from onActivityResult. When the camera
 * permission is missing, onRequestPermissionsResult runs first and launches the camera if the
 * permission is granted. Each new call replaces awaitingResult, so the replies go to the most
 * recent caller.
 */
package com.fenrozo.native_camera_launcher

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class NativeCameraLauncherPlugin(private val activity: Activity): MethodCallHandler,
                                                                  ActivityResultListener,
                                                                  RequestPermissionsResultListener {

    // Registration for the "old" format plugins.
    companion object {
        /**
         * Wires one plugin instance as the channel handler and as both the activity-result and
         * permission-result listener, so the callbacks for its own request codes reach the same
         * object that holds awaitingResult.
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            val channel = MethodChannel(registrar.messenger(), "native_camera_launcher")
            val plugin = NativeCameraLauncherPlugin(registrar.activity())
            channel.setMethodCallHandler(plugin)
            registrar.addActivityResultListener(plugin)
            registrar.addRequestPermissionsResultListener(plugin)
        }
    }

    /**
     * Span across calls, the Result to be replied on when the camera or gallery request completes.
     */
    private var awaitingResult: Result? = null

    /**
     * Used to help identify the image capture intent in the onActivityResult call.
     */
    private val cameraRequestCode = 732867599

    /**
     * Used to help identify the gallery selection intent in the onActivityResult call.
     */
    private val galleryRequestCode = 455466147

    /**
     * Used to help identify the permission request call result
     */
    private val cameraPermissionRequestCode = 543667378

    private val tag = "NativeCameraPlugin"

    /**
     * Stays empty until a camera launch creates its target file, then holds that file's path until
     * the next launch.
     */
    private var lastCapturedImageFilename = ""

    /**
     * The Result is stored before dispatch because both launch paths reply asynchronously from a
     * later callback; unknown methods are answered at once instead.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        this.awaitingResult = result
        Log.d(tag, "New result received for ${call.method}")

        when (call.method) {
            "launchNativeCamera" -> {
                launchNativeCamera()
            }
            "launchNativeGallery" -> {
                launchNativeGallery()
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true for this plugin's two request codes and false for any other, so other
     * registered listeners still see results they started.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode == cameraRequestCode) {
            // Any result other than OK, such as the user backing out of the camera, is answered
            // with "none" rather than an error.
            if (resultCode != Activity.RESULT_OK) {
                try {
                    Log.w(tag, "Result not OK: $resultCode")
                    this.awaitingResult?.success("none")
                } catch (e: IllegalStateException) {
                    // The awaiting result has already been replied to.
                    Log.w(tag, "Got a repeated native camera reply")
                }

                return true
            }

            // No path is read from the returned intent, because the camera wrote into the file
            // created before launch, whose path was saved in lastCapturedImageFilename.
            Log.d(tag, "Captured image at $lastCapturedImageFilename")
            awaitingResult?.success(lastCapturedImageFilename)

            return true
        } else if (requestCode == galleryRequestCode) {
            if (resultCode != Activity.RESULT_OK) {
                try {
                    Log.w(tag, "Result not OK: $resultCode")
                    this.awaitingResult?.success("none")
                } catch (e: IllegalStateException) {
                    // The awaiting result has already been replied to.
                    Log.w(tag, "Got a repeated native gallery reply")
                }

                return true
            }

            val resolver = activity.contentResolver
            // A result of OK can still carry no intent or no URI; both cases are answered as a
            // missing image.
            val imageUri = data?.data
            if (imageUri == null) {
                Log.w(tag, "Gallery image missing")
                awaitingResult?.success("error:gallery image missing")
                return true
            }
            // Picker results are content URIs, so the bytes are copied into a private file and
            // that file's path is returned.
            // A URI that is gone or not readable is answered like a missing image.
            val inputStream = try {
                resolver.openInputStream(imageUri)
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }

            if (inputStream == null) {
                Log.w(tag, "Gallery image missing")
                awaitingResult?.success("error:gallery image missing")
                return true
            }

            var copiedFile: File?
            try {
                val directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // createTempFile adds unique characters between the timestamp prefix and ".jpeg",
                // so two picks within the same second still get distinct files.
                copiedFile = File.createTempFile(generateImageFilename(), ".jpeg", directory)
            } catch (e: IOException) {
                Log.w(tag, "Unable to save camera photo")
                copiedFile = null
                awaitingResult?.success("error:unable to save")
            }

            // The copy below is skipped here, so the stream has to be closed explicitly. The error
            // reply was already sent in the catch above.
            if (copiedFile == null) {
                inputStream.close()
                return true
            }

            try {
                // The nested use blocks close both streams whether the copy finishes or throws.
                inputStream.use { input -> FileOutputStream(copiedFile).use { input.copyTo(it) } }
            } catch (e: IOException) {
                Log.w(tag, "Unable to copy gallery image")
                awaitingResult?.success("error:unable to save")
                return true
            }

            Log.d(tag, "Saved image at: ${copiedFile.absolutePath}")
            awaitingResult?.success(copiedFile.absolutePath)

            return true
        }

        return false
    }

    /**
     * With the permission missing, this only sends the request. The camera then starts from
     * onRequestPermissionsResult, and awaitingResult stays pending until then.
     */
    private fun launchNativeCamera() {
        Log.d(tag, "Got launch request")

        // Check the camera permission before proceeding, requesting it if needed.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            Log.d(tag, "Requesting permission")
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA),
                    cameraPermissionRequestCode)
        } else {
            // Go for it
            launchCameraWithKnownPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?,
                                            status: IntArray?): Boolean {
        Log.d(tag, "Got permission request result")

        // A null or empty status array is treated as a denial, as is a first entry other than
        // granted. Only index 0 is checked because exactly one permission is requested.
        if (requestCode == cameraPermissionRequestCode &&
                (status == null || status.isEmpty() || status[0] != PackageManager.PERMISSION_GRANTED)) {
            Log.w(tag, "Permission request failed")
            awaitingResult?.success("error:permission not granted")
            return true
        }

        if (requestCode == cameraPermissionRequestCode) {
            launchCameraWithKnownPermissions()
        }

        // Request codes this plugin did not start are left to other listeners.
        return requestCode == cameraPermissionRequestCode
    }

    /**
     * The output file is created before the camera starts because the capture intent writes into a
     * URI supplied by the caller.
     */
    private fun launchCameraWithKnownPermissions() {
        Log.d(tag, "Launching camera")
        var capturedFile: File?
        try {
            val directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            capturedFile = File.createTempFile(generateImageFilename(), ".jpeg", directory)
        } catch (e: IOException) {
            Log.w(tag, "Exception saving picture")
            capturedFile = null
            // The error reply is sent here and no camera is launched, so the pending call is still
            // answered exactly once.
            awaitingResult?.success("error:unable to save")
        }

        // Bail out early if we didn't get any file created to save to
        if (capturedFile == null) {
            return
        }

        // The path is kept on the instance because onActivityResult for the camera does not
        // receive it from the intent.
        lastCapturedImageFilename = capturedFile.absolutePath

        // The authority must match the FileProvider declared for this package.
        val photoURI : Uri = FileProvider.getUriForFile(activity,
                "${activity.packageName}.flutter.image_provider",
                capturedFile)

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera app writes the photo into this content URI instead of returning a path.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        activity.startActivityForResult(takePictureIntent, cameraRequestCode)
    }

    private fun generateImageFilename(): String {
        // The pattern gives the date as year, month and day digits, then an underscore, then the
        // hour, minute and second digits, using the device's default time zone. The trailing
        // underscore separates the timestamp from the suffix that createTempFile adds.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        return "photo_${timeStamp}_"
    }

    private fun launchNativeGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The chooser wraps an ACTION_GET_CONTENT request limited to image types. Its result
        // arrives under galleryRequestCode and is copied into a private file in onActivityResult.
        activity.startActivityForResult(Intent.createChooser(intent, "Select photo"), galleryRequestCode)
    }
}
