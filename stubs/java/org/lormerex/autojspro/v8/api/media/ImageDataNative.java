// Stand-in for the native image data of libcvext (called from stubs/native/cvext.c): a captured image's RGBA pixels copied into an OpenCV Mat, its address the id.
package org.lormerex.autojspro.v8.api.media;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

final class ImageDataNative {
    private static final Map<Long, Mat> MATS = new ConcurrentHashMap<>();

    static long nativeToImageData(int width, int height, int pixelStride, int rowStride, ByteBuffer buffer) {
        byte[] data = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int c = 0; c < 4; c++) {
                    data[(y * width + x) * 4 + c] = buffer.get(y * rowStride + x * pixelStride + c);
                }
            }
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
        MATS.put(mat.nativeObj, mat);
        return mat.nativeObj;
    }

    static void nativeReleaseImageData(long imageId) {
        Mat mat = MATS.remove(imageId);
        if (mat != null) {
            mat.release();
        }
    }
}
