// Stand-in for the Flutter embedding's FlutterActivity (no registry serves the Flutter engine):
// an Activity that creates a FlutterEngine in onCreate, hands it to configureFlutterEngine and to
// cleanUpFlutterEngine in onDestroy. Across a configuration change the engine is kept for the new
// activity, as a cached engine is.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Object retained = getLastNonConfigurationInstance();
    flutterEngine =
        retained instanceof FlutterEngine ? (FlutterEngine) retained : new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /** The engine the Dart side talks through. */
  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  /**
   * Empty here, unlike Flutter's FlutterActivity, which registers the generated plugins unless the
   * host supplied the engine.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  public Object onRetainNonConfigurationInstance() {
    return flutterEngine;
  }

  @Override
  protected void onDestroy() {
    cleanUpFlutterEngine(flutterEngine);
    super.onDestroy();
  }
}
