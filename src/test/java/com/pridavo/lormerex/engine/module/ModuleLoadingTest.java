/*
 * Tests module loading for Rhino scripts. Scription's e and d must round-trip bytes under the key
 * set in Scription.ks. require through BuiltInAndUrlModuleSourceProvider is checked with a plain
 * file under a folder URI, an encrypted file starting with ScriptHeader.MAGIC, a built-in module
 * and a missing module. Reading a connection must not depend on what its stream's available()
 * reports. The key is static state, so exit clears it after each test and leaves any Rhino Context
 * the test entered.
 */
package com.pridavo.lormerex.engine.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.pridavo.lormerex.engine.encryption.ScriptHeader;
import com.pridavo.lormerex.engine.encryption.Scription;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.RequireBuilder;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadingTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void exit() {
        // Context.enter binds a context to the current thread; leaving it here means the next test
        // starts without one.
        if (Context.getCurrentContext() != null) {
            Context.exit();
        }
        Scription.ks = null;
    }

    @Test
    public void encryptionRoundTrips() {
        Scription.ks = new byte[]{7, -3, 100};
        byte[] data = "any bytes \u00ff".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = Scription.e(data);
        assertFalse(Arrays.equals(data, encrypted));
        assertArrayEquals(data, Scription.d(encrypted));
    }

    @Test
    public void requiresBuiltInPlainAndEncryptedModules() throws Exception {
        Files.write(new File(dir.getRoot(), "plain.js").toPath(), "exports.v = 'plain';".getBytes(StandardCharsets.UTF_8));
        Scription.ks = new byte[]{42, 17, -5};
        byte[] body = Scription.e("exports.v = 'secret';".getBytes(StandardCharsets.UTF_8));
        // An 8-byte header comes first: the 5 MAGIC bytes, byte 5 set to 18, and bytes 6 and 7
        // left at zero. The encrypted body starts at offset 8.
        byte[] file = new byte[8 + body.length];
        System.arraycopy(ScriptHeader.MAGIC, 0, file, 0, 5);
        file[5] = 18;
        System.arraycopy(body, 0, file, 8, body.length);
        // The file sits in a subfolder so that require('sub/enc') resolves a path below the root
        // URI.
        Files.write(new File(dir.newFolder("sub"), "enc.js").toPath(), file);

        Context cx = Context.enter();
        ScriptableObject scope = cx.initStandardObjects();
        // The provider gets the "modules" name and the temporary folder as its only URI, and the
        // soft cache wraps it.
        new RequireBuilder()
                .setModuleScriptProvider(new SoftCachingModuleScriptProvider(new BuiltInAndUrlModuleSourceProvider("modules",
                        Collections.singletonList(dir.getRoot().toURI()))))
                .setSandboxed(false)
                .createRequire(cx, scope)
                .install(scope);
        // Defines console.log in the scope so that the template's main module can log, storing the
        // message in logged.
        cx.evaluateString(scope, "var logged; var console = {log: function (m) { logged = m; }};", "init", 1, null);
        assertEquals("plain", cx.evaluateString(scope, "require('plain').v", "t", 1, null));
        assertEquals("secret", cx.evaluateString(scope, "require('sub/enc').v", "t", 1, null));
        // This module is not in the temporary folder, so only the built-in lookup can find it.
        cx.evaluateString(scope, "require('flutter_assets/assets/project_templates/default/main')", "t", 1, null);
        assertEquals("Hello, world!", ScriptableObject.getProperty(scope, "logged"));
        assertThrows(JavaScriptException.class, () -> cx.evaluateString(scope, "require('missing')", "t", 1, null));
    }

    @Test
    public void readsWholeStreamWhateverAvailableSays() throws Exception {
        // The connection never connects, and its stream reports 0 available bytes; getReader must
        // still return the whole source.
        URLConnection connection = new URLConnection(new URL("file:/m.js")) {
            public void connect() {
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream("exports.v = 1;".getBytes(StandardCharsets.UTF_8)) {
                    public int available() {
                        return 0;
                    }
                };
            }
        };
        assertEquals("exports.v = 1;", new BufferedReader(new BuiltInAndUrlModuleSourceProvider("modules", Collections.emptyList())
                .getReader(connection)).readLine());
    }
}
