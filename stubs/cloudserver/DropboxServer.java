/*
 * Replacement server for Dropbox (API v2), for the served dropbox-core-sdk: the calls the app makes
 * (users/get_current_account, files/list_folder, download, upload, create_folder_v2, delete_v2,
 * move_v2) on a local folder, whose root is Dropbox's "". Both of Dropbox's hosts (api and content)
 * are this one server; the bearer token (the sign-in stand-in's) is the account's email.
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

public class DropboxServer extends CloudServer {

    public DropboxServer(File root) {
        super("dropbox", root);
    }

    @Override
    protected void serve(HttpExchange exchange, String route, byte[] body) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        String text = header != null ? header : new String(body, StandardCharsets.UTF_8);
        JsonObject arg = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        File f = arg.has("path") ? file(arg.get("path").getAsString()) : root;
        if (route.equals("/2/users/get_current_account")) {
            json(exchange, 200, account(exchange.getRequestHeaders().getFirst("Authorization").substring(7)));
        } else if (!f.exists() && !route.equals("/2/files/upload") && !route.equals("/2/files/create_folder_v2")) {
            notFound(exchange);
        } else if (route.equals("/2/files/list_folder")) {
            List<Object> entries = new ArrayList<>();
            for (File child : children(f)) entries.add(metadata(child));
            json(exchange, 200, obj("entries", entries, "cursor", "/" + rel(f), "has_more", false));
        } else if (route.equals("/2/files/download")) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", gson.toJson(metadata(f)));
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
        } else if (route.equals("/2/files/upload")) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), body);
            json(exchange, 200, metadata(f));
        } else if (route.equals("/2/files/create_folder_v2")) {
            f.mkdirs();
            json(exchange, 200, obj("metadata", metadata(f)));
        } else if (route.equals("/2/files/delete_v2")) {
            Map<String, Object> metadata = metadata(f);
            delete(f);
            json(exchange, 200, obj("metadata", metadata));
        } else if (route.equals("/2/files/move_v2")) {
            File to = file(arg.get("to_path").getAsString());
            if (!to.exists() && file(arg.get("from_path").getAsString()).renameTo(to)) {
                json(exchange, 200, obj("metadata", metadata(to)));
            } else {
                notFound(exchange);
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void notFound(HttpExchange exchange) throws IOException {
        json(exchange, 409, obj("error_summary", "path/not_found/",
                "error", obj(".tag", "path", "path", obj(".tag", "not_found"))));
    }

    /** A JSON object of the keys and values in order (Dropbox reads ".tag" first). */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private Map<String, Object> metadata(File f) {
        Map<String, Object> m = new LinkedHashMap<>();
        String path = "/" + rel(f);
        m.put(".tag", f.isDirectory() ? "folder" : "file");
        m.put("name", f.getName());
        m.put("id", "id:" + id(rel(f)));
        if (f.isFile()) {
            m.put("client_modified", time(f));
            m.put("server_modified", time(f));
            m.put("rev", String.format("%016x", f.lastModified()));
            m.put("size", f.length());
        }
        m.put("path_lower", path.toLowerCase());
        m.put("path_display", path);
        return m;
    }

    private static Map<String, Object> account(String email) {
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("account_id", String.format("dbid:%35s", Integer.toHexString(email.hashCode())).replace(' ', '0'));
        m.put("name", obj("given_name", name, "surname", "", "familiar_name", name, "display_name", name, "abbreviated_name", name.substring(0, 1)));
        m.put("email", email);
        m.put("email_verified", true);
        m.put("disabled", false);
        m.put("locale", "en");
        m.put("referral_link", "");
        m.put("is_paired", false);
        m.put("account_type", obj(".tag", "basic"));
        m.put("root_info", obj(".tag", "user", "root_namespace_id", "1", "home_namespace_id", "1"));
        return m;
    }
}
