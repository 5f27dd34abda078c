package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernel of shadow_border.rs: the drop shadow under the outline, black at 40% of the blurred alpha.
 */
public class ScriptC_shadow_border {
    public ScriptC_shadow_border(RenderScript rs) {
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        int count = ain.getType().getCount();
        byte[] in = new byte[count];
        ain.copyTo(in);
        byte[] out = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            out[4 * i + 3] = (byte) ((in[i] & 0xff) * 2 / 5);
        }
        aout.copyFrom(out);
    }
}
