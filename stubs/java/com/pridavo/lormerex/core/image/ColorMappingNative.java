// Stand-in for the native colour mapping of libcvext (called from stubs/native/cvext.c): a copy of the captured pixels, searched by CvExt.find.
package com.pridavo.lormerex.core.image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.Point;

final class ColorMappingNative {
    private static final Map<Long, int[]> PIXELS = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> WIDTHS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final int[] NO_POINTS = new int[0];

    static long nativeBuildColorMapping(ByteBuffer buffer, int width, int height, int rowStride, int pixelStride) {
        long ptr = NEXT.getAndIncrement();
        PIXELS.put(ptr, CvExt.toPixels(buffer, width, height, rowStride, pixelStride));
        WIDTHS.put(ptr, width);
        return ptr;
    }

    static void nativeDeleteColorMapping(long ptr) {
        PIXELS.remove(ptr);
        WIDTHS.remove(ptr);
    }

    static Point[] nativeFindAllPointsForColor(long ptr, int color, byte threshold, int left, int right, int top, int bottom) {
        List<Point> all = new ArrayList<>();
        find(ptr, color, threshold, NO_POINTS, left, right, top, bottom, all);
        return all.toArray(new Point[0]);
    }

    static Point nativeFindColor(long ptr, int color, byte threshold, int left, int right, int top, int bottom) {
        return find(ptr, color, threshold, NO_POINTS, left, right, top, bottom, null);
    }

    static Point nativeFindMultiColors(long ptr, int color, byte threshold, int[] points, int left, int right, int top, int bottom) {
        return find(ptr, color, threshold, points, left, right, top, bottom, null);
    }

    private static Point find(long ptr, int color, byte threshold, int[] points, int left, int right, int top, int bottom, List<Point> all) {
        int[] pixels = PIXELS.get(ptr);
        if (pixels == null) {
            throw new IllegalStateException("no colour mapping at " + ptr);
        }
        return CvExt.find(pixels, WIDTHS.get(ptr), color, threshold & 255, points, left, top, right, bottom, 0, 1, all);
    }
}
