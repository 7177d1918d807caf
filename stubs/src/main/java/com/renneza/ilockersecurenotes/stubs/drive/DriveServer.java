/*
 * Stand-in for the Google Drive v3 server (www.googleapis.com/drive/v3), which can't be had here.
 * A small HTTP server on 127.0.0.1 (not reachable from other hosts) answers the calls the app's
 * Drive client makes: files.create with its content as the client sends it (a resumable upload:
 * the metadata, then the content in one or more ranges), files.list, and files.get with or
 * without alt=media (a Range asked for is honoured). Each file is kept in a folder on this
 * machine, as <id> (the content) and <id>.json (its metadata: kind, id, name, mimeType, the
 * fields Drive returns by default). It asks for no token: the credential stand-in sends none.
 * start() sets the setting the app reads for Drive's root URL (the system property
 * ilockersecurenotes.drive.server) to this server.
 */
package com.renneza.ilockersecurenotes.stubs.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveServer {

    public static final String SETTING = "ilockersecurenotes.drive.server";

    private static final Pattern RANGE = Pattern.compile("bytes[ =](\\d+)-(\\d+)");
    /** Metadata of the resumable uploads under way, by upload id. */
    private static final Map<String, JsonObject> UPLOADS = new ConcurrentHashMap<>();
    private static File root;
    private static String url;

    private DriveServer() {
    }

    /** Starts the server once per process, in a new temporary folder; returns that folder. */
    public static synchronized File start() throws IOException {
        if (root == null) {
            File folder = Files.createTempDirectory("drive-stand-in").toFile();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/upload/drive/v3/files", DriveServer::upload);
            server.createContext("/drive/v3/files", DriveServer::files);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty(SETTING, url);
            root = folder;
        }
        return root;
    }

    /** files.create, resumable: POST starts an upload, each PUT adds a range of its content. */
    private static void upload(HttpExchange exchange) throws IOException {
        try {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            if ("POST".equals(exchange.getRequestMethod()) && query.contains("uploadType=resumable")) {
                JsonObject metadata = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!metadata.has("mimeType")) {
                    String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                    metadata.addProperty("mimeType", type != null ? type : "application/octet-stream");
                }
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                UPLOADS.put(uploadId, metadata);
                new File(root, uploadId + ".part").createNewFile();
                exchange.getResponseHeaders().add("Location", url + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            Matcher uploadIdMatch = Pattern.compile("upload_id=(\\w+)").matcher(query);
            JsonObject metadata = uploadIdMatch.find() ? UPLOADS.get(uploadIdMatch.group(1)) : null;
            if (!"PUT".equals(exchange.getRequestMethod()) || metadata == null) {
                send(exchange, 404, error(404, "Upload not found."));
                return;
            }
            String uploadId = uploadIdMatch.group(1);
            File part = new File(root, uploadId + ".part");
            String contentRange = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
            Matcher range = RANGE.matcher(contentRange);
            try (RandomAccessFile content = new RandomAccessFile(part, "rw")) {
                content.seek(range.find() ? Long.parseLong(range.group(1)) : 0);
                content.write(body(exchange));
            }
            String total = contentRange.substring(contentRange.indexOf('/') + 1);
            if (total.equals("*") || part.length() < Long.parseLong(total)) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (part.length() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            UPLOADS.remove(uploadId);
            String id = UUID.randomUUID().toString().replace("-", "");
            metadata.addProperty("kind", "drive#file");
            metadata.addProperty("id", id);
            part.renameTo(new File(root, id));
            Files.write(new File(root, id + ".json").toPath(), metadata.toString().getBytes(StandardCharsets.UTF_8));
            send(exchange, 200, metadata.toString());
        } finally {
            exchange.close();
        }
    }

    /** files.list (GET .../files) and files.get (GET .../files/<id>, alt=media for the content). */
    private static void files(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/drive/v3/files") || path.equals("/drive/v3/files/")) {
                JsonArray files = new JsonArray();
                File[] stored = root.listFiles((folder, name) -> name.endsWith(".json"));
                Arrays.sort(stored, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
                for (File file : stored) files.add(readJson(file));
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                list.addProperty("incompleteSearch", false);
                list.add("files", files);
                send(exchange, 200, list.toString());
                return;
            }
            String id = path.substring(path.lastIndexOf('/') + 1);
            File content = new File(root, id);
            File metadata = new File(root, id + ".json");
            if (!metadata.isFile()) {
                send(exchange, 404, error(404, "File not found: " + id + "."));
            } else if (!String.valueOf(exchange.getRequestURI().getQuery()).contains("alt=media")) {
                send(exchange, 200, readJson(metadata).toString());
            } else {
                byte[] bytes = Files.readAllBytes(content.toPath());
                Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
                int status = 200;
                if (range.find() && bytes.length > 0) {
                    int first = Integer.parseInt(range.group(1));
                    int last = (int) Math.min(Long.parseLong(range.group(2)), bytes.length - 1);
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + bytes.length);
                    bytes = Arrays.copyOfRange(bytes, first, last + 1);
                    status = 206;
                }
                exchange.getResponseHeaders().add("Content-Type", readJson(metadata).get("mimeType").getAsString());
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The request's body, unzipped where the client sent it gzip-encoded (it does so for metadata). */
    private static byte[] body(HttpExchange exchange) throws IOException {
        InputStream body = exchange.getRequestBody();
        return ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(body) : body).readAllBytes();
    }

    private static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
