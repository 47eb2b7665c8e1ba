/*
 * Replacement server for OneDrive (Microsoft Graph v1.0), for the served microsoft-graph SDK: the
 * calls the app makes on /me/drive/items (the children of an item, a page at a time with
 * @odata.nextLink; an item; its content; a new name; a delete; new content put by name into
 * a folder) on a local folder, which is the drive's "root". An item's id is its path in the folder.
 */
package cloudserver;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphServer extends CloudServer {
    private static final String ITEMS = "/v1.0/me/drive/items/";
    private static final int PAGE = 20;

    public GraphServer(File root) {
        super("graph", root);
    }

    @Override
    protected void serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = path.startsWith(ITEMS) ? path.substring(ITEMS.length()).split("/") : new String[]{""};
        File f = file(pathOf(parts[0]));
        String call = parts.length == 1 ? "" : parts[parts.length - 1];
        if (parts.length == 4 && method.equals("PUT") && f.isDirectory()) {
            File put = new File(f, parts[2]);
            Files.write(put.toPath(), body);
            json(exchange, 201, item(put));
        } else if (parts[0].isEmpty() || !f.exists()) {
            json(exchange, 404, Map.of("error", Map.of("code", "itemNotFound", "message", "The resource could not be found.")));
        } else if (call.equals("children")) {
            int skip = Integer.parseInt(query(exchange).getOrDefault("$skiptoken", "0"));
            File[] all = children(f);
            List<Object> value = new ArrayList<>();
            for (File child : Arrays.copyOfRange(all, Math.min(skip, all.length), Math.min(skip + PAGE, all.length))) value.add(item(child));
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("value", value);
            if (skip + PAGE < all.length) page.put("@odata.nextLink", url() + path + "?$skiptoken=" + (skip + PAGE));
            json(exchange, 200, page);
        } else if (call.equals("content") && method.equals("GET")) {
            send(exchange, 200, mimeType(f), Files.readAllBytes(f.toPath()));
        } else if (method.equals("GET")) {
            json(exchange, 200, item(f));
        } else if (method.equals("PATCH")) {
            String name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
            File renamed = new File(f.getParentFile(), name);
            json(exchange, 200, item(renamed.equals(f) || f.renameTo(renamed) ? renamed : f));
        } else if (method.equals("DELETE") && delete(f)) {
            send(exchange, 204, "application/json", new byte[0]);
        } else {
            send(exchange, 405, "text/plain", new byte[0]);
        }
    }

    private Map<String, Object> item(File f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id(rel(f)));
        m.put("name", f.getName());
        m.put("size", f.isFile() ? f.length() : 0L);
        m.put("lastModifiedDateTime", time(f));
        m.put("parentReference", Map.of("id", id(rel(f.getParentFile()))));
        if (f.isDirectory()) m.put("folder", Map.of("childCount", children(f).length));
        else m.put("file", Map.of("mimeType", mimeType(f)));
        return m;
    }
}
