package com.pellano.besticky;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * Kernel of lookup_filter.rs: colour-grades a photo through a LUT image, a colour cube of N³ laid out
 * as N×N tiles side by side (blue picks the tile, red the column, green the row), e.g. 512×512 for
 * N = 64. Alpha is kept.
 */
public class ScriptC_lookup_filter {
    private Allocation rsAllocationLut;

    public ScriptC_lookup_filter(RenderScript rs) {
    }

    public void set_rsAllocationLut(Allocation v) {
        rsAllocationLut = v;
    }

    public Allocation get_rsAllocationLut() {
        return rsAllocationLut;
    }

    public void forEach_root(Allocation ain, Allocation aout) {
        byte[] bytes = new byte[ain.getType().getCount() * 4];
        ain.copyTo(bytes);
        int lutW = rsAllocationLut.getType().getX(), lutH = rsAllocationLut.getType().getY();
        byte[] lut = new byte[lutW * lutH * 4];
        rsAllocationLut.copyTo(lut);
        int n = (int) Math.round(Math.cbrt((double) lutW * lutH));
        int tilesPerRow = Math.max(1, lutW / n);
        for (int i = 0; i < bytes.length; i += 4) {
            int a = bytes[i + 3] & 0xff;
            if (a == 0) continue;
            int r = Math.min(255, (bytes[i] & 0xff) * 255 / a);
            int g = Math.min(255, (bytes[i + 1] & 0xff) * 255 / a);
            int b = Math.min(255, (bytes[i + 2] & 0xff) * 255 / a);
            int ri = r * (n - 1) / 255, gi = g * (n - 1) / 255, bi = b * (n - 1) / 255;
            int x = (bi % tilesPerRow) * n + ri;
            int y = (bi / tilesPerRow) * n + gi;
            int p = (Math.min(y, lutH - 1) * lutW + Math.min(x, lutW - 1)) * 4;
            int la = lut[p + 3] & 0xff;
            for (int c = 0; c < 3; c++) {
                int v = la == 0 ? 0 : Math.min(255, (lut[p + c] & 0xff) * 255 / la);
                bytes[i + c] = (byte) (v * a / 255);
            }
        }
        aout.copyFrom(bytes);
    }
}
