/*
 * Checks colour search and the bitmap copy in the image-processing helper on a Mat that is passed
 * by its native address as a string. A 20 by 10 opaque black RGBA mat gets red pixels at (5,3),
 * (7,3) and (14,8) and green at (8,3). Single-colour searches test region bounds and the
 * threshold, multi-colour searches test offset patterns and which match is returned, and the
 * bitmap copy must keep every painted colour where it was.
 */
package org.lormerex.autojspro.v8.api.global;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgprocTest {
    /**
     * Colours are ARGB ints; the paint helper takes the red, green and blue bytes from them.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00;

    private static void paint(Mat mat, int x, int y, int color) {
        // Mat.put takes row then column, so y comes first; channels go in as R, G, B taken from
        // the ARGB bytes, with alpha forced to 255.
        mat.put(y, x, new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) 255});
    }

    private static void assertPoint(int x, int y, Point p) {
        assertEquals(new Point(x, y), p);
    }

    @Test
    public void searchesAndCopiesAPaintedMat() {
        V8LormeRexGlobal.Imgproc imgproc = new V8LormeRexGlobal.Imgproc();
        imgproc.initIfNeeded();
        Mat mat = new Mat(10, 20, CvType.CV_8UC4, new Scalar(0, 0, 0, 255));
        paint(mat, 5, 3, RED);
        paint(mat, 7, 3, RED);
        paint(mat, 8, 3, GREEN);
        paint(mat, 14, 8, RED);
        // The helper methods identify the mat by the decimal string of its native address rather
        // than by the Mat object.
        String m = String.valueOf(mat.nativeObj);

        assertPoint(5, 3, imgproc.findColorOfMat(m, 0, 0, 20, 10, RED, 255));
        // Starting at x 6 skips (5,3) and finds the next red at (7,3); starting at row 4 with 14
        // as the x bound leaves out all three reds.
        assertPoint(7, 3, imgproc.findColorOfMat(m, 6, 0, 20, 10, RED, 255));
        assertPoint(-1, -1, imgproc.findColorOfMat(m, 0, 4, 14, 10, RED, 255));
        // 0xF0 is 15 away from 0xFF in red
        assertPoint(-1, -1, imgproc.findColorOfMat(m, 0, 0, 20, 10, 0xFFF00000, 241));
        // The allowed difference works out as 255 minus the threshold: 240 lets the gap of 15
        // match, while 241 allows only 14.
        assertPoint(5, 3, imgproc.findColorOfMat(m, 0, 0, 20, 10, 0xFFF00000, 240));

        // The offset (1,0) needs green one pixel right of a red base, which only (7,3) has; adding
        // red at (0,1) below matches nowhere.
        assertPoint(7, 3, imgproc.findMultiColorsOfMat(m, RED, new Object[]{1, 0, GREEN}, 0, 0, 20, 10, 255, 0, 1));
        assertPoint(-1, -1, imgproc.findMultiColorsOfMat(m, RED, new Object[]{1, 0, GREEN, 0, 1, RED}, 0, 0, 20, 10, 255, 0, 1));
        // With no offsets only the base colour counts, and the two trailing arguments change which
        // of the three reds is reported, as these three results pin down.
        assertPoint(14, 8, imgproc.findMultiColorsOfMat(m, RED, new Object[0], 0, 0, 20, 10, 255, 1, 1));
        assertPoint(7, 3, imgproc.findMultiColorsOfMat(m, RED, new Object[0], 0, 0, 20, 10, 255, 2, 1));
        assertPoint(14, 8, imgproc.findMultiColorsOfMat(m, RED, new Object[0], 0, 0, 20, 10, 255, 0, 2));

        // The copy must keep red and green at the same coordinates and leave the background opaque
        // black.
        Bitmap bitmap = imgproc.matToBitmap(m, 20, 10);
        assertEquals(RED, bitmap.getPixel(5, 3));
        assertEquals(GREEN, bitmap.getPixel(8, 3));
        assertEquals(0xFF000000, bitmap.getPixel(0, 0));
        mat.release();
    }
}
