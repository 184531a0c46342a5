// Stand-in for the app's own REST server, which cannot be had here: run it with
// `java stubs/RestServer.java [port] [folder]` (8080 and target/stub-files by default, localhost only).
// GET or POST echo: the parameters and headers received, as JSON. GET files/<name>: that file's
// bytes. Multipart POST to files: saves each file part into the folder. Anything else: 404 with
// {"error_code":...,"message":...}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RestServer {
    private static File folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = new File(args.length > 1 ? args[1] : "target/stub-files");
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", RestServer::handle);
        server.start();
        System.out.println("serving http://localhost:" + port + "/ from " + folder.getAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(method + " " + exchange.getRequestURI());
        if (path.equals("/echo")) {
            Map<String, String> headers = new TreeMap<>();
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                headers.put(header.getKey(), String.join(",", header.getValue()));
            }
            String query = method.equals("POST") ? new String(body, StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery();
            send(exchange, 200, "application/json", ("{\"method\":" + quote(method) + ",\"params\":" + json(form(query))
                    + ",\"headers\":" + json(headers) + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/") && method.equals("GET")) {
            File file = new File(folder, new File(path.substring(7)).getName());
            if (file.isFile()) {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                error(exchange, 404, "no file " + file.getName());
            }
        } else if (path.equals("/files") && method.equals("POST")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.contains("boundary=")) {
                error(exchange, 400, "not a multipart body");
                return;
            }
            Map<String, String> fields = new TreeMap<>();
            Map<String, String> saved = new TreeMap<>();
            // ISO-8859-1 keeps each byte as one char, so file bytes pass through unchanged.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = attribute(head, "name");
                String fileName = attribute(head, "filename");
                if (fileName != null) {
                    File file = new File(folder, new File(fileName).getName());
                    Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                    saved.put(file.getName(), String.valueOf(file.length()));
                } else if (name != null) {
                    fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            send(exchange, 200, "application/json",
                    ("{\"saved\":" + json(saved) + ",\"fields\":" + json(fields) + "}").getBytes(StandardCharsets.UTF_8));
        } else {
            error(exchange, 404, "no such path " + path);
        }
    }

    private static String attribute(String head, String key) {
        int start = head.indexOf(" " + key + "=\"");
        return start < 0 ? null : head.substring(start + key.length() + 3, head.indexOf('"', start + key.length() + 3));
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        return params;
    }

    private static String json(Map<String, String> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.append(out.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json",
                ("{\"error_code\":" + status + ",\"message\":" + quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
