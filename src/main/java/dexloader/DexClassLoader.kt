// Dex files can't be loaded by the JVM host, so these loaders translate each dex to Java classes with dex2jar.
package dexloader

import com.googlecode.d2j.dex.Dex2jar
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile

/**
 * One loader for every dex a runtime loads, so later dexes can use classes of earlier ones; the
 * app's own classes come from the parent.
 */
abstract class DexClassLoader(private val optDir: File, libDir: File) :
    ClassLoader(DexClassLoader::class.java.classLoader) {

    private val classes = ConcurrentHashMap<String, ByteArray>()

    fun load(path: String) {
        optDir.mkdirs()
        val jar = File(optDir, File(path).name + ".jar")
        jar.delete()
        Dex2jar.from(File(path)).to(jar.toPath())
        ZipFile(jar).use { zip ->
            for (entry in zip.entries()) {
                if (entry.name.endsWith(".class")) {
                    classes[entry.name.removeSuffix(".class").replace('/', '.')] = zip.getInputStream(entry).readBytes()
                }
            }
        }
    }

    override fun findClass(name: String): Class<*> {
        val bytes = classes[name] ?: throw ClassNotFoundException(name)
        return defineClass(name, bytes, 0, bytes.size)
    }
}

class ModernDexClassLoader(optDir: File, libDir: File) : DexClassLoader(optDir, libDir)

class LegacyDexClassLoader(optDir: File, libDir: File) : DexClassLoader(optDir, libDir)
