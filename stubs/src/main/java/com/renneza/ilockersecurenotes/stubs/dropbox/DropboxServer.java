/*
 * Stand-in for Dropbox's storage servers (api.dropboxapi.com, content.dropboxapi.com), which can't
 * be had here. A small HTTP server on 127.0.0.1 (not reachable from other hosts) answers the v2
 * calls the app makes - files/upload, files/list_folder and files/download, the argument in the
 * Dropbox-API-Arg header or the JSON body as the SDK sends it - and keeps the files in a folder on
 * this machine, a Dropbox path being the same path under that folder. An upload always replaces
 * the file (the app asks for WriteMode.OVERWRITE). Each call needs a bearer token that the
 * sign-in stand-in, DropboxSignIn, handed out. start() sets the setting DropboxClientFactory reads
 * (the system property ilockersecurenotes.dropbox.server) to this server.
 */
package com.renneza.ilockersecurenotes.stubs.dropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DropboxServer {

    public static final String SETTING = "ilockersecurenotes.dropbox.server";

    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static File root;

    private DropboxServer() {
    }

    /** Starts the server once per process, in a new temporary folder; returns that folder. */
    public static synchronized File start() throws IOException {
        if (root == null) {
            File folder = Files.createTempDirectory("dropbox-stand-in").toFile();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/2/files/", DropboxServer::handle);
            server.start();
            System.setProperty(SETTING, "http://127.0.0.1:" + server.getAddress().getPort());
            root = folder;
        }
        return root;
    }

    /** A new access token that the server accepts from now on. */
    static String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.add(token);
        return token;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (!TOKENS.contains(authorization.replaceFirst("^Bearer ", ""))) {
                send(exchange, 401, error("invalid_access_token/", "{'.tag':'invalid_access_token'}"));
                return;
            }
            String call = exchange.getRequestURI().getPath().substring("/2/files/".length());
            String argument = "list_folder".equals(call)
                    ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            String path = JsonParser.parseString(argument).getAsJsonObject().get("path").getAsString();
            File file = new File(root, path);
            if ("upload".equals(call)) {
                file.getParentFile().mkdirs();
                Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                send(exchange, 200, metadata(file).toString());
            } else if ("list_folder".equals(call) && file.isDirectory()) {
                JsonArray entries = new JsonArray();
                for (File entry : file.listFiles()) entries.add(metadata(entry));
                JsonObject result = new JsonObject();
                result.add("entries", entries);
                result.addProperty("cursor", Long.toHexString(System.nanoTime()));
                result.addProperty("has_more", false);
                send(exchange, 200, result.toString());
            } else if ("download".equals(call) && file.isFile()) {
                exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), body);
                }
            } else if ("list_folder".equals(call) || "download".equals(call)) {
                send(exchange, 409, error("path/not_found/", "{'.tag':'path','path':{'.tag':'not_found'}}"));
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The file's or folder's metadata as Dropbox writes it. */
    private static JsonObject metadata(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject metadata = new JsonObject();
        metadata.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.US).hashCode()));
        metadata.addProperty("path_lower", path.toLowerCase(Locale.US));
        metadata.addProperty("path_display", path);
        if (file.isFile()) {
            metadata.addProperty("client_modified", format.format(new Date(file.lastModified())));
            metadata.addProperty("server_modified", format.format(new Date(file.lastModified())));
            metadata.addProperty("rev", String.format(Locale.US, "%015x", file.lastModified()));
            metadata.addProperty("size", file.length());
        }
        return metadata;
    }

    private static String error(String summary, String error) {
        return ("{'error_summary':'" + summary + "..','error':" + error + "}").replace('\'', '"');
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
