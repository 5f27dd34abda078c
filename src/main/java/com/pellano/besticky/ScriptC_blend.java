package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernel of blend.rs: puts the outline (in place in the second allocation) over the shadow (the
 * first), premultiplied source-over.
 */
public class ScriptC_blend {
    public ScriptC_blend(RenderScript rs) {
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        int count = ain.getType().getCount() * 4;
        byte[] under = new byte[count];
        byte[] over = new byte[count];
        ain.copyTo(under);
        aout.copyTo(over);
        for (int i = 0; i < count; i += 4) {
            int overAlpha = over[i + 3] & 0xff;
            for (int c = 0; c < 4; c++) {
                over[i + c] = (byte) Math.min(255, (over[i + c] & 0xff) + (under[i + c] & 0xff) * (255 - overAlpha) / 255);
            }
        }
        aout.copyFrom(over);
    }
}
