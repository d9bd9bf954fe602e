package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's host activity: it makes its own engine at creation and hands it to
 * configureFlutterEngine, the hook an app overrides to register its channels.
 */
public class FlutterActivity extends Activity {
  /** Where the engine came from; the activity makes its own, so engineFromHost stays false. */
  public static final class Delegate {
    public final boolean engineFromHost = false;
  }

  public final Delegate delegate = new Delegate();
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  /**
   * Empty here; Flutter's FlutterActivity registers the generated plugins in this method by
   * default.
   */
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
