package stubs.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the app's content server (the CDN behind Utilities.getUrl()), which can't be had:
 * a static file server on 127.0.0.1 that serves a folder of the same layout, by default
 * stubs/content (templatePacks/, preparedPacks/, stickerImagePacks/ with b.md5, the zipped
 * sqlite and the per-pack files). Point the app at it with Utilities.setUrl(getBaseUrl()).
 * Start: java stubs/src/main/java/stubs/content/ContentServer.java [folder] [port]
 */
public class ContentServer {

    private final HttpServer server;
    private final File root;

    private ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Serves root on 127.0.0.1:port; port 0 picks a free one. */
    public static ContentServer start(File root, int port) throws IOException {
        ContentServer s = new ContentServer(root, port);
        s.server.start();
        return s;
    }

    /** The base URL with its trailing slash, as Utilities.setUrl takes it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path).getCanonicalFile();
        boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getPath().startsWith(root.getPath() + File.separator);
        if (!found) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ContentServer s = start(root, port);
        System.out.println(s.getBaseUrl());
    }
}
