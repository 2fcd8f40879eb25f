// Stand-in for OpenCV's Android Utils: nMatToBitmap2 copies a CV_8U Mat (RGBA, RGB or grey) into a Bitmap of its size.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    private static void nMatToBitmap2(long matAddr, Bitmap bitmap, boolean premultiplyAlpha) {
        // The caller owns the native Mat, so this wrapper must not delete it when collected.
        Mat mat = new Mat(matAddr) {
            @Override
            protected void finalize() {
            }
        };
        int w = mat.cols(), h = mat.rows(), c = mat.channels();
        byte[] data = new byte[w * h * c];
        mat.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * c;
            int r = data[o] & 255;
            int g = c < 3 ? r : data[o + 1] & 255;
            int b = c < 3 ? r : data[o + 2] & 255;
            int a = c == 4 ? data[o + 3] & 255 : 255;
            pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
