/*
 * Converts a jar into a dex file and loads it, in a coroutine body. invoke builds a fresh instance
 * through create and returns what invokeSuspend gives back. The converted output is cached in the
 * bridge's dex cache directory under a name taken from the jar's contents. A jar with the same
 * bytes therefore reuses the earlier dex without running the converter again.
 */
package app.v8.bridge;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import com.android.dx.command.dexer.Main;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "com.pridavo.lormerex.v8.V8JavaClasses$loadJar$1", f = "V8JavaClasses.kt", l = {}, m = "invokeSuspend")
public final class JarLoadCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final String jarPath;
    public final V8JavaClasses javaClasses;

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((JarLoadCoroutine) (Object) create(scope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    public JarLoadCoroutine(V8JavaClasses javaClasses, String jarPath, kotlin.coroutines.Continuation<? super JarLoadCoroutine> completion) {
        super(2, (kotlin.coroutines.Continuation) completion);
        this.javaClasses = javaClasses;
        this.jarPath = jarPath;
    }

    @Override
    public final kotlin.coroutines.Continuation<kotlin.Unit> create(Object value, kotlin.coroutines.Continuation<?> completion) {
        return (kotlin.coroutines.Continuation<kotlin.Unit>) (kotlin.coroutines.Continuation) new JarLoadCoroutine(this.javaClasses, this.jarPath, (kotlin.coroutines.Continuation) completion);
    }

    @Override
    public final Object invokeSuspend(Object resultValue) {
        this.javaClasses.checkFileExists(this.jarPath);
        this.javaClasses.getDexCacheDir().mkdirs();
        File jarFile = new File(this.jarPath);
        // nameUUIDFromBytes gives a name-based (MD5, version 3) UUID of the full jar bytes, so
        // jars with equal contents map to the same dex-<uuid>.dex file.
        String hash = java.util.UUID.nameUUIDFromBytes(kotlin.io.FilesKt.readBytes(jarFile)).toString();
        File dexFile = new File(this.javaClasses.getDexCacheDir(), "dex-" + hash + ".dex");
        if (!dexFile.exists()) {
            // Output goes to a tmp- file first and is renamed only after a zero exit code. A
            // failed run therefore leaves no file under the dex- name for the cache check to find.
            File tmpDexFile = new File(this.javaClasses.getDexCacheDir(), "tmp-dex-" + hash + ".dex");
            Main.Arguments input = new Main.Arguments();
            // Fixed arguments give one example run. --no-strict turns strictNameCheck off, --output sets
            // outName to the temporary path, and the jar path becomes the only input file.
            String[] args = {"--no-strict", "--output=" + tmpDexFile.getPath(), this.jarPath};
            input.parseFlags(args);
            input.fileNames = new String[]{this.jarPath};
            // makeOptionsObjects builds the converter's option objects from the fields set above,
            // so it has to run after parseFlags and the file list.
            input.makeOptionsObjects();
            int exitCode;
            try {
                exitCode = Main.run(input);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (exitCode != 0) {
                throw new RuntimeException("dex to jar failed: " + this.jarPath + ", code = " + exitCode);
            }
            tmpDexFile.renameTo(dexFile);
        }
        String path = dexFile.getPath();
        this.javaClasses.getDexClassLoader().load(path);
        return kotlin.Unit.INSTANCE;
    }
}
