/*
 * Tests how ColorMapping searches an ImageWrapper built on an RGBA_8888 Image made in the test.
 * capture wraps a direct ByteBuffer as its only plane, with 4 bytes per pixel and a row stride
 * chosen by the test, and paint writes one pixel's R, G and B bytes. The test checks single,
 * all-point and multi-color searches with and without regions and thresholds, then recycle and
 * reset, and rejection of a wrapper with no image.
 */
package com.pridavo.lormerex.core.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.PixelFormat;
import android.media.Image;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorMappingTest {
    /**
     * Colors are ARGB ints, and paint copies only their R, G and B bytes into the buffer.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    /** A captured RGBA image whose rows are rowStride bytes apart. */
    static Image capture(int width, int height, int rowStride, ByteBuffer buffer) {
        // With a pixel stride of 4, pixel (x, y) starts at byte y * rowStride + x * 4.
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 4; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
        return new Image() {
            @Override public int getFormat() { return PixelFormat.RGBA_8888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return new Image.Plane[]{plane}; }
            @Override public void close() { }
        };
    }

    /**
     * Absolute puts leave the buffer position unchanged. For RED, 0xFFFF0000, the bytes written
     * are 0xFF, 0 and 0, and the alpha byte keeps the zero the buffer was allocated with.
     */
    private static void paint(ByteBuffer buffer, int rowStride, int x, int y, int color) {
        buffer.put(y * rowStride + x * 4, (byte) (color >> 16));
        buffer.put(y * rowStride + x * 4 + 1, (byte) (color >> 8));
        buffer.put(y * rowStride + x * 4 + 2, (byte) color);
    }

    @Test
    public void searchesACapturedImage() {
        // 128 bytes give 4 rows of 32 bytes, but a width of 6 needs only 24 bytes per row, so each
        // row ends in 8 bytes of padding that the search must skip.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32 * 4);
        paint(buffer, 32, 1, 1, RED);
        paint(buffer, 32, 2, 1, GREEN);
        // 0xFFFA0000 differs from RED by 5 in red only, so a threshold of 5 matches it and a
        // threshold of 0 does not.
        paint(buffer, 32, 3, 2, 0xFFFA0000);
        paint(buffer, 32, 4, 3, RED);
        ImageWrapper image = new ImageWrapper(capture(6, 4, 32, buffer), 6, 4);
        ColorMapping mapping = new ColorMapping(image);

        assertEquals(new Point(1, 1), mapping.findColor(RED, 0));
        // OpenCV's Rect takes x, y, width and height, so this region covers x 2 to 5: (1,1) is
        // outside it and (4,3) is found.
        assertEquals(new Point(4, 3), mapping.findColor(RED, 0, new Rect(2, 0, 4, 4)));
        assertNull(mapping.findColor(0xFF123456, 0));
        assertArrayEquals(new Point[]{new Point(1, 1), new Point(4, 3)}, mapping.findAllPointsForColor(RED, 0));
        // This region covers x 0 to 3, which drops (4,3), while the threshold of 5 adds the
        // near-red pixel at (3,2).
        assertArrayEquals(new Point[]{new Point(1, 1), new Point(3, 2)}, mapping.findAllPointsForColor(RED, 5, new Rect(0, 0, 4, 4)));
        // Each triple is an offset and a color: the pixel at (+1, 0) from the first color must be
        // GREEN, which holds at (2,1).
        assertEquals(new Point(1, 1), mapping.findMultiColors(RED, 0, null, new int[]{1, 0, GREEN}));
        // Inside the region the only RED pixel is (4,3), and (5,3) is not GREEN, so there is no
        // match.
        assertNull(mapping.findMultiColors(RED, 0, new Rect(2, 0, 4, 4), new int[]{1, 0, GREEN}));

        mapping.recycle();
        // After recycle a search throws IllegalStateException, and reset binds the mapping to an
        // image again.
        assertThrows(IllegalStateException.class, () -> mapping.findColor(RED, 0));
        mapping.reset(image);
        assertEquals(new Point(1, 1), mapping.findColor(RED, 0));
        assertThrows(IllegalArgumentException.class, () -> new ColorMapping(new ImageWrapper(null, 6, 4)));
    }
}
