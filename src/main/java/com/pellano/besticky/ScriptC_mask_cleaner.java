package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernel of mask_cleaner.rs: turns a soft network mask into a clean one. Pixels the network is less
 * than half sure of are dropped, the others are kept whole.
 */
public class ScriptC_mask_cleaner {
    public ScriptC_mask_cleaner(RenderScript rs) {
    }

    /** Same element on both sides: an alpha mask, or an RGBA one whose alpha is cleaned. */
    public void forEach_clean(Allocation ain, Allocation aout) {
        int n = ain.getElement().getBytesSize();
        byte[] bytes = new byte[ain.getType().getCount() * n];
        ain.copyTo(bytes);
        for (int i = 0; i < bytes.length; i += n) {
            int a = bytes[i + n - 1] & 0xff;
            if (a < 128) {
                for (int c = 0; c < n; c++) bytes[i + c] = 0;
            } else {
                // premultiplied colour is brought up to full alpha
                for (int c = 0; c < n - 1; c++) bytes[i + c] = (byte) Math.min(255, (bytes[i + c] & 0xff) * 255 / a);
                bytes[i + n - 1] = (byte) 255;
            }
        }
        aout.copyFrom(bytes);
    }
}
