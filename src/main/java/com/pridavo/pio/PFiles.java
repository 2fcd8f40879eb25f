package com.pridavo.pio;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * File and asset helpers.
 */
public final class PFiles {
    private PFiles() {
    }

    public static String join(String base, String name) {
        return new File(base, name).getPath();
    }

    public static String getName(String path) {
        return new File(path).getName();
    }

    public static String readAsset(AssetManager assets, String path) {
        try (InputStream in = assets.open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Copies the asset folder assetsDir (or only the entries named in list) into toDir, replacing
     * files already there. An entry that lists no children is copied as a file.
     */
    public static boolean copyAssetDir(AssetManager assets, String assetsDir, String toDir, String[] list) {
        try {
            if (list == null) {
                list = assets.list(assetsDir);
            }
            new File(toDir).mkdirs();
            for (String name : list) {
                String assetPath = join(assetsDir, name);
                String[] children = assets.list(assetPath);
                if (children == null || children.length == 0) {
                    // A listed name may be a path inside a subfolder ("sub/a.js"), so its folder is made first.
                    File file = new File(toDir, name);
                    file.getParentFile().mkdirs();
                    try (InputStream in = assets.open(assetPath);
                         OutputStream out = new FileOutputStream(file)) {
                        in.transferTo(out);
                    }
                } else {
                    copyAssetDir(assets, assetPath, join(toDir, name), children);
                }
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
