package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HUD vendor's HTTP server on this machine's loopback. The device check
 * (equipment/checkIsValid) is a licence-like check and always refuses; so does the soft-type change
 * (equipment/updateSoftType). The firmware release lookup (versionFileUpload/checkIsLatestRelease)
 * answers from a folder of firmware files: the newest one for the identification (header byte 10)
 * whose version (bytes 8 and 9, as main.mm) is above versionCode, served under /files/.
 */
public class VendorServer {
    private final HttpServer server;
    private final File folder;

    public VendorServer(int port, String folder) throws IOException {
        this.folder = new File(folder);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println("vendor server: " + exchange.getRequestMethod() + " " + path + " " + form);
        byte[] body;
        if (path.endsWith("/equipment/checkIsValid")) {
            body = "{\"success\":false,\"errorCode\":\"101\",\"errorMsg\":\"device not certified\"}".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/equipment/updateSoftType")) {
            body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
        } else if (path.endsWith("/versionFileUpload/checkIsLatestRelease")) {
            File newest = newest(Integer.parseInt(form.get("identification")), Double.parseDouble(form.get("versionCode")));
            body = (newest == null ? "{\"success\":true}" : "{\"success\":true,\"data\":{\"fileUrl\":\"http://127.0.0.1:" + port()
                    + "/files/" + newest.getName() + "\"}}").getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private File newest(int identification, double versionCode) throws IOException {
        File newest = null;
        double best = versionCode;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            byte[] head = Files.readAllBytes(file.toPath());
            if (head.length > 10 && (head[10] & 0xFF) == identification) {
                double version = Double.parseDouble((head[8] & 0xFF) + "." + String.format("%02d", head[9] & 0xFF));
                if (version > best) {
                    best = version;
                    newest = file;
                }
            }
        }
        return newest;
    }
}
