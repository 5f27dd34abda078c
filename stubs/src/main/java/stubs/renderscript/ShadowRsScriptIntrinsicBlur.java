package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the RenderScript Gaussian blur intrinsic, which computes nothing under Robolectric.
 * It blurs the bytes kept by {@link ShadowRsAllocation}, each channel on its own, with the
 * intrinsic's radius rule (sigma = 0.4 * radius + 0.6, the kernel reaching radius pixels out).
 */
@Implements(ScriptIntrinsicBlur.class)
public class ShadowRsScriptIntrinsicBlur {
    private float radius = 5f;
    private Allocation input;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new android.renderscript.RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    @Implementation
    protected void setInput(Allocation ain) {
        input = ain;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        int w = input.getType().getX(), h = input.getType().getY();
        int n = input.getElement().getBytesSize();
        byte[] src = new byte[w * h * n];
        input.copyTo(src);

        int r = (int) Math.ceil(radius);
        double sigma = 0.4 * radius + 0.6;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;

        float[] tmp = new float[w * h * n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < n; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int xx = Math.min(w - 1, Math.max(0, x + k));
                        v += kernel[k + r] * (src[(y * w + xx) * n + c] & 0xff);
                    }
                    tmp[(y * w + x) * n + c] = v;
                }
            }
        }
        byte[] out = new byte[w * h * n];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int c = 0; c < n; c++) {
                    float v = 0;
                    for (int k = -r; k <= r; k++) {
                        int yy = Math.min(h - 1, Math.max(0, y + k));
                        v += kernel[k + r] * tmp[(yy * w + x) * n + c];
                    }
                    out[(y * w + x) * n + c] = (byte) Math.min(255, Math.round(v));
                }
            }
        }
        aout.copyFrom(out);
    }
}
