/*
 * Stand-in for the app's photo and video data server. It serves the files of a data folder
 * (stubs/server-data: the album and video recommendation JSON files, placeholder images and a short
 * video) over HTTP on 127.0.0.1, byte for byte as they are; anything else answers 404. The app
 * finds it through its settings only (res/xml/default_config.xml).
 */
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoServer {
    public static final int DEFAULT_PORT = 8765;
    /** System properties that override the port and the data folder. */
    public static final String PORT_PROPERTY = "photoserver.port";
    public static final String DATA_PROPERTY = "photoserver.data";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File root;

    private PhotoServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on the port and folder the system properties give, by default 8765 and stubs/server-data. */
    public static PhotoServer start() throws IOException {
        return start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT), new File(System.getProperty(DATA_PROPERTY, "stubs/server-data")));
    }

    public static PhotoServer start(int port, File root) throws IOException {
        return new PhotoServer(port, root);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile() || !file.getPath().startsWith(root.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    /** Runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        PhotoServer server = start();
        System.out.println("PhotoServer: serving " + server.root + " on http://127.0.0.1:" + server.getPort() + "/");
    }
}
