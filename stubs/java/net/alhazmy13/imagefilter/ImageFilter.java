package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

/**
 * Stand-in for ImageFilter of the net.alhazmy13 imagefilter Android library, which no registry
 * here serves. It holds only what the app calls: applyFilter with Filter.SHARPEN or Filter.HDR,
 * which returns a new ARGB_8888 bitmap of the same size and leaves the input untouched.
 */
public class ImageFilter {

    public enum Filter {
        SHARPEN,
        HDR
    }

    public static Bitmap applyFilter(Bitmap source, Filter filter) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] output = filter == Filter.HDR ? hdr(pixels, width, height) : sharpen(pixels, width, height);

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(output, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * 3x3 sharpening kernel: 5 times the pixel minus its four direct neighbours (the border pixel
     * stands in for a missing neighbour). Alpha is kept.
     */
    private static int[] sharpen(int[] pixels, int width, int height) {
        int[] output = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int n = pixels[Math.max(y - 1, 0) * width + x];
                int s = pixels[Math.min(y + 1, height - 1) * width + x];
                int w = pixels[y * width + Math.max(x - 1, 0)];
                int e = pixels[y * width + Math.min(x + 1, width - 1)];
                int argb = c & 0xFF000000;
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int v = 5 * channel(c, shift) - channel(n, shift) - channel(s, shift)
                            - channel(w, shift) - channel(e, shift);
                    argb |= clamp(v) << shift;
                }
                output[y * width + x] = argb;
            }
        }
        return output;
    }

    /**
     * HDR-like tone mapping per channel: the large-scale tone (a box blur over about 1/16 of the
     * smaller side) is pulled towards mid grey, lifting shadows and taming highlights, while the
     * local detail around it is doubled, and a mild global contrast is added on top.
     */
    private static int[] hdr(int[] pixels, int width, int height) {
        int radius = Math.max(1, Math.min(width, height) / 16);
        int[] output = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            output[i] = pixels[i] & 0xFF000000;
        }
        int[] values = new int[pixels.length];
        int[] blurred = new int[pixels.length];
        for (int shift = 16; shift >= 0; shift -= 8) {
            for (int i = 0; i < pixels.length; i++) {
                values[i] = channel(pixels[i], shift);
            }
            boxBlur(values, blurred, width, height, radius);
            for (int i = 0; i < pixels.length; i++) {
                double base = 128 + (blurred[i] - 128) * 0.75;
                double v = base + (values[i] - blurred[i]) * 2.0;
                v = 128 + (v - 128) * 1.15;
                output[i] |= clamp((int) Math.round(v)) << shift;
            }
        }
        return output;
    }

    /**
     * Mean over a (2 * radius + 1) square window clipped to the image, done as a horizontal then a
     * vertical running sum.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius) {
        int[] temp = new int[in.length];
        for (int y = 0; y < height; y++) {
            int sum = 0;
            int count = 0;
            for (int x = 0; x <= Math.min(radius, width - 1); x++) {
                sum += in[y * width + x];
                count++;
            }
            for (int x = 0; x < width; x++) {
                temp[y * width + x] = sum / count;
                int add = x + radius + 1;
                int remove = x - radius;
                if (add < width) {
                    sum += in[y * width + add];
                    count++;
                }
                if (remove >= 0) {
                    sum -= in[y * width + remove];
                    count--;
                }
            }
        }
        for (int x = 0; x < width; x++) {
            int sum = 0;
            int count = 0;
            for (int y = 0; y <= Math.min(radius, height - 1); y++) {
                sum += temp[y * width + x];
                count++;
            }
            for (int y = 0; y < height; y++) {
                out[y * width + x] = sum / count;
                int add = y + radius + 1;
                int remove = y - radius;
                if (add < height) {
                    sum += temp[add * width + x];
                    count++;
                }
                if (remove >= 0) {
                    sum -= temp[remove * width + x];
                    count--;
                }
            }
        }
    }

    private static int channel(int argb, int shift) {
        return (argb >> shift) & 0xFF;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
