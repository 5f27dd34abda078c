package stubs.webm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.http.FormData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the WebM upload server (https://webm.sticker-upload.example/uploadfile), which can't
 * be had: a server on 127.0.0.1 that takes the multipart field "image" (a sticker's animation, as
 * UserStickersFragment uploads it) and answers 200 with the animation converted to a VP9 WebM for a
 * Telegram video sticker (at most 512 px, 3 s, no sound). It converts with Debian's ffmpeg, found
 * on the PATH. Debian 12's ffmpeg can't decode an animated WebP, so the frames of one are taken out
 * of its ANMF chunks here (each as a still WebP, at the pack's mean frame duration) and given to
 * ffmpeg as a sequence. Without ffmpeg, or when it fails, the answer is an error (503 or 500),
 * which the app shows as its upload error. Point the app at it with
 * UserStickersFragmentKt.setWebmUploadUrl(getBaseUrl()).
 * Start (after a build): java -cp target/classes stubs.webm.WebmUploadServer [port]
 */
public class WebmUploadServer {

    private final HttpServer server;

    private WebmUploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/uploadfile", this::handle);
    }

    /** Serves on 127.0.0.1:port; port 0 picks a free one. */
    public static WebmUploadServer start(int port) throws IOException {
        WebmUploadServer s = new WebmUploadServer(port);
        s.server.start();
        return s;
    }

    /** The base URL with its trailing slash; the app adds "uploadfile". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The ffmpeg on the PATH, or null. */
    public static File findFfmpeg() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.canExecute()) return file;
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, FormData.Part> fields = FormData.read(exchange);
        FormData.Part image = fields.get("image");
        int code;
        byte[] body;
        File ffmpeg = findFfmpeg();
        if (!"POST".equals(exchange.getRequestMethod()) || image == null || image.data.length == 0) {
            code = 400;
            body = "no image".getBytes(StandardCharsets.UTF_8);
        } else if (ffmpeg == null) {
            code = 503;
            body = "no ffmpeg on this host".getBytes(StandardCharsets.UTF_8);
        } else {
            byte[] webm = convert(ffmpeg, image.data);
            code = webm != null ? 200 : 500;
            body = webm != null ? webm : "conversion failed".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "video/webm" : "text/plain");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] convert(File ffmpeg, byte[] data) throws IOException {
        File dir = Files.createTempDirectory("webm-upload").toFile();
        try {
            List<String> command = new ArrayList<>(Arrays.asList(ffmpeg.getPath(), "-y", "-loglevel", "error"));
            List<byte[]> frames = new ArrayList<>();
            int meanDuration = animatedWebpFrames(data, frames);
            if (!frames.isEmpty()) {
                for (int i = 0; i < frames.size(); i++) {
                    Files.write(new File(dir, String.format(Locale.US, "frame%04d.webp", i)).toPath(), frames.get(i));
                }
                command.addAll(Arrays.asList("-framerate", String.format(Locale.US, "%.3f", 1000.0 / Math.max(meanDuration, 1)),
                        "-i", new File(dir, "frame%04d.webp").getPath()));
            } else {
                Files.write(new File(dir, "input").toPath(), data);
                command.addAll(Arrays.asList("-i", new File(dir, "input").getPath()));
            }
            File out = new File(dir, "out.webm");
            command.addAll(Arrays.asList("-t", "3", "-vf", "scale=512:512:force_original_aspect_ratio=decrease",
                    "-c:v", "libvpx-vp9", "-pix_fmt", "yuva420p", "-an", out.getPath()));
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "ffmpeg.log")).start();
            try {
                if (!process.waitFor(60, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    return null;
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                return null;
            }
            return process.exitValue() == 0 && out.length() > 0 ? Files.readAllBytes(out.toPath()) : null;
        } finally {
            for (File f : dir.listFiles()) f.delete();
            dir.delete();
        }
    }

    /**
     * Each ANMF frame of an animated WebP as a still WebP (VP8X with its size and alpha flag, then
     * the frame's ALPH/VP8/VP8L chunks) into frames; returns the mean frame duration in ms. Frame
     * offsets are not applied: the frames are taken as full-canvas.
     */
    private static int animatedWebpFrames(byte[] b, List<byte[]> frames) {
        if (b.length < 12 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                || !new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return 0;
        long durations = 0;
        for (int pos = 12; pos + 8 <= b.length; ) {
            String fourcc = new String(b, pos, 4, StandardCharsets.US_ASCII);
            int size = le(b, pos + 4, 4);
            if (fourcc.equals("ANMF") && size >= 16 && pos + 8 + size <= b.length) {
                int p = pos + 8;
                int width = le(b, p + 6, 3) + 1;
                int height = le(b, p + 9, 3) + 1;
                durations += le(b, p + 12, 3);
                byte[] chunks = Arrays.copyOfRange(b, p + 16, p + size);
                boolean alpha = new String(chunks, 0, Math.min(4, chunks.length), StandardCharsets.US_ASCII).equals("ALPH");
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
                writeLe(frame, 4 + 18 + chunks.length, 4);
                frame.writeBytes("WEBPVP8X".getBytes(StandardCharsets.US_ASCII));
                writeLe(frame, 10, 4);
                writeLe(frame, alpha ? 0x10 : 0, 4);
                writeLe(frame, width - 1, 3);
                writeLe(frame, height - 1, 3);
                frame.writeBytes(chunks);
                frames.add(frame.toByteArray());
            }
            pos += 8 + size + (size & 1);
        }
        return frames.isEmpty() ? 0 : (int) (durations / frames.size());
    }

    private static int le(byte[] b, int pos, int bytes) {
        int value = 0;
        for (int i = bytes - 1; i >= 0; i--) value = (value << 8) | (b[pos + i] & 0xff);
        return value;
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        WebmUploadServer s = start(port);
        System.out.println(s.getBaseUrl() + "uploadfile");
    }
}
