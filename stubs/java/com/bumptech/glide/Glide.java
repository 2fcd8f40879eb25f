// Stand-in for Glide: loads file, content, data and http(s) images on a background executor with BitmapFactory, with a memory cache and a disk cache for downloads.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.bumptech.glide.load.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Glide {
    static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "image-load");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Evicts by entry count, past 32 bitmaps, least recently used first, while Glide's memory
     * cache is bounded by bytes.
     */
    private static final Map<String, Bitmap> MEMORY = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            return size() > 32;
        }
    };

    private final Context context;

    private Glide(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns a new instance on each call, unlike Glide, where get returns one shared singleton;
     * the caches here are static, so they are shared anyway.
     */
    public static Glide get(Context context) {
        return new Glide(context);
    }

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    /**
     * Works on any thread here. Glide asserts the main thread for clearMemory and a background
     * thread for clearDiskCache.
     */
    public void clearMemory() {
        synchronized (MEMORY) {
            MEMORY.clear();
        }
    }

    public void clearDiskCache() {
        File[] files = diskCacheDir().listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    private File diskCacheDir() {
        return new File(context.getCacheDir(), "image_manager_disk_cache");
    }

    Bitmap load(String model, DataSource[] source) throws IOException {
        synchronized (MEMORY) {
            Bitmap cached = MEMORY.get(model);
            if (cached != null) {
                source[0] = DataSource.MEMORY_CACHE;
                return cached;
            }
        }
        Uri uri = Uri.parse(model);
        String scheme = model.startsWith("/") ? null : uri.getScheme();
        byte[] data;
        source[0] = DataSource.LOCAL;
        if (scheme == null || scheme.equals("file")) {
            data = read(new FileInputStream(scheme == null ? model : uri.getPath()));
        } else if (scheme.equals("data")) {
            int comma = model.indexOf(',');
            if (comma < 0 || !model.substring(0, comma).endsWith(";base64")) {
                throw new IllegalArgumentException("Not a base64 image data URL.");
            }
            data = Base64.decode(model.substring(comma + 1), Base64.DEFAULT);
        } else if (scheme.equals("http") || scheme.equals("https")) {
            File file = new File(diskCacheDir(), sha256(model));
            if (file.isFile()) {
                source[0] = DataSource.DATA_DISK_CACHE;
                data = read(new FileInputStream(file));
            } else {
                source[0] = DataSource.REMOTE;
                data = read(new URL(model).openStream());
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
            }
        } else {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("No content for " + model);
            data = read(in);
        }
        // Decodes at full size, whereas Glide downsamples to the target's size.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) throw new IOException("Failed to decode image: " + model);
        synchronized (MEMORY) {
            MEMORY.put(model, bitmap);
        }
        return bitmap;
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static String sha256(String s) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
