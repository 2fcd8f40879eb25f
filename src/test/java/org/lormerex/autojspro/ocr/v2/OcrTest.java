/*
 * Covers the native OCR predictor's handle lifecycle and the sort order of OCR results. A
 * predictor built from a config holds a nonzero native handle, a forward pass with these arguments
 * yields an empty array, and finalize sets the handle to 0, so a second finalize must not release
 * it again; results sort by rows first.
 */
package org.lormerex.autojspro.ocr.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {
    @Test
    public void predictorRunsAndIsReleasedOnce() {
        OCRPredictorNative predictor = new OCRPredictorNative(
                new OCRPredictorNative.Config(false, 4, "LITE_POWER_HIGH", "det.nb", "rec.nb", "cls.nb"));
        assertNotEquals(0, predictor.nativePtr);
        assertEquals(0, predictor.forwardWithMat(predictor.nativePtr, 0, 1, 1, 4, 0).length);
        // After this call the handle reads 0, which is what keeps the repeated call below from
        // touching it.
        predictor.finalize();
        assertEquals(0, predictor.nativePtr);
        // the stand-in throws on a second release of the same handle
        predictor.finalize();
    }

    /**
     * Each result is a 10 by 10 box at the given corner with fixed score values, so only the
     * position decides the order.
     */
    private static OcrResult result(String words, int left, int top) {
        return new OcrResult(1f, words, new Rect(left, top, left + 10, top + 10), 0, 1f);
    }

    @Test
    public void resultsSortInReadingOrder() {
        List<OcrResult> results = new ArrayList<>(Arrays.asList(
                result("d", 5, 30), result("b", 40, 0), result("c", 0, 30), result("a", 2, 0)));
        Collections.sort(results);
        StringBuilder words = new StringBuilder();
        for (OcrResult r : results) {
            words.append(r.getWords());
        }
        assertEquals("abcd", words.toString());
    }
}
