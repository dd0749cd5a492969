// Plain stand-in for the Flutter embedding (the engine can't be had here): the activity that the
// plug-ins are attached to, and the result listeners they add, which the activity's results reach.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.ActivityResultListener> activityResultListeners = new ArrayList<>();
  private final List<PluginRegistry.RequestPermissionsResultListener> permissionsResultListeners =
      new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    activityResultListeners.add(listener);
  }

  public void addRequestPermissionsResultListener(
      PluginRegistry.RequestPermissionsResultListener listener) {
    permissionsResultListeners.add(listener);
  }

  /** Hands the result to every listener; true when one of them took it. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean handled = false;
    for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(activityResultListeners)) {
      handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
    }
    return handled;
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    boolean handled = false;
    for (PluginRegistry.RequestPermissionsResultListener listener :
        new ArrayList<>(permissionsResultListeners)) {
      handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
    }
    return handled;
  }
}
