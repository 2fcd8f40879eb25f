/*
 * Builds a separate AssetManager and Resources that read from a given APK together with the app's
 * own APK, by calling hidden AssetManager methods through reflection. The constructor adds both
 * paths, then the app's shared library APKs, and only then wraps the assets in a Resources that
 * copies the display metrics and configuration of the passed resources. Shared library paths added
 * so far are kept in loadedLibraries, so calling addSharedLibraries again adds only new ones.
 */
package app.usage

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.HashSet

@SuppressLint("DiscouragedPrivateApi", "PrivateApi")
class DynamicAssetManager @Throws(
  IllegalAccessException::class,
  InstantiationException::class,
  NoSuchMethodException::class,
  InvocationTargetException::class,
)
constructor(
  private val context: Context,
  resources: Resources,
  manager: AssetManager,
  apkPath: String,
) {
  val assets: AssetManager = AssetManager::class.java.newInstance()
  val resources: Resources
  private val loadedLibraries: MutableSet<String> = HashSet()

  init {
    val applicationInfo = context.applicationInfo
    // Loads the given APK and the app's own APK into the new AssetManager.
    val addAssetPath =
      AssetManager::class
        .java
        .getDeclaredMethod(
          "addAssetPath",
          String::class.java,
        )
    addAssetPath.invoke(assets, apkPath)
    addAssetPath.invoke(assets, applicationInfo.sourceDir)
    addSharedLibraries()
    this.resources =
      Resources(assets, resources.displayMetrics, resources.configuration)
  }

  fun addSharedLibraries() {
    val appInfo = context.applicationInfo
    // Below API 24 nothing is added.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      val possibleSharedLibraries: Array<String> = appInfo.sharedLibraryFiles ?: emptyArray()
      val effectiveAssetManager: AssetManager = this.assets

      val newLibs =
        possibleSharedLibraries.filterNot { it in loadedLibraries }

      // Only entries ending in .apk are added; for example, with a.apk already loaded and b.apk
      // and c.jar listed, only b.apk is invoked.
      val apkLibs =
        newLibs.filter { it.endsWith(".apk") }

      if (apkLibs.isNotEmpty()) {
        val libAssetPathMethod: Method =
          AssetManager::class.java.getDeclaredMethod(
            "addAssetPathAsSharedLibrary",
            String::class.java,
          )
        libAssetPathMethod.isAccessible = true
        for (libPath in apkLibs) {
          libAssetPathMethod.invoke(effectiveAssetManager, libPath)
          loadedLibraries.add(libPath)
        }
      }
    }
  }
}
