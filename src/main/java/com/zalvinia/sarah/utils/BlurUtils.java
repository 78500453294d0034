/*
 * Captures a view into a bitmap and makes a small, blurred copy of such a picture. takeScreenShot
 * renders the view into an ARGB bitmap. blur shrinks a bitmap by SCALE and then runs PASSES rounds
 * of a horizontal and a vertical box blur over its pixel array. The two blurs ping-pong between
 * two int arrays, so each round ends back in the first array.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Screenshot and blur for the background behind dialogs.
 */
public class BlurUtils {

    /** The picture is blurred at 1/SCALE of its size (cheaper, and blurrier once scaled up). */
    private static final int SCALE = 8;
    /**
     * Half-width of the averaging window: each output pixel averages up to 2*RADIUS+1 = 7
     * neighbours along its line.
     */
    private static final int RADIUS = 3;
    private static final int PASSES = 2;

    private static final String TAG = "BlurUtils";

    /**
     * Draws the view (usually the window's decor view) into a new bitmap; null if it has no size
     * yet or there is no memory for it.
     */
    public static Bitmap takeScreenShot(View view) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            return bitmap;
        } catch (OutOfMemoryError e) {
            SarahLog.e(TAG, "No memory for a screenshot", e);
            return null;
        }
    }

    /**
     * Returns a blurred, downscaled copy of the bitmap (box blur, run a few times, on the pixels
     * in plain Java so it works off the main thread). The original is not changed.
     */
    public static Bitmap blur(Context context, Bitmap original) {
        if (original == null) {
            return null;
        }
        // Integer division gives 0 for pictures narrower or shorter than SCALE pixels, so each
        // side is clamped to at least 1. A 1080x1920 picture becomes 135x240.
        int width = Math.max(1, original.getWidth() / SCALE);
        int height = Math.max(1, original.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(original, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < PASSES; pass++) {
            // The horizontal blur writes pixels into buffer and the vertical blur writes buffer
            // back into pixels. After each pass the blurred data is therefore in pixels again,
            // which is the array setPixels reads below.
            boxBlur(pixels, buffer, width, height, RADIUS, true);
            boxBlur(buffer, pixels, width, height, RADIUS, false);
        }

        // createScaledBitmap can return the original itself when the size does not change (a 1x1
        // bitmap stays 1x1), and an immutable bitmap rejects setPixels. In either case a mutable
        // copy is written instead, so the caller's bitmap is never modified.
        Bitmap result = small.isMutable() && small != original ? small : small.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Near the edges the window is cut off at the end of the line, so n shrinks. With
                // radius 3, position 0 averages positions 0..3 (n = 4), while a position in the
                // middle averages 7 pixels.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? src[line * width + k] : src[k * width + line];
                    // The unsigned shift keeps alpha in 0..255; a signed shift would turn opaque
                    // pixels negative.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Averages of values in 0..255 stay in 0..255, so the channels can be packed back
                // together without masking.
                dst[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
