// Stand-in for the Flutter embedding: a method call from the Dart side.
package io.flutter.plugin.common

class MethodCall(val method: String)
