package versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the version server, which can't be had here: serves on 127.0.0.1 the files of stubs/server/files,
 * each under its name: the version answer (version.json), the APK that it names (app.apk) and a picture (picture.png).
 * A run or a test may put another answer under a path.
 */
public class VersionServer {

    public static final int PORT = 16911;
    private static final File FILES = new File("stubs/server/files");

    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer mServer;

    public VersionServer() throws IOException {
        reset();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = mFiles.get(exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        mServer.start();
    }

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    /**
     * Serves the files of stubs/server/files again, and nothing else.
     */
    public void reset() throws IOException {
        mFiles.clear();
        for (File file : FILES.listFiles()) {
            mFiles.put("/" + file.getName(), Files.readAllBytes(file.toPath()));
        }
    }

    public void put(String path, byte[] body) {
        mFiles.put(path, body);
    }

    public void stop() {
        mServer.stop(0);
    }
}
