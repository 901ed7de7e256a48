// Stand-in for the outside class com.picassotransformations.renderscript.RSGaussianBlurTransformation:
// a Picasso Transformation that returns a Gaussian-blurred copy of the bitmap. The blur is plain
// Java on the pixels (two passes of one separable kernel), so it also computes under Robolectric.
package com.picassotransformations.renderscript;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class RSGaussianBlurTransformation implements Transformation {

    private final int mRadius;

    public RSGaussianBlurTransformation(Context context, int radius) {
        mRadius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        float[] kernel = kernel(mRadius);
        blur(pixels, pass, width, height, kernel, 1, 0);
        blur(pass, pixels, width, height, kernel, 0, 1);

        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return blurred;
    }

    @Override
    public String key() {
        return "RSGaussianBlurTransformation(radius=" + mRadius + ")";
    }

    // Normalized weights of offsets -radius..radius, with the sigma RenderScript's blur uses.
    private static float[] kernel(int radius) {
        float sigma = 0.4f * radius + 0.6f;
        float[] kernel = new float[2 * radius + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }

    // One pass along (dx, dy); samples past an edge repeat the edge pixel.
    private static void blur(int[] in, int[] out, int width, int height, float[] kernel, int dx, int dy) {
        int radius = kernel.length / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    int sx = Math.min(Math.max(x + i * dx, 0), width - 1);
                    int sy = Math.min(Math.max(y + i * dy, 0), height - 1);
                    int p = in[sy * width + sx];
                    float w = kernel[i + radius];
                    a += (p >>> 24) * w;
                    r += ((p >> 16) & 0xff) * w;
                    g += ((p >> 8) & 0xff) * w;
                    b += (p & 0xff) * w;
                }
                out[y * width + x] = (Math.round(a) << 24) | (Math.round(r) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
