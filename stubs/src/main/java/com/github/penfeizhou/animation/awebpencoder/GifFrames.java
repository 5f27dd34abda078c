// Part of the awebpencoder stand-in (see WebPEncoder): a small GIF decoder for fromGif(). android.graphics.Movie has
// no natives under Robolectric and ImageDecoder gives no per-frame access, so the frames are LZW-decoded here.
package com.github.penfeizhou.animation.awebpencoder;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a whole GIF into full-canvas ARGB frames: decode() reads the stream into memory, and
 * frames() walks its blocks with one read position, pos, shared by u8(), u16(), colorTable() and
 * subBlocks(). A graphic control extension sets the delay, disposal and transparent index for the
 * next image only, and they are reset after it. Each image is LZW-decoded by lzw(), its rows are
 * put in order by interlacedRow() and painted onto one shared canvas, and a bitmap made from that
 * canvas becomes a Frame lasting delay × 10 ms. Disposal 2 then clears the image's rectangle to
 * transparent, and disposal 3 restores the canvas saved before drawing. Reads past the end of the
 * data give 0 rather than failing.
 */
final class GifFrames {
    static final class Frame {
        final Bitmap bitmap;
        final int durationMs;

        Frame(Bitmap bitmap, int durationMs) {
            this.bitmap = bitmap;
            this.durationMs = durationMs;
        }
    }

    private final byte[] data;
    private int pos;

    private GifFrames(byte[] data) {
        this.data = data;
    }

    /** Each frame composited onto the canvas (transparent where nothing was drawn), as a canvas-sized bitmap. */
    static List<Frame> decode(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) all.write(buf, 0, n);
        return new GifFrames(all.toByteArray()).frames();
    }

    private List<Frame> frames() throws IOException {
        String signature = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) throw new IOException("not a GIF");
        pos = 6;
        int width = u16(), height = u16(), packed = u8();
        pos += 2; // background color index (shown as transparent), pixel aspect ratio
        int[] globalColors = (packed & 0x80) != 0 ? colorTable(2 << (packed & 7)) : null;

        int[] canvas = new int[width * height];
        List<Frame> frames = new ArrayList<>();
        int delay = 0, disposal = 0, transparent = -1;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x3B) break; // trailer
            if (block == 0x21) {
                int label = u8();
                if (label == 0xF9) { // graphic control extension
                    pos++; // block size (4)
                    int flags = u8();
                    delay = u16();
                    int index = u8();
                    disposal = (flags >> 2) & 7;
                    transparent = (flags & 1) != 0 ? index : -1;
                }
                subBlocks(null);
            } else if (block == 0x2C) {
                int left = u16(), top = u16(), w = u16(), h = u16(), flags = u8();
                int[] colors = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : globalColors;
                int minCodeSize = u8();
                ByteArrayOutputStream lzw = new ByteArrayOutputStream();
                subBlocks(lzw);
                byte[] indexes = lzw(lzw.toByteArray(), minCodeSize, w * h);

                int[] saved = disposal == 3 ? canvas.clone() : null;
                for (int i = 0; i < h; i++) {
                    int y = top + ((flags & 0x40) != 0 ? interlacedRow(i, h) : i);
                    if (y >= height) continue;
                    for (int x = 0; x < w && left + x < width; x++) {
                        int index = indexes[i * w + x] & 0xff;
                        if (index != transparent && colors != null && index < colors.length) {
                            canvas[y * width + left + x] = colors[index];
                        }
                    }
                }
                frames.add(new Frame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay * 10));
                if (disposal == 2) {
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        Arrays.fill(canvas, y * width + left, y * width + Math.min(left + w, width), 0);
                    }
                } else if (saved != null) {
                    canvas = saved;
                }
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                throw new IOException("bad GIF block 0x" + Integer.toHexString(block));
            }
        }
        return frames;
    }

    /** Row of the i-th stored row of an interlaced image: passes every 8th from 0, every 8th from 4, every 4th from 2, every 2nd from 1. */
    private static int interlacedRow(int i, int h) {
        int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
        if (i < pass1) return i * 8;
        i -= pass1;
        if (i < pass2) return 4 + i * 8;
        i -= pass2;
        if (i < pass3) return 2 + i * 4;
        return 1 + (i - pass3) * 2;
    }

    /** Decodes GIF LZW (variable code size, LSB-first codes) into pixelCount color indexes. */
    private static byte[] lzw(byte[] in, int minCodeSize, int pixelCount) {
        byte[] out = new byte[pixelCount];
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int clear = 1 << minCodeSize, end = clear + 1;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        int codeSize = minCodeSize + 1, next = clear + 2, previous = -1;
        byte first = 0;
        int bits = 0, bitCount = 0, inPos = 0, outPos = 0;
        while (outPos < pixelCount) {
            while (bitCount < codeSize && inPos < in.length) {
                bits |= (in[inPos++] & 0xff) << bitCount;
                bitCount += 8;
            }
            if (bitCount < codeSize) break; // data ran out
            int code = bits & ((1 << codeSize) - 1);
            bits >>>= codeSize;
            bitCount -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                previous = -1;
                continue;
            }
            if (code == end) break;
            if (previous == -1) {
                if (code >= clear) break; // corrupt
                first = suffix[code];
                out[outPos++] = first;
                previous = code;
                continue;
            }
            if (code > next) break; // corrupt
            int current = code, top = 0;
            if (code == next) { // the code being defined: previous string + its own first byte
                stack[top++] = first;
                code = previous;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            if (next < 4096) {
                prefix[next] = previous;
                suffix[next] = first;
                next++;
                if (next == 1 << codeSize && codeSize < 12) codeSize++;
            }
            previous = current;
            while (top > 0 && outPos < pixelCount) out[outPos++] = stack[--top];
        }
        return out;
    }

    private int[] colorTable(int size) {
        int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            colors[i] = 0xFF000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return colors;
    }

    /** Data sub-blocks up to the empty one, appended to out (or skipped when out is null). */
    private void subBlocks(ByteArrayOutputStream out) {
        for (int size; (size = u8()) > 0; pos += size) {
            if (out != null) out.write(data, pos, Math.min(size, data.length - pos));
        }
    }

    private int u8() {
        return pos < data.length ? data[pos++] & 0xff : 0;
    }

    private int u16() {
        return u8() | u8() << 8;
    }
}
