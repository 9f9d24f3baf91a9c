package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the T-shirt print service (not to be reached from here), on loopback.
 * POST /api-access-point takes the multipart upload (api_key, colour, item_code, currency_code,
 * image), keeps the image and answers with the address of a product page, /product/N, which shows
 * the options and the image (/product/N/image.png).
 * Start: java -cp target/classes standin.PrintServiceServer [port, 8092]; the app's upload address
 * is Utils.PRINT_SERVICE_URL, to be set to http://localhost:PORT/api-access-point.
 */
public class PrintServiceServer {
    private static final String[] FIELDS = {"api_key", "colour", "item_code", "currency_code", "image"};
    private final HttpServer server;
    private final List<Map<String, byte[]>> orders = new ArrayList<>();

    public PrintServiceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api-access-point", this::upload);
        server.createContext("/product/", this::product);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        PrintServiceServer server = new PrintServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        server.start();
        System.out.println("Print service on http://localhost:" + server.port() + "/api-access-point");
    }

    private void upload(HttpExchange exchange) throws IOException {
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int at = type == null ? -1 : type.indexOf("boundary=");
            if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
                send(exchange, 400, "text/plain", "multipart/form-data expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> parts = parseMultipart(exchange.getRequestBody().readAllBytes(), type.substring(at + 9));
            for (String field : FIELDS) {
                if (!parts.containsKey(field)) {
                    send(exchange, 400, "text/plain", ("missing " + field).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            int id;
            synchronized (orders) {
                orders.add(parts);
                id = orders.size();
            }
            String page = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/product/" + id;
            send(exchange, 200, "text/plain", page.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void product(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring("/product/".length()).split("/");
            Map<String, byte[]> order = null;
            synchronized (orders) {
                int id = path[0].matches("\\d{1,9}") ? Integer.parseInt(path[0]) : 0;
                if (id >= 1 && id <= orders.size()) {
                    order = orders.get(id - 1);
                }
            }
            if (order == null) {
                send(exchange, 404, "text/plain", "no such product".getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 2 && path[1].equals("image.png")) {
                send(exchange, 200, "image/png", order.get("image"));
            } else {
                String html = "<html><body><h1>Your T-shirt</h1><p>Item: " + text(order, "item_code")
                        + "</p><p>Colour: " + text(order, "colour") + "</p><p>Currency: " + text(order, "currency_code")
                        + "</p><img src=\"/product/" + path[0] + "/image.png\"></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static String text(Map<String, byte[]> order, String field) {
        return new String(order.get(field), StandardCharsets.UTF_8).replace("&", "&amp;").replace("<", "&lt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits a multipart/form-data body into its parts, by the name in each part's
     * Content-Disposition header.
     */
    static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, partStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    // The part's content ends with the CRLF before the next delimiter.
                    parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                }
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
