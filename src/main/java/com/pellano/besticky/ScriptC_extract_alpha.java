package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernel of extract_alpha.rs: copies the alpha of an RGBA allocation into an alpha allocation.
 */
public class ScriptC_extract_alpha {
    public ScriptC_extract_alpha(RenderScript rs) {
    }

    /** out = in.a */
    public void forEach_extractAlpha(Allocation ain, Allocation aout) {
        byte[] in = new byte[ain.getType().getCount() * 4];
        ain.copyTo(in);
        byte[] out = new byte[in.length / 4];
        for (int i = 0; i < out.length; i++) {
            out[i] = in[4 * i + 3];
        }
        aout.copyFrom(out);
    }
}
