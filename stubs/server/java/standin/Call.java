/*
 * Part of the stand-in for the app's servers (see StandIn): one request that reached it, with what
 * the sites read of it (host, path, query, headers, body, the app's encrypted request dictionary,
 * multipart parts) and the reply.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class Call {

    /** The app's key material (each endpoint's _sk, _em and _ss strings), shared with the stand-in. */
    private static final File KEYS = new File("src/main/res/values/keys.xml");

    public final String host;
    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<>();
    private final HttpExchange exchange;
    private byte[] body;

    /** One part of a multipart body. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    Call(HttpExchange exchange) {
        this.exchange = exchange;
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            return text;
        }
    }

    /** The first value of the header, any case; null when it was not sent. */
    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The first header whose name ends with the suffix (the app's own header names carry its token). */
    public String headerEndingWith(String suffix) {
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (header.getKey().toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT)) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    /** The name, as sent, of the first header whose name ends with the suffix; null when none does. */
    public String headerName(String suffix) {
        for (String name : exchange.getRequestHeaders().keySet()) {
            if (name.toLowerCase(Locale.ROOT).endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return name;
            }
        }
        return null;
    }

    public synchronized byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            body = out.toByteArray();
        }
        return body;
    }

    public String text() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /**
     * The app's request dictionary, encrypted with the secret of the named key (its _sk, _em and _ss
     * strings joined): from the "-Dict" header when there is one, else from the body.
     */
    public JSONObject dict(String keyName) throws Exception {
        return dictWithSecret(secret(keyName));
    }

    /** As dict(keyName), for a secret that the app's code gives as it is. */
    public JSONObject dictWithSecret(String secret) throws Exception {
        String sealed = headerEndingWith("-Dict");
        if (sealed == null) {
            sealed = text().trim();
        }
        return new JSONObject(decrypt(sealed, secret));
    }

    /**
     * Opens a text that the app sealed with the secret: Base64 of a random IV and the AES/CBC cipher
     * text under SHA-256(secret), the app's request encoding.
     */
    public static String decrypt(String sealed, String secret) throws Exception {
        byte[] all = Base64.getDecoder().decode(sealed.trim());
        byte[] key = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }

    /** The secret of a named key of the app's key material. */
    public static String secret(String keyName) throws IOException {
        String xml = new String(Files.readAllBytes(KEYS.toPath()), StandardCharsets.UTF_8);
        StringBuilder secret = new StringBuilder();
        for (String part : new String[]{"sk", "em", "ss"}) {
            Matcher m = Pattern.compile("name=\"" + Pattern.quote(keyName + "_" + part) + "\"[^>]*>([^<]*)<").matcher(xml);
            if (m.find()) {
                secret.append(m.group(1));
            }
        }
        return secret.toString();
    }

    /** The parts of a multipart/form-data body, in order. */
    public List<Part> parts() throws IOException {
        List<Part> parts = new ArrayList<>();
        String type = header("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!boundary.find()) {
            return parts;
        }
        String all = new String(body(), StandardCharsets.ISO_8859_1);
        for (String piece : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = piece.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = piece.substring(0, split);
            String data = piece.substring(split + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                    data.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    /** The first part of that name, or null. */
    public Part part(String name) throws IOException {
        for (Part part : parts()) {
            if (part.name.equals(name)) {
                return part;
            }
        }
        return null;
    }

    /** Adds a header to the reply, before reply(). */
    public void replyHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void reply(int status, String text) throws IOException {
        reply(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    public void reply(int status, JSONObject json) throws IOException {
        reply(status, json.toString());
    }

    public void reply(int status, byte[] data, String contentType) throws IOException {
        body();
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean empty = data.length == 0 || "HEAD".equals(method);
        exchange.sendResponseHeaders(status, empty ? -1 : data.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
