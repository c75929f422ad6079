/*
 * Hosts the Flutter UI with FlutterActivity's default behaviour and no additions.
 */
package com.fenrozo.flutter_phototag_poc

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
