/*
 * Decodes images for the inflater, reading relative paths from the app's assets under a "project"
 * folder and passing paths that start with "/" to the superclass. A relative path is joined to
 * "project" and split into segments. It is normalized by dropping "." and folding ".." into the
 * previous segment, then rejoined with any root prefix, and the asset is decoded into a
 * BitmapDrawable. Any throwable, checked or not, leaves unchanged through sneakyThrow.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mx.mx.SplashActivity;
import com.pridavo.lormerex.core.ui.inflater.util.Drawables;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;

import kotlin.collections.EmptyList;
import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

public final class AssetDrawables extends Drawables {
    /**
     * Activity whose AssetManager supplies the image streams.
     */
    public final SplashActivity activity;

    @Override
    public Drawable decodeImage(Resources resources, String path) {
        try {
            Intrinsics.checkNotNullParameter(resources, "resources");
            Intrinsics.checkNotNullParameter(path, "path");
            // Only paths that do not start with "/" are read from assets.
            if (!StringsKt.startsWith(path, "/", false)) {
                String assetPath = new File("project", path).getPath();
                int rootLength = getRootLength(assetPath);
                String base = assetPath.substring(0, rootLength);
                String rest = assetPath.substring(rootLength);
                List collection;
                // An empty remainder gives no segments to normalize.
                if (rest.length() == 0) {
                    collection = EmptyList.INSTANCE;
                } else {
                    Iterable segments = StringsKt.split(rest, new String[]{String.valueOf(File.separatorChar)}, false, 0);
                    ArrayList files = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(segments, 10));
                    for (String segment : (Iterable<String>) segments) {
                        files.add(new File(segment));
                    }
                    collection = files;
                }
                File baseFile = new File(base);
                ArrayList parts = new ArrayList(collection.size());
                Iterator it = collection.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    File part = (File) it.next();
                    String name = part.getName();
                    // "." segments are skipped, and ".." removes the last kept segment unless
                    // nothing is kept yet or that segment is also "..", in which case the ".." is
                    // kept. Segments project, img, ., a.png give project/img/a.png, and
                    // "img/../a.png" gives project/a.png.
                    if (!Intrinsics.areEqual(name, ".")) {
                        if (!Intrinsics.areEqual(name, "..") || parts.isEmpty() || Intrinsics.areEqual(((File) CollectionsKt.last((List) parts)).getName(), "..")) {
                            parts.add(part);
                        } else {
                            List list = parts;
                            list.remove(list.size() - 1);
                        }
                    }
                }
                String separator = File.separator;
                File normalized = new File(CollectionsKt.joinToString(parts, separator, "", "", -1, "...", null));
                String normalizedPath = normalized.getPath();
                // A root prefix cut off before splitting is put back here, with a separator added
                // if the base does not already end in one. For "project/..." the base is empty, so
                // the path stays as is.
                if (getRootLength(normalizedPath) <= 0) {
                    String basePath = String.valueOf(baseFile);
                    normalized = basePath.length() != 0 && !StringsKt.endsWith(basePath, File.separatorChar, false) ? new File(basePath + File.separatorChar + normalized) : new File(basePath + normalized);
                }
                // The stream is closed on both paths. In the catch, closeFinally attaches any
                // close failure to the decode error as suppressed; on success the stream is closed
                // after decoding.
                InputStream stream = this.activity.getAssets().open(normalized.getPath());
                BitmapDrawable drawable;
                try {
                    drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(stream));
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(stream, th);
                    }
                }
                CloseableKt.closeFinally(stream, null);
                return drawable;
            } else {
                return super.decodeImage(resources, path);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public AssetDrawables(SplashActivity splashActivity) {
        super();
        this.activity = splashActivity;
    }

    // Length of the root part of a path (kotlin.io keeps this private).
    private static int getRootLength(String path) {
        // A leading separator gives 1, and a "//host/share/" form gives the index just past the
        // share's separator, or the whole length if there is none. "C:/x" gives 3, "C:" gives 2,
        // and anything else has no root and gives 0.
        int first = path.indexOf(File.separatorChar);
        if (first == 0) {
            if (path.length() > 1 && path.charAt(1) == File.separatorChar) {
                first = path.indexOf(File.separatorChar, 2);
                if (first >= 0) {
                    first = path.indexOf(File.separatorChar, first + 1);
                    return first >= 0 ? first + 1 : path.length();
                }
            }
            return 1;
        }
        if (first > 0 && path.charAt(first - 1) == ':') {
            return first + 1;
        }
        if (first == -1 && path.endsWith(":")) {
            return path.length();
        }
        return 0;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast is unchecked and the throwable leaves as it is, even when it is
        // a checked exception.
        throw (T) thrown;
    }
}
