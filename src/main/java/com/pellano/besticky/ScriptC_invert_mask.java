package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernels of invert_mask.rs, between a keep-mask (alpha 255 = the photo is kept) and the tinted
 * overlay the editors draw over the photo (opaque where the photo is removed).
 */
public class ScriptC_invert_mask {
    private int maskColor = 0;

    public ScriptC_invert_mask(RenderScript rs) {
    }

    public void invoke_setMaskColor(int color) {
        maskColor = color;
    }

    /** Keep-mask (alpha) to overlay (RGBA): out.a = 255 - in, no colour yet. */
    public void forEach_invert(Allocation ain, Allocation aout) {
        int count = ain.getType().getCount();
        byte[] in = new byte[count];
        ain.copyTo(in);
        byte[] out = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            out[4 * i + 3] = (byte) (255 - (in[i] & 0xff));
        }
        aout.copyFrom(out);
    }

    /**
     * Tints an overlay with the mask colour: every covered pixel takes that colour, its alpha capped
     * at the colour's alpha, so running it again (on each mode switch) changes nothing.
     */
    public void forEach_color(Allocation ain, Allocation aout) {
        byte[] bytes = new byte[ain.getType().getCount() * 4];
        ain.copyTo(bytes);
        int colorAlpha = maskColor >>> 24;
        int r = (maskColor >> 16) & 0xff, g = (maskColor >> 8) & 0xff, b = maskColor & 0xff;
        for (int i = 0; i < bytes.length; i += 4) {
            int a = Math.min(bytes[i + 3] & 0xff, colorAlpha);
            bytes[i] = (byte) (r * a / 255);
            bytes[i + 1] = (byte) (g * a / 255);
            bytes[i + 2] = (byte) (b * a / 255);
            bytes[i + 3] = (byte) a;
        }
        aout.copyFrom(bytes);
    }

    /**
     * Overlay (RGBA) back to a keep-mask (alpha): a clear pixel is kept whole, a pixel covered at the
     * tint's alpha (strokes included) is removed, in between in proportion.
     */
    public void forEach_revert(Allocation ain, Allocation aout) {
        int count = ain.getType().getCount();
        byte[] in = new byte[count * 4];
        ain.copyTo(in);
        int colorAlpha = maskColor >>> 24;
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            int a = in[4 * i + 3] & 0xff;
            int removed = colorAlpha == 0 ? (a > 0 ? 255 : 0) : Math.min(255, a * 255 / colorAlpha);
            out[i] = (byte) (255 - removed);
        }
        aout.copyFrom(out);
    }
}
