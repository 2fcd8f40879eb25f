/*
 * Checks the media projection wrapper using a capture grant whose projection is a dynamic proxy
 * that does nothing. A Configuration posted on the default EventBus reaches the orientation
 * listener, the virtual display can be created and resized, and acquireLatestImage returns an
 * empty string. After stop the listener gets no further posts, reads still return an empty string,
 * and resizing throws IllegalStateException.
 */
package org.lormerex.autojspro.v8.api.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaProjectionTest {
    /** The result intent of a granted capture request, carrying a projection that does nothing. */
    private static Intent grant() {
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    // Primitive return types need a non-null default, since an invocation handler
                    // that returns null for boolean or int makes the proxy call throw
                    // NullPointerException.
                    return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : null;
                });
        Binder token = new Binder();
        // Attaching the proxy under the interface descriptor makes a local lookup on this token
        // return it, so no cross-process call is made.
        token.attachInterface(impl, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    @Test
    public void capturesTheScreen() {
        NativeMediaProjection projection = NativeMediaProjection.fromIntent(grant());
        List<Integer> orientations = new ArrayList<>();
        // Each orientation the wrapper reports is recorded, so the count shows how many posts
        // reached it.
        projection.setOrientationChangedListener(orientations::add);
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        EventBus.getDefault().post(landscape);
        assertEquals(List.of(Configuration.ORIENTATION_LANDSCAPE), orientations);

        // These arguments set up a 4 by 3 display; the refresh below resizes it to 8 by 6.
        assertTrue(projection.initVirtualDisplay(4, 3, 160, 0, PixelFormat.RGBA_8888, 2));
        assertEquals("", projection.acquireLatestImage());
        assertTrue(projection.refreshVirtualDisplay(8, 6, 160, PixelFormat.RGBA_8888, 2));

        projection.stop();
        assertTrue(projection.isStopped());
        // After stop this second landscape post does not reach the listener, so the list stays at
        // one entry.
        EventBus.getDefault().post(landscape);
        assertEquals(1, orientations.size());
        assertEquals("", projection.acquireLatestImage());
        assertThrows(IllegalStateException.class, () -> projection.refreshVirtualDisplay(8, 6, 160, PixelFormat.RGBA_8888, 2));
    }
}
