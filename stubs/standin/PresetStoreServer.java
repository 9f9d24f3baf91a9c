package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the preset store (a Firebase project that can't be had here), on loopback. It
 * serves what FirebaseController reads, computed from a folder of PNGs laid out as
 * TYPE/CATEGORY/NAME.png (stubs/presets):
 * categories/TYPE, images/TYPE/CATEGORY, url/TYPE/CATEGORY/NAME.png, full/TYPE/CATEGORY/NAME.png,
 * zips/categories/CATEGORY.zip (CATEGORY.png: its first image) and zips/pages/CATEGORY_PAGE.zip
 * (the page's 32 images as NAME.png).
 * Start: java -cp target/classes standin.PresetStoreServer [port, 8091] [folder, stubs/presets]
 */
public class PresetStoreServer {
    static final int PAGE_SIZE = 32;
    private final HttpServer server;
    private final File root;

    public PresetStoreServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        File root = new File(args.length > 1 ? args[1] : "stubs/presets");
        new PresetStoreServer(port, root).start();
        System.out.println("Preset store on http://localhost:" + port + "/ serving " + root.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            String[] parts = path.substring(1).split("/");
            switch (parts[0]) {
                case "categories":
                    if (parts.length == 2) {
                        send(exchange, "application/json", categories(parts[1]));
                        return;
                    }
                    break;
                case "images":
                    if (parts.length == 3) {
                        send(exchange, "application/json", images(parts[1], parts[2]));
                        return;
                    }
                    break;
                case "url":
                    if (parts.length == 4 && image(parts[1], parts[2], parts[3]) != null) {
                        String address = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/full/"
                                + parts[1] + "/" + parts[2] + "/" + parts[3];
                        send(exchange, "text/plain", address.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    break;
                case "full":
                    File image = parts.length == 4 ? image(parts[1], parts[2], parts[3]) : null;
                    if (image != null) {
                        send(exchange, "image/png", Files.readAllBytes(image.toPath()));
                        return;
                    }
                    break;
                case "zips":
                    byte[] zip = parts.length == 3 && parts[2].endsWith(".zip") ? zip(parts[1], parts[2].substring(0, parts[2].length() - 4)) : null;
                    if (zip != null) {
                        send(exchange, "application/zip", zip);
                        return;
                    }
                    break;
                default:
                    break;
            }
            exchange.sendResponseHeaders(404, -1);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static List<File> sorted(File[] files) {
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private List<File> categoryDirs(String type) {
        return sorted(new File(root, type).listFiles(File::isDirectory));
    }

    private static List<File> imagesOf(File category) {
        return sorted(category.listFiles((dir, name) -> name.endsWith(".png")));
    }

    private File categoryDir(String type, String name) {
        for (File dir : categoryDirs(type)) {
            if (dir.getName().equals(name)) {
                return dir;
            }
        }
        return null;
    }

    private File image(String type, String category, String fileName) {
        File dir = categoryDir(type, category);
        if (dir != null) {
            for (File image : imagesOf(dir)) {
                if (image.getName().equals(fileName)) {
                    return image;
                }
            }
        }
        return null;
    }

    private byte[] categories(String type) {
        StringBuilder json = new StringBuilder("[");
        for (File dir : categoryDirs(type)) {
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(dir.getName())
                    .append("\",\"count\":").append(imagesOf(dir).size()).append("}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] images(String type, String category) {
        File dir = categoryDir(type, category);
        StringBuilder json = new StringBuilder("[");
        for (File image : dir == null ? new ArrayList<File>() : imagesOf(dir)) {
            json.append(json.length() > 1 ? "," : "").append("{\"nameImage\":\"").append(baseName(image))
                    .append("\",\"urlImage\":\"").append(type).append("/").append(category).append("/")
                    .append(image.getName()).append("\"}");
        }
        return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * kind "categories": NAME is a category of any type; kind "pages": NAME is CATEGORY_PAGE.
     */
    private byte[] zip(String kind, String name) throws IOException {
        String categoryName = name;
        int page = -1;
        if (kind.equals("pages")) {
            int underscore = name.lastIndexOf('_');
            if (underscore < 0) {
                return null;
            }
            categoryName = name.substring(0, underscore);
            page = Integer.parseInt(name.substring(underscore + 1));
        } else if (!kind.equals("categories")) {
            return null;
        }
        File[] types = root.listFiles(File::isDirectory);
        for (File type : sorted(types)) {
            File dir = categoryDir(type.getName(), categoryName);
            if (dir == null) {
                continue;
            }
            List<File> images = imagesOf(dir);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                if (page < 0) {
                    if (!images.isEmpty()) {
                        addEntry(zip, categoryName + ".png", images.get(0));
                    }
                } else {
                    for (int i = page * PAGE_SIZE; i < Math.min(images.size(), (page + 1) * PAGE_SIZE); i++) {
                        addEntry(zip, baseName(images.get(i)) + ".png", images.get(i));
                    }
                }
            }
            return bytes.toByteArray();
        }
        return null;
    }

    private static void addEntry(ZipOutputStream zip, String entryName, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        zip.write(Files.readAllBytes(file.toPath()));
        zip.closeEntry();
    }

    private static String baseName(File image) {
        return image.getName().substring(0, image.getName().length() - 4);
    }
}
