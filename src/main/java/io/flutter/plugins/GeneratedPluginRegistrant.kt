package io.flutter.plugins

import com.fenrozo.native_camera_launcher.NativeCameraLauncherPlugin
import io.flutter.plugin.common.PluginRegistry

/**
 * The app's plugin registrant, which the Flutter activity runs on create.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(registry: PluginRegistry) {
        NativeCameraLauncherPlugin.registerWith(
            registry.registrarFor("com.fenrozo.native_camera_launcher.NativeCameraLauncherPlugin"))
    }
}
