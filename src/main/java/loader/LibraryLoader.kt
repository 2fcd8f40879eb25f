/*
 * Loads a native library by name; it can be replaced and defaults to System.loadLibrary.
 */
package loader

object LibraryLoader {
    @JvmField
    var loadLibrary: (String) -> Unit = System::loadLibrary
}
