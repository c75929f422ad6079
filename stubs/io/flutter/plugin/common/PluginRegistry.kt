// Stand-in for the Flutter embedding: how plugins register with their host activity.
package io.flutter.plugin.common

import android.app.Activity
import android.content.Intent

/**
 * Declares fewer Registrar members than Flutter's interface, which also has context(), textures()
 * and more.
 */
interface PluginRegistry {
    fun registrarFor(pluginKey: String): Registrar

    interface Registrar {
        fun activity(): Activity
        fun messenger(): BinaryMessenger
        fun addActivityResultListener(listener: ActivityResultListener)
        fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener)
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?,
                                       grantResults: IntArray?): Boolean
    }
}
