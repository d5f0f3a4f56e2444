/*
 * A per-pixel filter that mixes each source pixel, by weight k, with the matching pixel of a
 * second image, or with black when no second image is given.
 */
package ru.mivavo.fs1menu;

import java.awt.image.RGBImageFilter;

class ImageFilter extends RGBImageFilter {
    private float k;
    private int[] p2;
    private int scansize;

    /**
     * Constructs image filter.
     */
    ImageFilter(int[] p2, int scansize, float k) {
        this.p2 = p2;
        this.scansize = scansize;
        this.k = k;
    }

    public int filterRGB(int x, int y, int p1) {
        // Pixels that fall outside the second image's array pass through unchanged.
        if (p2 != null && y * scansize + x >= p2.length) return p1;
        if (p2 == null) {
            return averageColor(p1, 0, k);
        }
        //using blend colors:
        return averageColor(p1, p2[y * scansize + x], k);
    }

    /**
     * Blends the color channels; alpha is taken from the first color.
     */
    static int averageColor(int rgb1, int rgb2, float k1) {
        int a1 = rgb1 >> 24 & 255, r1 = rgb1 >> 16 & 255, g1 = rgb1 >> 8 & 255, b1 = rgb1 >> 0 & 255;
        int r2 = rgb2 >> 16 & 255, g2 = rgb2 >> 8 & 255, b2 = rgb2 >> 0 & 255;
        // Example: a red channel of 200 blended toward black with k 0.15 gives (int)(200 * 0.85) =
        // 170.
        return a1 << 24 |
                ((int) (r1 * (1f - k1) + r2 * k1) & 255) << 16 |
                ((int) (g1 * (1f - k1) + g2 * k1) & 255) << 8 |
                ((int) (b1 * (1f - k1) + b2 * k1) & 255) << 0;
    }
}
