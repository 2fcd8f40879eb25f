package app.usage

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import androidx.annotation.RequiresApi

/**
 * A utility class to check if the app has permission to access usage stats.
 */
internal object UsageAccessChecker {
  /**
   * Checks if the application is on the "Usage Access" special app list.
   *
   * This check uses the mode that [AppOpsManager] reports for this app. When that mode is
   * the default one on Android 6.0 (API 23) and higher, the grant of
   * [Manifest.permission.PACKAGE_USAGE_STATS] decides instead.
   *
   * @param context A [Context] to access system services.
   * @return `true` if the app has usage access permission, `false` otherwise.
   */
  @JvmStatic
  @RequiresApi(Build.VERSION_CODES.KITKAT)
  fun hasUsageAccess(context: Context): Boolean {
    val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    // The NoThrow variant reports a mode instead of throwing, so the result is always one of the
    // AppOpsManager modes.
    val mode = appOpsManager.checkOpNoThrow(
      AppOpsManager.OPSTR_GET_USAGE_STATS,
      Process.myUid(),
      context.packageName,
    )
    // Below API 23, MODE_DEFAULT falls to the else branch and therefore counts as no access.
    return if (mode == AppOpsManager.MODE_DEFAULT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Default mode: the permission grant decides.
      context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED
    } else {
      // Any mode other than MODE_ALLOWED, such as ignored or errored, yields false.
      mode == AppOpsManager.MODE_ALLOWED
    }
  }
}
