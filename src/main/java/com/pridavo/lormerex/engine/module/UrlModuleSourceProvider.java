/*
 * Rhino's require calls loadSource. The id overload walks the location groups in turn, and the URI
 * overload loads one URI. Both end in loadFromUri and loadFromActualUri, which open a
 * URLConnection and wrap getReader's reader in a ModuleSource. A missing resource becomes null, so
 * the search moves to the next candidate.
 */
package com.pridavo.lormerex.engine.module;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;

/**
 * Loads modules from URLs: a top-level id from the privileged URIs, then require.paths, then the
 * fallback URIs; "id.js" is tried before "id". getReader and loadFromPrivilegedLocations are open to
 * subclasses, which may throw decryption errors; those reach Rhino as IOExceptions.
 */
public class UrlModuleSourceProvider implements ModuleSourceProvider {
    /**
     * Searched first for each top-level id through loadFromPrivilegedLocations; loadFromPathList
     * treats null as an empty list.
     */
    private final Iterable<URI> privilegedUris;
    /**
     * Searched only after require.paths; null means no fallback.
     */
    private final Iterable<URI> fallbackUris;

    public UrlModuleSourceProvider(Iterable<URI> privilegedUris, Iterable<URI> fallbackUris) {
        this.privilegedUris = privilegedUris;
        this.fallbackUris = fallbackUris;
    }

    @Override
    public ModuleSource loadSource(String moduleId, Scriptable paths, Object validator) throws IOException, URISyntaxException {
        try {
            ModuleSource source = loadFromPrivilegedLocations(moduleId, validator);
            if (source == null && paths != null) {
                // The length is read as an unsigned 32-bit number, so a missing or non-numeric
                // length gives 0 and the loop is skipped.
                long length = ScriptRuntime.toUint32(ScriptableObject.getProperty(paths, "length"));
                // Stops at the first path that yields a source.
                for (int i = 0; source == null && i < length; i++) {
                    String path = ScriptableObject.getTypedProperty(paths, i, String.class);
                    // The trailing slash makes the entry a directory for resolve: base "lib/" with
                    // id "a/b" gives "lib/a/b", while base "lib" would give just "a/b".
                    URI uri = new URI(path.endsWith("/") ? path : path + "/");
                    // A relative entry is turned into a file: URI based on the working directory.
                    if (!uri.isAbsolute()) {
                        uri = new File(path).toURI().resolve("");
                    }
                    source = loadFromUri(uri.resolve(moduleId), uri, validator);
                }
            }
            // Fallback URIs are tried only when every earlier location misses; a null return means
            // the module was not found.
            return source != null ? source : loadFromPathList(moduleId, validator, fallbackUris);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ModuleSource loadSource(URI uri, URI base, Object validator) throws IOException, URISyntaxException {
        try {
            return loadFromUri(uri, base, validator);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * An override can look somewhere else first; returning null falls through to require.paths and
     * then the fallback URIs.
     */
    protected ModuleSource loadFromPrivilegedLocations(String moduleId, Object validator) throws IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return loadFromPathList(moduleId, validator, privilegedUris);
    }

    private ModuleSource loadFromPathList(String moduleId, Object validator, Iterable<URI> paths) throws IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (paths != null) {
            for (URI path : paths) {
                // Each base should end with "/" so that the id nests under it: file:/m/ with util
                // gives file:/m/util.
                ModuleSource source = loadFromUri(path.resolve(moduleId), path, validator);
                if (source != null) {
                    return source;
                }
            }
        }
        return null;
    }

    private ModuleSource loadFromUri(URI uri, URI base, Object validator) throws IOException, URISyntaxException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // ".js" is appended to the whole URI string, so file:/m/util.js is tried before
        // file:/m/util.
        ModuleSource source = loadFromActualUri(new URI(uri + ".js"), base, validator);
        return source != null ? source : loadFromActualUri(uri, base, validator);
    }

    private ModuleSource loadFromActualUri(URI uri, URI base, Object validator) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The URL is built from the URI's text, resolved against base when base is not null.
        URLConnection connection = new URL(base == null ? null : base.toURL(), uri.toString()).openConnection();
        try {
            connection.connect();
            // The reader is left open inside the ModuleSource; the security domain is null.
            return new ModuleSource(getReader(connection), null, uri, base, validator);
        } catch (FileNotFoundException e) {
            // A missing resource throws FileNotFoundException from connect or from getReader's
            // stream; returning null lets the caller try the next candidate.
            return null;
        }
    }

    protected Reader getReader(URLConnection connection) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // By default the body is read as UTF-8 text; subclasses can override this to transform the
        // stream.
        return new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
    }
}
