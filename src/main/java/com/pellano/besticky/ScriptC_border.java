package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernels of border.rs: the sticker's outline, from the blurred alpha of its content.
 */
public class ScriptC_border {
    private int borderColor = 0xFFFFFFFF;

    public ScriptC_border(RenderScript rs) {
    }

    public void set_borderColor(int v) {
        borderColor = v;
    }

    /** Blurred alpha to a solid outline alpha: wherever the blur reached, the outline is opaque. */
    public void forEach_alphaBorder(Allocation ain, Allocation aout) {
        byte[] bytes = new byte[ain.getType().getCount()];
        ain.copyTo(bytes);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (bytes[i] & 0xff) > 0 ? (byte) 255 : 0;
        }
        aout.copyFrom(bytes);
    }

    /** Outline alpha to the outline in borderColor (premultiplied RGBA). */
    public void forEach_toColoredBorder(Allocation ain, Allocation aout) {
        int count = ain.getType().getCount();
        byte[] in = new byte[count];
        ain.copyTo(in);
        int ca = borderColor >>> 24;
        int r = (borderColor >> 16) & 0xff, g = (borderColor >> 8) & 0xff, b = borderColor & 0xff;
        byte[] out = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            int a = (in[i] & 0xff) * ca / 255;
            out[4 * i] = (byte) (r * a / 255);
            out[4 * i + 1] = (byte) (g * a / 255);
            out[4 * i + 2] = (byte) (b * a / 255);
            out[4 * i + 3] = (byte) a;
        }
        aout.copyFrom(out);
    }
}
