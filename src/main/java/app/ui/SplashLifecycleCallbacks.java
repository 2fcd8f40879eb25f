/*
 * Watches activity creation and, the first time a V8ScriptExecuteActivity is created, unregisters
 * itself and finishes the splash activity.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;

import lifecycle.ActivityLifecycleAdapter;

import com.mx.mx.SplashActivity;

import kotlin.jvm.internal.Intrinsics;

import org.lormerex.autojspro.v8.api.ui.V8ScriptExecuteActivity;

public final class SplashLifecycleCallbacks extends ActivityLifecycleAdapter {
  public final SplashActivity splash;

  public SplashLifecycleCallbacks(SplashActivity splashActivity) {
    splash = splashActivity;
  }

  @Override
  public final void onActivityCreated(Activity activity, Bundle bundle) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    super.onActivityCreated(activity, bundle);
    if (activity instanceof V8ScriptExecuteActivity) {
      // Unregistering before finish makes this act only once.
      splash.getApplication().unregisterActivityLifecycleCallbacks(this);
      splash.finish();
    }
  }
}
