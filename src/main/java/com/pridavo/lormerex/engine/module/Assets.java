package com.pridavo.lormerex.engine.module;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import appcontext.AppContext;

/**
 * The app's built-in modules: assets, by path from the assets root.
 */
public final class Assets {
    private Assets() {
    }

    /** The text of asset id, or null when the app has no such asset. */
    public static String read(String id) throws IOException {
        try (InputStream in = AppContext.get().getAssets().open(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
