// Stand-in for the Flutter engine: it runs no Dart; its messenger carries the Dart side's calls
// (a test, the README example) to the handlers the app registers.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  /**
   * The context is ignored, while Flutter's constructor uses it to start the native engine.
   */
  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }
}
