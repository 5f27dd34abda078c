/*
 * Encodes bitmaps as a GIF89a stream, written in this order: prepareForWrite() fixes the size and
 * writes the header when the size is known, each writeFrame() appends a frame, and finishWrite()
 * writes the trailer. Within a frame, the pixels pass through buildPalette() and then
 * mapToPalette(). They are then written after a graphic control extension and an image descriptor
 * with a local colour table, and compressed by writeLzw(). Between frames the writer keeps only
 * the size and whether the header has been written.
 */
package com.pellano.besticky.render;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF that loops forever, one frame at a time, each shown for 100 ms. Every
 * frame gets its own palette of its 255 commonest colours (optionally Floyd-Steinberg dithered);
 * pixels under half alpha are transparent.
 */
public class AnimatedGIFWriter {
    private static final int FRAME_DELAY_MS = 100;
    /**
     * The last palette slot is reserved for transparency and is named in every frame's graphic
     * control extension.
     */
    private static final int TRANSPARENT_INDEX = 255;

    private final boolean dither;
    private int width;
    private int height;
    private boolean headerWritten = false;

    public AnimatedGIFWriter(boolean dither) {
        this.dither = dither;
    }

    /**
     * Width and height of -1 take the size of the first frame.
     */
    public void prepareForWrite(OutputStream os, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        headerWritten = false;
        // With a size of 0 or below, the header waits for the first frame, which supplies the
        // size.
        if (width > 0 && height > 0) writeHeader(os);
    }

    public void writeFrame(OutputStream os, Bitmap frame) throws IOException {
        if (!headerWritten) {
            if (width <= 0 || height <= 0) {
                width = frame.getWidth();
                height = frame.getHeight();
            }
            writeHeader(os);
        }
        // A frame larger than the set size is cropped to its top-left part; a smaller frame is
        // written at its own size at offset 0,0.
        int w = Math.min(width, frame.getWidth());
        int h = Math.min(height, frame.getHeight());
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] palette = buildPalette(pixels);
        byte[] indices = mapToPalette(pixels, w, h, palette);

        // graphic control extension: restore to background, transparent index, delay in 1/100 s
        os.write(new byte[]{0x21, (byte) 0xF9, 4, (byte) ((2 << 2) | 1)});
        writeShort(os, FRAME_DELAY_MS / 10);
        os.write(TRANSPARENT_INDEX);
        os.write(0);
        // image descriptor with a 256-entry local colour table
        os.write(0x2C);
        writeShort(os, 0);
        writeShort(os, 0);
        writeShort(os, w);
        writeShort(os, h);
        // 0x87 sets the local colour table flag with a size field of 7, meaning 2^(7+1) = 256
        // entries, which matches the palette array's length.
        os.write(0x87);
        for (int color : palette) {
            os.write((color >> 16) & 0xff);
            os.write((color >> 8) & 0xff);
            os.write(color & 0xff);
        }
        writeLzw(os, indices);
    }

    public void finishWrite(OutputStream os) throws IOException {
        os.write(0x3B);
        os.flush();
    }

    private void writeHeader(OutputStream os) throws IOException {
        os.write("GIF89a".getBytes("US-ASCII"));
        writeShort(os, width);
        writeShort(os, height);
        os.write(0x70); // no global colour table, 8 bits of colour resolution
        os.write(0);
        os.write(0);
        // NETSCAPE2.0 application extension: loop forever
        os.write(new byte[]{0x21, (byte) 0xFF, 11});
        os.write("NETSCAPE2.0".getBytes("US-ASCII"));
        os.write(new byte[]{3, 1, 0, 0, 0});
        headerWritten = true;
    }

    /**
     * Little-endian, as GIF requires: 300 is written as 0x2C, then 0x01.
     */
    private static void writeShort(OutputStream os, int value) throws IOException {
        os.write(value & 0xff);
        os.write((value >> 8) & 0xff);
    }

    /**
     * Keeps the top 5 bits of each channel: r=200, g=100, b=50 gives 25<<10 | 12<<5 | 6 = 25990.
     */
    private static int key15(int r, int g, int b) {
        return ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
    }

    /** 256 colours: the 255 commonest (5-bit per channel buckets, averaged), then the transparent slot. */
    private static int[] buildPalette(int[] pixels) {
        int[] count = new int[1 << 15];
        long[] sumR = new long[1 << 15], sumG = new long[1 << 15], sumB = new long[1 << 15];
        for (int c : pixels) {
            // Pixels under half alpha are skipped so they never claim a palette slot.
            if ((c >>> 24) < 128) continue;
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int k = key15(r, g, b);
            count[k]++;
            sumR[k] += r;
            sumG[k] += g;
            sumB[k] += b;
        }
        Integer[] keys = new Integer[1 << 15];
        for (int i = 0; i < keys.length; i++) keys[i] = i;
        Arrays.sort(keys, (a, b) -> Integer.compare(count[b], count[a]));
        int[] palette = new int[256];
        for (int i = 0; i < TRANSPARENT_INDEX; i++) {
            int k = keys[i];
            // With fewer than 255 used buckets, the remaining entries stay 0, as does slot 255.
            // Each filled entry is its bucket's average colour.
            if (count[k] == 0) break;
            palette[i] = (int) (sumR[k] / count[k]) << 16 | (int) (sumG[k] / count[k]) << 8 | (int) (sumB[k] / count[k]);
        }
        return palette;
    }

    private byte[] mapToPalette(int[] pixels, int w, int h, int[] palette) {
        byte[] indices = new byte[w * h];
        Map<Integer, Integer> nearest = new HashMap<>();
        // Carried error, three floats per pixel: row 0 is for the current line and row 1 is for
        // the next.
        float[][] error = dither ? new float[2][w * 3] : null;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = pixels[y * w + x];
                if ((c >>> 24) < 128) {
                    indices[y * w + x] = (byte) TRANSPARENT_INDEX;
                    continue;
                }
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                if (dither) {
                    r = clamp(r + Math.round(error[0][x * 3]));
                    g = clamp(g + Math.round(error[0][x * 3 + 1]));
                    b = clamp(b + Math.round(error[0][x * 3 + 2]));
                }
                int exact = (r << 16) | (g << 8) | b;
                // Cached by the colour after dithering, so a repeated colour skips the linear
                // search.
                Integer index = nearest.get(exact);
                if (index == null) {
                    index = nearestIndex(palette, r, g, b);
                    nearest.put(exact, index);
                }
                indices[y * w + x] = (byte) (int) index;
                if (dither) {
                    int p = palette[index];
                    float er = r - ((p >> 16) & 0xff), eg = g - ((p >> 8) & 0xff), eb = b - (p & 0xff);
                    // Floyd-Steinberg shares: 7/16 right, 3/16 down-left, 5/16 down and 1/16
                    // down-right. spread() drops any share outside the row.
                    spread(error, x + 1, 0, w, er, eg, eb, 7 / 16f);
                    spread(error, x - 1, 1, w, er, eg, eb, 3 / 16f);
                    spread(error, x, 1, w, er, eg, eb, 5 / 16f);
                    spread(error, x + 1, 1, w, er, eg, eb, 1 / 16f);
                }
            }
            if (dither) {
                // The next line's error becomes current, and the freed row is zeroed for reuse.
                float[] done = error[0];
                error[0] = error[1];
                error[1] = done;
                Arrays.fill(error[1], 0f);
            }
        }
        return indices;
    }

    private static void spread(float[][] error, int x, int row, int w, float er, float eg, float eb, float k) {
        if (x < 0 || x >= w) return;
        error[row][x * 3] += er * k;
        error[row][x * 3 + 1] += eg * k;
        error[row][x * 3 + 2] += eb * k;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    private static int nearestIndex(int[] palette, int r, int g, int b) {
        int best = 0, bestDist = Integer.MAX_VALUE;
        // Only the 255 colour slots are searched, so an opaque pixel never maps to the transparent
        // index.
        for (int i = 0; i < TRANSPARENT_INDEX; i++) {
            int p = palette[i];
            int dr = r - ((p >> 16) & 0xff), dg = g - ((p >> 8) & 0xff), db = b - (p & 0xff);
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** GIF LZW with 8-bit pixels, in data sub-blocks of at most 255 bytes. */
    private static void writeLzw(OutputStream os, byte[] indices) throws IOException {
        // Codes start at 9 bits and grow to at most 12. With 8-bit pixels, 256 is the clear code,
        // 257 ends the data and the first free code is 258.
        final int initBits = 9, maxBits = 12, maxMaxCode = 1 << maxBits;
        final int clearCode = 256, eoiCode = 257;
        os.write(8);
        LzwOutput out = new LzwOutput(os, initBits);
        Map<Integer, Integer> table = new HashMap<>();
        int freeEnt = clearCode + 2;
        out.freeEnt = freeEnt;
        out.write(clearCode, false);
        if (indices.length > 0) {
            int ent = indices[0] & 0xff;
            for (int i = 1; i < indices.length; i++) {
                int c = indices[i] & 0xff;
                // The key joins the prefix code with the next byte: prefix 65 followed by byte 66
                // gives 65<<8 | 66 = 16706.
                int key = (ent << 8) | c;
                Integer code = table.get(key);
                if (code != null) {
                    ent = code;
                    continue;
                }
                out.write(ent, false);
                ent = c;
                if (freeEnt < maxMaxCode) {
                    table.put(key, freeEnt++);
                    out.freeEnt = freeEnt;
                } else {
                    // Once codes up to 4095 are used, the table is emptied, and the clear code
                    // tells the decoder to do the same and return to 9 bits.
                    table.clear();
                    freeEnt = clearCode + 2;
                    out.freeEnt = freeEnt;
                    out.write(clearCode, true);
                }
            }
            // Emits the pending prefix; an empty frame yields only the clear and end codes.
            out.write(ent, false);
        }
        out.write(eoiCode, false);
        out.finish();
        os.write(0);
    }

    private static class LzwOutput {
        private final OutputStream os;
        private final int initBits;
        private final ByteArrayOutputStream block = new ByteArrayOutputStream();
        private int nBits;
        private int maxCode;
        private int bitBuffer = 0;
        private int bitCount = 0;
        int freeEnt;

        LzwOutput(OutputStream os, int initBits) {
            this.os = os;
            this.initBits = initBits;
            nBits = initBits;
            maxCode = (1 << nBits) - 1;
        }

        void write(int code, boolean clear) throws IOException {
            // Codes are packed low bits first and whole bytes are moved out; leftover bits wait
            // for the next code or for finish().
            bitBuffer |= code << bitCount;
            bitCount += nBits;
            while (bitCount >= 8) {
                putByte(bitBuffer & 0xff);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            if (clear) {
                nBits = initBits;
                maxCode = (1 << nBits) - 1;
            } else if (freeEnt > maxCode) {
                nBits++;
                maxCode = nBits == 12 ? 1 << 12 : (1 << nBits) - 1;
            }
        }

        void finish() throws IOException {
            if (bitCount > 0) putByte(bitBuffer & 0xff);
            bitBuffer = 0;
            bitCount = 0;
            flushBlock();
        }

        private void putByte(int b) throws IOException {
            block.write(b);
            // Each data sub-block holds at most 255 bytes and is written after its length byte by
            // flushBlock().
            if (block.size() == 255) flushBlock();
        }

        private void flushBlock() throws IOException {
            if (block.size() == 0) return;
            os.write(block.size());
            block.writeTo(os);
            block.reset();
        }
    }
}
