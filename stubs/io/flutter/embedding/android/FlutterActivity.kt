// Stand-in for the Flutter embedding: no engine or view. It plays the host's part: on create it runs the
// app's plugin registrant, it is the plugins' registrar, and it hands activity and permission results on to
// the listeners that they added.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

open class FlutterActivity : Activity(), PluginRegistry, PluginRegistry.Registrar {
    private val messenger = BinaryMessenger()
    private val activityResultListeners = ArrayList<ActivityResultListener>()
    private val permissionsResultListeners = ArrayList<RequestPermissionsResultListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
            .getMethod("registerWith", PluginRegistry::class.java).invoke(null, this)
    }

    override fun registrarFor(pluginKey: String) = this
    override fun activity() = this
    override fun messenger() = messenger

    override fun addActivityResultListener(listener: ActivityResultListener) {
        activityResultListeners += listener
    }

    override fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionsResultListeners += listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsResultListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
