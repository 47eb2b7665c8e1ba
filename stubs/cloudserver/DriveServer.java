/*
 * Replacement server for Google Drive (API v3), for the served google-api-services-drive: the calls
 * the app makes (files.list by parent, teamdrives.list, files.get with and without alt=media,
 * files.update for a new name, files.delete, files.create and the resumable media upload) on a local
 * folder, which is Drive's "root". A file's id is its path in the folder.
 */
package cloudserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends CloudServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents", Pattern.CASE_INSENSITIVE);

    public DriveServer(File root) {
        super("drive", root);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        Map<String, String> query = query(exchange);
        String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        String method = override != null ? override : exchange.getRequestMethod();
        String id = path.matches("(/upload|/download)?/drive/v3/files/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : "root";
        File f = file(pathOf(id));
        if (path.equals("/drive/v3/teamdrives")) {
            json(exchange, 200, Map.of("teamDrives", new ArrayList<>()));
        } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
            Matcher parent = PARENT.matcher(query.getOrDefault("q", ""));
            List<Object> files = new ArrayList<>();
            for (File child : parent.find() ? children(file(pathOf(parent.group(1)))) : new File[0]) files.add(metadata(child));
            json(exchange, 200, Map.of("files", files));
        } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
            JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            String folder = meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
            File created = new File(file(pathOf(folder)), meta.get("name").getAsString());
            if (meta.has("mimeType") && meta.get("mimeType").getAsString().equals(FOLDER)) created.mkdirs();
            else Files.write(created.toPath(), new byte[0]);
            json(exchange, 200, metadata(created));
        } else if (!f.exists()) {
            json(exchange, 404, Map.of("error", Map.of("code", 404, "message", "File not found: " + id)));
        } else if (path.startsWith("/upload/") && query.containsKey("upload_id")) {
            Files.write(f.toPath(), body);
            json(exchange, 200, metadata(f));
        } else if (path.startsWith("/upload/")) {
            exchange.getResponseHeaders().set("Location", url() + path + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, "application/json", new byte[0]);
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            send(exchange, 200, mimeType(f), Files.readAllBytes(f.toPath()));
        } else if (method.equals("GET")) {
            json(exchange, 200, metadata(f));
        } else if (method.equals("PATCH")) {
            JsonObject meta = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            File renamed = new File(f.getParentFile(), meta.get("name").getAsString());
            json(exchange, 200, metadata(renamed.equals(f) || f.renameTo(renamed) ? renamed : f));
        } else if (method.equals("DELETE") && delete(f)) {
            send(exchange, 204, "application/json", new byte[0]);
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private Map<String, Object> metadata(File f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", id(rel(f)));
        m.put("name", f.getName());
        m.put("mimeType", f.isDirectory() ? FOLDER : mimeType(f));
        m.put("modifiedTime", time(f));
        m.put("isAppAuthorized", true);
        m.put("trashed", false);
        m.put("parents", List.of(id(rel(f.getParentFile()))));
        if (f.isFile()) m.put("size", String.valueOf(f.length()));
        return m;
    }
}
