// Stand-in for Google Drive's server: a small working replacement on 127.0.0.1 (ephemeral port)
// that keeps, in memory, what the Drive v3 client sends to the files endpoints the app calls:
// create (metadata only, e.g. a folder; or with media: a resumable upload, as the client sends
// it), update with media (PATCH upload/drive/v3/files/{id}) and get. Answers carry the
// ids it gives; an unknown id is a 404. For tests and tries: start(), getRootUrl(), stop(),
// getFiles(), getFile(id).
package drivestub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LocalDriveServer {
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String SESSION = "/upload/session/";
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

    /** A file or folder as the server holds it. */
    public static final class StoredFile {
        private final String id;
        private String name;
        private String mimeType;
        private List<String> parents = Collections.emptyList();
        private byte[] content = new byte[0];

        StoredFile(String id) {
            this.id = id;
        }

        StoredFile(StoredFile other) {
            id = other.id;
            name = other.name;
            mimeType = other.mimeType;
            parents = other.parents;
            content = other.content.clone();
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getMimeType() {
            return mimeType;
        }

        public List<String> getParents() {
            return parents;
        }

        public byte[] getContent() {
            return content.clone();
        }
    }

    /** A resumable upload under way: the file it creates (fileId null) or updates. */
    private static final class Session {
        final String fileId;
        final JsonObject metadata;
        final String mediaType;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Session(String fileId, JsonObject metadata, String mediaType) {
            this.fileId = fileId;
            this.metadata = metadata;
            this.mediaType = mediaType;
        }
    }

    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1;
    private int nextSessionId = 1;
    private HttpServer server;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL to give the Drive client: "http://127.0.0.1:PORT/". */
    public synchronized String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Copies of the files and folders held, in the order they were created. */
    public synchronized List<StoredFile> getFiles() {
        List<StoredFile> copies = new ArrayList<>();
        for (StoredFile file : files.values()) {
            copies.add(new StoredFile(file));
        }
        return copies;
    }

    /** A copy of the file with this id, or null. */
    public synchronized StoredFile getFile(String id) {
        StoredFile file = files.get(id);
        return file == null ? null : new StoredFile(file);
    }

    /**
     * No Authorization header is checked, so every request is served, unlike Drive, which rejects
     * calls that lack a valid OAuth token.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            String uploadType = queryParam(exchange, "uploadType");
            InputStream in = exchange.getRequestBody();
            // The Drive client gzips request bodies unless told not to.
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = readAll(in);
            synchronized (this) {
                if (path.equals(FILES) && method.equals("POST")) {
                    sendFile(exchange, create(parseJson(body), null));
                } else if (path.startsWith(FILES + "/") && method.equals("GET")) {
                    // The answer is always the file's metadata JSON, whatever alt=media asks for,
                    // unlike Drive, where alt=media returns the file's content.
                    String id = path.substring(FILES.length() + 1);
                    StoredFile file = files.get(id);
                    if (file == null) {
                        sendNotFound(exchange, id);
                    } else {
                        sendFile(exchange, file);
                    }
                } else if (path.equals(UPLOAD) && method.equals("POST")) {
                    upload(exchange, null, uploadType, body);
                } else if (path.startsWith(UPLOAD + "/") && method.equals("PATCH")) {
                    String id = path.substring(UPLOAD.length() + 1);
                    if (!files.containsKey(id)) {
                        sendNotFound(exchange, id);
                    } else {
                        upload(exchange, id, uploadType, body);
                    }
                } else if (path.startsWith(SESSION) && method.equals("PUT")) {
                    putChunk(exchange, path.substring(SESSION.length()), body);
                } else {
                    sendError(exchange, 400, "Not served by the Drive replacement: " + method + " " + path);
                }
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    /**
     * Creates (id null) or updates a file from an upload request of the given type. As on Drive,
     * the media's content type stands in for a mimeType the metadata lacks.
     */
    private void upload(HttpExchange exchange, String id, String uploadType, byte[] body) throws IOException {
        if ("resumable".equals(uploadType)) {
            String sessionId = "s" + (nextSessionId++);
            sessions.put(sessionId, new Session(id, parseJson(body),
                    exchange.getRequestHeaders().getFirst("X-Upload-Content-Type")));
            String location = "http://127.0.0.1:" + server.getAddress().getPort() + SESSION + sessionId;
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(200, -1);
        } else {
            // Media and multipart uploads get a 400 here, unlike Drive, which accepts them
            // alongside resumable ones.
            sendError(exchange, 400, "Unknown uploadType " + uploadType);
        }
    }

    /** One chunk of a resumable upload: 308 with the received range until the last one. */
    private void putChunk(HttpExchange exchange, String sessionId, byte[] body) throws IOException {
        Session session = sessions.get(sessionId);
        if (session == null) {
            sendNotFound(exchange, sessionId);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher m = CONTENT_RANGE.matcher(range == null ? "" : range);
        if (!m.matches() || (m.group(1) != null && Long.parseLong(m.group(1)) != session.data.size())) {
            sendError(exchange, 400, "Bad Content-Range " + range);
            return;
        }
        session.data.write(body);
        String total = m.group(3);
        if (total.equals("*") || Long.parseLong(total) > session.data.size()) {
            // With no bytes received yet this sends "bytes=0--1", unlike Drive, which leaves the
            // Range header out in that case.
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.data.size() - 1));
            exchange.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(sessionId);
        sendFile(exchange, store(session.fileId, session.metadata, session.mediaType, session.data.toByteArray()));
    }

    private StoredFile store(String id, JsonObject metadata, String mediaType, byte[] content) {
        if (!metadata.has("mimeType") && mediaType != null) {
            metadata.addProperty("mimeType", mediaType);
        }
        if (id == null) {
            return create(metadata, content);
        }
        StoredFile file = files.get(id);
        applyMetadata(file, metadata);
        file.content = content;
        return file;
    }

    private StoredFile create(JsonObject metadata, byte[] content) {
        StoredFile file = new StoredFile("drivestub-" + (nextId++));
        applyMetadata(file, metadata);
        if (file.mimeType == null) {
            file.mimeType = "application/octet-stream";
        }
        if (content != null) {
            file.content = content;
        }
        files.put(file.id, file);
        return file;
    }

    private static void applyMetadata(StoredFile file, JsonObject metadata) {
        if (metadata.has("name")) {
            file.name = metadata.get("name").getAsString();
        }
        if (metadata.has("mimeType")) {
            file.mimeType = metadata.get("mimeType").getAsString();
        }
        if (metadata.has("parents")) {
            List<String> parents = new ArrayList<>();
            // Parent ids are stored as given, with no check that they exist, unlike Drive, which
            // answers 404 for an unknown parent.
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                parents.add(parent.getAsString());
            }
            file.parents = Collections.unmodifiableList(parents);
        }
    }

    private static JsonObject parseJson(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String queryParam(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Parents are always included and the fields parameter is ignored, unlike Drive v3, whose
     * default answer holds only kind, id, name and mimeType.
     */
    private static void sendFile(HttpExchange exchange, StoredFile file) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        for (String parent : file.parents) {
            parents.add(parent);
        }
        json.add("parents", parents);
        sendJson(exchange, 200, json);
    }

    private static void sendNotFound(HttpExchange exchange, String what) throws IOException {
        sendError(exchange, 404, "File not found: " + what);
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, code, json);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
