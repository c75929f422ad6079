package com.fenrozo.native_camera_launcher

import androidx.core.content.FileProvider

/**
 * A FileProvider used to generate content URIs for the photo files handed to the Camera
 * activity.
 */
class PhotoFileProvider : FileProvider() {
}
