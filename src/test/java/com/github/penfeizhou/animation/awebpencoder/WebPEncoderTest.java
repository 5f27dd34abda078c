package com.github.penfeizhou.animation.awebpencoder;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import com.github.penfeizhou.animation.loader.FileLoader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPEncoderTest {

    @Test
    public void twoFramesDecodeBack() {
        WebPEncoder encoder = new WebPEncoder();
        for (int color : new int[] {Color.RED, Color.BLUE}) {
            WebPEncoder.FrameInfo frame = new WebPEncoder.FrameBuilder().frameInfo;
            frame.bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            frame.bitmap.eraseColor(color);
            frame.duration = 100;
            encoder.addFrame(frame);
        }
        assertDecodes(encoder.build(), 32, 24, Color.RED);
    }

    @Test
    public void fromGifKeepsEveryFrame() throws Exception {
        File gif = File.createTempFile("two-frames", ".gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(gif)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int rgb : new int[] {0xff0000, 0x0000ff}) {
                BufferedImage image = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 24; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, rgb);
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }
        assertDecodes(WebPEncoder.fromGif(new FileLoader(gif.getPath())).build(), 32, 24, Color.RED);
    }

    /** Two ANMF chunks, and BitmapFactory reads the first frame back (lossy: each channel within a small margin). */
    private static void assertDecodes(byte[] webp, int width, int height, int firstColor) {
        assertEquals(2, new String(webp, StandardCharsets.ISO_8859_1).split("ANMF", -1).length - 1);
        Bitmap first = BitmapFactory.decodeByteArray(webp, 0, webp.length);
        assertEquals(width, first.getWidth());
        assertEquals(height, first.getHeight());
        int pixel = first.getPixel(width / 2, height / 2);
        for (int shift : new int[] {0, 8, 16, 24}) {
            assertEquals(firstColor >>> shift & 0xff, pixel >>> shift & 0xff, 8);
        }
    }
}
