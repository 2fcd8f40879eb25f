/*
 * Gives a CommonJS module loader its module source text. Bodies read through a URL connection are
 * checked for a magic header and decrypted when marked; other bodies are passed through as they
 * are. Privileged module ids are looked up first among bundled assets and fall back to the parent
 * provider's privileged lookup. A module found in the assets gets a URI built under an
 * `android_asset` base taken from the assets path.
 */
package com.pridavo.lormerex.engine.module;

import com.pridavo.lormerex.engine.encryption.ScriptEncryption;
import com.pridavo.lormerex.engine.encryption.ScriptHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kotlin.io.ByteStreamsKt;

import org.mozilla.javascript.commonjs.module.provider.ModuleSource;

import text.Strings;

public class BuiltInAndUrlModuleSourceProvider extends UrlModuleSourceProvider {

    /**
     * Base URI under the Android asset scheme; each bundled module's URI is this value plus "/"
     * and its id.
     */
    private final URI mBaseURI;

    public BuiltInAndUrlModuleSourceProvider(String assetsPath, List<URI> privilegedUris) {
        super(privilegedUris, null);
        mBaseURI = URI.create("file:///android_asset/" + assetsPath);
    }

    @Override
    public Reader getReader(URLConnection connection) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The whole stream is read into memory so the header can be examined, and it is closed in
        // `finally` even if reading fails.
        InputStream input = connection.getInputStream();
        byte[] data;
        try {
            data = ByteStreamsKt.readBytes(input);
        } finally {
            input.close();
        }
        // an encrypted script starts with the 5-byte magic header followed by its type byte
        ScriptHeader.Type type = null;
        // Data that is too short, has a mismatched magic, or has a type byte other than 18 or 19
        // leaves `type` null, and the bytes are used as plain text.
        if (data.length >= 6) {
            int i = 0;
            while (i < ScriptHeader.MAGIC.length && data[i] == ScriptHeader.MAGIC[i]) {
                i++;
            }
            if (i >= ScriptHeader.MAGIC.length) {
                if (data[5] == 18) {
                    type = ScriptHeader.Type.ENCRYPTED_SOURCE;
                } else if (data[5] == 19) {
                    type = ScriptHeader.Type.ENCRYPTED_SNAPSHOT;
                }
            }
        }
        byte[] source;
        if (type != null) {
            // Both encrypted types take the same path: `decrypt` gets the whole array plus 8 and
            // the array length, and `ScriptEncryption` decides how to use them.
            source = ScriptEncryption.Companion.decrypt(data, 8, data.length);
        } else{
            source = data;
        }
        // No charset is passed, so the reader decodes with the platform default charset.
        return new InputStreamReader(new ByteArrayInputStream(source));
    }

    //Built in module provider
    @Override
    public ModuleSource loadFromPrivilegedLocations(String moduleId, Object paths) throws IOException, URISyntaxException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // An id without ".js" gets it appended, so "util" becomes "util.js".
        String id = moduleId.endsWith(".js") ? moduleId : Strings.ensureSuffix(moduleId, ".js");
        String source = Assets.read(id);
        // A null read means there is no bundled asset; the parent lookup gets the original
        // `moduleId`, not the suffixed one.
        if (source == null) {
            return super.loadFromPrivilegedLocations(moduleId, paths);
        }
        return new ModuleSource(new StringReader(source), null, new URI(mBaseURI.toString() + "/" + id), mBaseURI, paths);
    }
}
