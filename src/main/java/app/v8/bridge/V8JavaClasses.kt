/*
 * Holds the class-related state for one bridge: a dex class loader chosen by API level, a
 * name-to-class map of classes announced to the script side, and helpers for methods and fields.
 * loadClass resolves names through that loader. defineClass wraps a DefineClassCoroutine in a
 * V8Promise on the IO dispatcher, so generated classes become loadable once it finishes.
 * registerClass records a class, along with its component type and optionally its ancestors, and
 * calls the host's findClass with each name.
 */
package app.v8.bridge

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.pridavo.lormerex.v8.V8JavaMethods
import appcontext.AppContext
import dexloader.DexClassLoader
import dexloader.LegacyDexClassLoader
import dexloader.ModernDexClassLoader
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import org.lormerex.autojspro.v8.util.V8Promise
import app.zip.util.ZipUtils

@SuppressLint("DiscouragedPrivateApi")
@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class V8JavaClasses(val v8Java: V8JavaBridge) {

    val v8 = v8Java.v8

    val javaMethods = V8JavaMethods(v8Java)

    val javaObjects = V8FieldAccessor(v8Java)

    val loadedClasses = ConcurrentHashMap<String, Class<*>>()

    val dexCacheDir = File(AppContext.get().cacheDir, "dex")

    /**
     * API level N and above uses ModernDexClassLoader, and lower levels use LegacyDexClassLoader.
     * Both use dex/opt and libs under the app cache directory.
     */
    val dexClassLoader: DexClassLoader = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        ModernDexClassLoader(File(dexCacheDir, "opt"), File(AppContext.get().cacheDir, "libs"))
    } else {
        LegacyDexClassLoader(File(dexCacheDir, "opt"), File(AppContext.get().cacheDir, "libs"))
    }


    /**
     * A missing path throws FileNotFoundException, and a path that exists but is not a regular
     * file, such as a directory, throws IllegalArgumentException.
     */
    fun checkFileExists(filePath: String) {
        if (!File(filePath).exists()) {
            throw FileNotFoundException(filePath)
        }
        if (!File(filePath).isFile) {
            throw IllegalArgumentException("not a file: $filePath")
        }
    }

    /**
     * The failure is logged with the thread name and then rethrown unchanged.
     */
    @Throws(ClassNotFoundException::class)
    fun loadClass(className: String): Class<*> {
        return try {
            dexClassLoader.loadClass(className)
        }catch (e: ClassNotFoundException) {
            Log.i("",
                "class not found: " + className + ": thread = " + Thread.currentThread())
            throw e
        }
    }

    /**
     * The lock covers only logging and creating the promise. The class generation itself runs
     * later on Dispatchers.IO, outside this lock.
     */
    @Synchronized
    fun defineClass(
        className: String, superClassName: String,
        outFile: String, interfaces: List<String>,
        overrideMethods: List<String>?
    ): V8Promise {

        Log.i("",
            "define class " + className + ": out file = " + outFile + ", thread = " + Thread.currentThread()
        )

        return V8Promise(
            v8,
            Dispatchers.IO
        ) {
            DefineClassCoroutine(className, this@V8JavaClasses, superClassName, interfaces,
                overrideMethods, outFile).run()
        }
    }

    fun registerClass(clazz: Class<*>, registerTree: Boolean) {
        // On ConcurrentHashMap, contains tests values, so this returns early when this Class
        // object is already registered under any name.
        if (loadedClasses.contains(clazz)) {
            return
        }
        val clazzName: String = clazz.name
        val componentType = clazz.componentType
        // Array classes first register their component type's full tree. For example, String[]
        // registers String and its superclasses before String[] itself.
        if (componentType != null) {
            registerClassTree(componentType)
        }
        if (registerTree) {
            // Ancestors are visited in the reverse of superclassesOf order, and each one is
            // registered with registerTree false so its own ancestors are not walked again.
            for (subClass in ZipUtils.superclassesOf(clazz).asReversed()) {
                registerClass(subClass, false)
            }
        }
        // The class is recorded before the script call, so a repeated registration returns early
        // at the check above.
        loadedClasses[clazzName] = clazz
        val args = V8Helpers.createArray(v8, clazzName)

        try {
            v8Java.host.executeVoidFunction("findClass", args)
        } finally {
            // The argument array is released even if findClass throws.
            args.release()
        }
    }

    fun registerClassTree(clazz: Class<*>) {
        registerClass(clazz, true)
    }
}
