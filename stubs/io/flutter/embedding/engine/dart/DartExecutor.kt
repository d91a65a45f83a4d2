// Stand-in for Flutter's Android embedding: holds the messenger that the method channels share.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
