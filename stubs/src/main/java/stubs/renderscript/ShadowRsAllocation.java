package stubs.renderscript;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the RenderScript driver's memory under Robolectric, which runs RenderScript without
 * keeping any data (every copy is a no-op). This shadow keeps each allocation's bytes so the app's
 * script classes can compute on them. Like a device, an RGBA allocation holds premultiplied RGBA
 * bytes and an alpha allocation one byte a pixel. Registered in src/test/resources/robolectric.properties.
 */
@Implements(Allocation.class)
public class ShadowRsAllocation {
    @RealObject private Allocation real;
    private byte[] data;

    private byte[] data() {
        if (data == null) data = new byte[real.getType().getCount() * real.getElement().getBytesSize()];
        return data;
    }

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Element e = b.getConfig() == Bitmap.Config.ALPHA_8 ? Element.A_8(rs) : Element.RGBA_8888(rs);
        Type t = new Type.Builder(rs, e).setX(b.getWidth()).setY(b.getHeight()).create();
        Allocation a = Allocation.createTyped(rs, t, mips, usage);
        a.copyFrom(b);
        return a;
    }

    @Implementation
    protected void copyTo(byte[] d) {
        System.arraycopy(data(), 0, d, 0, Math.min(d.length, data().length));
    }

    @Implementation
    protected void copyFrom(byte[] d) {
        System.arraycopy(d, 0, data(), 0, Math.min(d.length, data().length));
    }

    @Implementation
    protected void copyFrom(Bitmap b) {
        int n = real.getElement().getBytesSize(), w = b.getWidth();
        byte[] d = data();
        for (int i = 0; i < d.length / n; i++) {
            int c = b.getPixel(i % w, i / w);
            int a = c >>> 24;
            if (n == 1) {
                d[i] = (byte) a;
                continue;
            }
            d[4 * i] = (byte) (Color.red(c) * a / 255);
            d[4 * i + 1] = (byte) (Color.green(c) * a / 255);
            d[4 * i + 2] = (byte) (Color.blue(c) * a / 255);
            d[4 * i + 3] = (byte) a;
        }
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        int n = real.getElement().getBytesSize(), w = b.getWidth();
        byte[] d = data();
        for (int i = 0; i < d.length / n; i++) {
            int c;
            if (n == 1) {
                c = (d[i] & 0xff) << 24;
            } else {
                int a = d[4 * i + 3] & 0xff;
                c = a == 0 ? 0 : Color.argb(a, unpremultiply(d[4 * i], a),
                        unpremultiply(d[4 * i + 1], a), unpremultiply(d[4 * i + 2], a));
            }
            b.setPixel(i % w, i / w, c);
        }
    }

    private static int unpremultiply(byte v, int a) {
        return Math.min(255, ((v & 0xff) * 255 + a / 2) / a);
    }
}
