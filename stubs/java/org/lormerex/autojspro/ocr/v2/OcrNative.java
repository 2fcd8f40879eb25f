// Stand-in for the OCR engine of libocrautojspro (called from stubs/native/ocrautojspro.c): a predictor handle that runs and finds no text.
package org.lormerex.autojspro.ocr.v2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class OcrNative {
    private static final Set<Long> PREDICTORS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong NEXT = new AtomicLong(1);

    static long init(String detModelFilename, String recModelFilename, String clsModelFilename, int useOpencl, int threadNum, String cpuMode) {
        long ctx = NEXT.getAndIncrement();
        PREDICTORS.add(ctx);
        return ctx;
    }

    static void release(long ctx) {
        if (!PREDICTORS.remove(ctx)) {
            throw new IllegalStateException("predictor " + ctx + " released twice");
        }
    }

    static float[] forwardWithMat(long ctx, long addr, int width, int height, int channels, int flag) {
        if (!PREDICTORS.contains(ctx)) {
            throw new IllegalStateException("no predictor " + ctx);
        }
        return new float[0];
    }
}
