// Stand-in for penfeizhou's awebpencoder (not served by Maven Central). Writes a real animated WebP: RIFF/VP8X/ANIM and
// one ANMF per frame holding that frame's VP8/VP8L (+ALPH) chunks as encoded by the platform's Bitmap.compress.
package com.github.penfeizhou.animation.awebpencoder;

import android.graphics.Bitmap;
import android.os.Build;
import com.github.penfeizhou.animation.loader.Loader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebPEncoder {
    /** Lossy quality, 0..100, given to Bitmap.compress for each frame. */
    public int quality = 80;
    /** ARGB color written to the ANIM chunk. */
    public int bgColor;

    private final List<FrameInfo> frames = new ArrayList<>();

    public static class FrameInfo {
        public Bitmap bitmap;
        /** Offset on the canvas; WebP stores offsets halved, so an odd value is rounded down to even. */
        public int frameX;
        public int frameY;
        /** Milliseconds. */
        public int duration;
        /** true: alpha-blend onto the canvas; false: replace the frame's rectangle. */
        public boolean blending;
        /** true: clear the frame's rectangle to the background after it is shown. */
        public boolean disposal;
    }

    public static class FrameBuilder {
        public final FrameInfo frameInfo = new FrameInfo();
    }

    public WebPEncoder addFrame(FrameInfo frameInfo) {
        frames.add(frameInfo);
        return this;
    }

    /** Every frame of the GIF, composited to full canvas size, with the GIF's delays. */
    public static WebPEncoder fromGif(Loader loader) {
        WebPEncoder encoder = new WebPEncoder();
        try (InputStream in = loader.obtain().toInputStream()) {
            for (GifFrames.Frame f : GifFrames.decode(in)) {
                FrameInfo info = new FrameInfo();
                info.bitmap = f.bitmap;
                info.duration = f.durationMs;
                encoder.addFrame(info);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return encoder;
    }

    public byte[] build() {
        int canvasWidth = 1, canvasHeight = 1;
        boolean alpha = false;
        List<byte[]> images = new ArrayList<>();
        for (FrameInfo f : frames) {
            canvasWidth = Math.max(canvasWidth, f.frameX + f.bitmap.getWidth());
            canvasHeight = Math.max(canvasHeight, f.frameY + f.bitmap.getHeight());
            byte[] image = imageChunks(f.bitmap);
            alpha |= hasAlpha(image);
            images.add(image);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        write(body, ascii("WEBP"));

        ByteArrayOutputStream vp8x = new ByteArrayOutputStream();
        vp8x.write((alpha ? 0x10 : 0) | 0x02); // alpha, animation
        le(vp8x, 0, 3);
        le(vp8x, canvasWidth - 1, 3);
        le(vp8x, canvasHeight - 1, 3);
        chunk(body, "VP8X", vp8x.toByteArray());

        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        anim.write(bgColor & 0xff);          // blue
        anim.write((bgColor >> 8) & 0xff);   // green
        anim.write((bgColor >> 16) & 0xff);  // red
        anim.write((bgColor >>> 24) & 0xff); // alpha
        le(anim, 0, 2); // loop count: forever
        chunk(body, "ANIM", anim.toByteArray());

        for (int i = 0; i < frames.size(); i++) {
            FrameInfo f = frames.get(i);
            ByteArrayOutputStream anmf = new ByteArrayOutputStream();
            le(anmf, f.frameX / 2, 3);
            le(anmf, f.frameY / 2, 3);
            le(anmf, f.bitmap.getWidth() - 1, 3);
            le(anmf, f.bitmap.getHeight() - 1, 3);
            le(anmf, f.duration, 3);
            anmf.write((f.blending ? 0 : 0x02) | (f.disposal ? 0x01 : 0));
            write(anmf, images.get(i));
            chunk(body, "ANMF", anmf.toByteArray());
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, "RIFF", body.toByteArray());
        return out.toByteArray();
    }

    /** The ALPH/VP8/VP8L chunks of the still WebP that Bitmap.compress writes, without its RIFF header and VP8X. */
    private byte[] imageChunks(Bitmap bitmap) {
        ByteArrayOutputStream still = new ByteArrayOutputStream();
        @SuppressWarnings("deprecation")
        Bitmap.CompressFormat format = Build.VERSION.SDK_INT >= 30 ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        if (!bitmap.compress(format, quality, still)) throw new IllegalStateException("WebP compression failed");
        byte[] b = still.toByteArray();
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        for (int pos = 12; pos + 8 <= b.length; ) { // past "RIFF" size "WEBP"
            String fourcc = new String(b, pos, 4, StandardCharsets.US_ASCII);
            int size = le32(b, pos + 4);
            int padded = 8 + size + (size & 1);
            if (fourcc.equals("ALPH") || fourcc.equals("VP8 ") || fourcc.equals("VP8L")) {
                chunks.write(b, pos, Math.min(padded, b.length - pos));
            }
            pos += padded;
        }
        return chunks.toByteArray();
    }

    /** An ALPH chunk, or a VP8L chunk whose header has alpha_is_used set (bit 28 after its 0x2f signature). */
    private static boolean hasAlpha(byte[] chunks) {
        for (int pos = 0; pos + 8 <= chunks.length; pos += 8 + le32(chunks, pos + 4) + (le32(chunks, pos + 4) & 1)) {
            String fourcc = new String(chunks, pos, 4, StandardCharsets.US_ASCII);
            if (fourcc.equals("ALPH")) return true;
            if (fourcc.equals("VP8L") && pos + 13 <= chunks.length && (le32(chunks, pos + 9) & (1 << 28)) != 0) return true;
        }
        return false;
    }

    private static int le32(byte[] b, int pos) {
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    private static void chunk(ByteArrayOutputStream out, String fourcc, byte[] payload) {
        write(out, ascii(fourcc));
        le(out, payload.length, 4);
        write(out, payload);
        if ((payload.length & 1) != 0) out.write(0);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) { // writeBytes() is API 33 on Android
        out.write(bytes, 0, bytes.length);
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
