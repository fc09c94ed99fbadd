/*
 * Turns user-entered addresses and server replies into checked values for talking to an
 * OpenAI-style image API, and keeps API keys out of any text that gets logged or shown. `endpoint`
 * and `publicReferenceURL` check base URLs and reference-image URLs before requests are made.
 * `writeJson` and `writeEdit` write the request body. `readImage` pulls one Base64 image out of
 * the JSON reply and `validateImage` checks its format before it is wrapped in an `Image`.
 * `certificateFailureCause`, `redact` and `redactResponsePayload` turn failures and replies into
 * text that is safe to display. Every method is static and no state is shared, so callers only
 * need to write a body before reading the reply.
 */
package cn.galrerel.mobile;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.JsonReader;
import android.util.Xml;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class DirectImageApi {
    static final String GATEWAY = "https://images.gateway.example/openai/v1";
    static final String OPENAI = "https://api.openai.com/v1";
    /**
     * Element names are compared after lower-casing, so entries here must be lower case, e.g.
     * `foreignobject` rather than `foreignObject`.
     */
    private static final Set<String> UNSUPPORTED_SVG_TAGS = new HashSet<>(Arrays.asList(
        "script",
        "foreignobject",
        "animate",
        "animatemotion",
        "animatetransform",
        "set"
    ));
    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    private DirectImageApi() {}

    static URL publicReferenceURL(String value) throws Exception {
        URI uri = new URI(value);
        int port = uri.getPort();
        // The URL is rejected unless it is `https`, has a host, no user info and no fragment, is
        // at most 4096 characters, has no `%` in the host, and uses either no port or port 443.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null || value.length() > 4096 || uri.getHost().contains("%") || port != -1 && port != 443) {
            throw new IOException("参考图仅允许公共 HTTPS 地址");
        }
        // Every address the host resolves to is checked, so one private address among several
        // public ones is enough to reject the URL.
        for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
            byte[] bytes = address.getAddress();
            boolean reserved = false;
            if (bytes.length == 4) {
                int first = bytes[0] & 255;
                int second = bytes[1] & 255;
                // Carrier-grade NAT, multicast/reserved, "this network" and benchmarking ranges
                reserved = first == 100 && second >= 64 && second <= 127 || first >= 224 || first == 0 || first == 198 && (second == 18 || second == 19);
            }
            // IPv6 unique-local range fc00::/7: a first byte of 0xFD gives 253 & 254 = 252, and
            // 0xFC gives 252 as well.
            boolean uniqueLocal = bytes.length == 16 && (bytes[0] & 254) == 252;
            if (reserved || uniqueLocal || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) {
                throw new IOException("参考图地址不能指向内网或本机");
            }
        }
        return uri.toURL();
    }

    static String certificateFailureCause(Throwable throwable) {
        // Walks at most eight links down the cause chain and returns the first certificate-related
        // diagnostic, cut to 800 characters, or an empty string if none is found.
        for (int attempts = 0; throwable != null && attempts < 8; attempts++) {
            String message = throwable.getMessage();
            String diagnostic = throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
            boolean certificate = throwable instanceof java.security.cert.CertificateException || throwable instanceof java.security.cert.CertPathValidatorException || throwable instanceof javax.net.ssl.SSLPeerUnverifiedException;
            // A handshake failure counts only when its class name plus message mentions a
            // certificate, trust or hostname problem. Other TLS failures are not reported here.
            certificate |= throwable instanceof javax.net.ssl.SSLHandshakeException
                && diagnostic.toLowerCase(java.util.Locale.ROOT).matches("(?s).*(certificate|certpath|cert_path|pkix|trust anchor|hostname|subject alternative|unknown_ca|bad_certificate).*");
            if (certificate) return diagnostic.substring(0, Math.min(diagnostic.length(), 800));
            throwable = throwable.getCause();
        }
        return "";
    }

    static String redact(String text, String apiKey) {
        String clean = text == null ? "" : text;
        // The exact key is replaced first. The generic patterns then mask `sk-` keys, Bearer
        // tokens, quoted JSON secret fields, and user info inside http(s) URLs.
        if (apiKey != null && !apiKey.isEmpty()) clean = clean.replace(apiKey, "[API Key]");
        return clean
            .replaceAll("(?i)\\bsk-[A-Za-z0-9_\\-]{8,}", "[API Key]")
            .replaceAll("(?i)Bearer\\s+[^\\s\\\",}]+", "Bearer [redacted]")
            .replaceAll("(?i)(\\\"(?:api[_-]?key|authorization|password|secret)\\\"\\s*:\\s*)\\\"[^\\\"]*\\\"", "$1\\\"[redacted]\\\"")
            .replaceAll("(?i)(https?://)[^/\\s@]+@", "$1[redacted]@");
    }

    static String redactResponsePayload(String text, String apiKey) {
        try {
            // Only a JSON object takes the structured path. A JSON array or non-JSON text makes
            // the parse throw and falls back to plain-text redaction.
            return redactResponseValue(new JSONObject(text), apiKey).toString();
        } catch (JSONException parseError) {
            return redact(text, apiKey);
        }
    }

    /**
     * Builds a new tree instead of changing the parsed one. Values under secret-like key names
     * become `[redacted]` whatever their type, strings deeper down go through `redact`, and
     * numbers, booleans and null stay as they are.
     */
    private static Object redactResponseValue(Object value, String apiKey) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject redacted = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object child = source.get(key);
                // Encrypted content strings are passed through unchanged.
                if (child instanceof String && ("encrypted_content".equals(key) || "encryptedContent".equals(key))) {
                    redacted.put(key, child);
                } else if (key.matches("(?i)api[_-]?key|authorization|password|secret")) {
                    redacted.put(key, "[redacted]");
                } else {
                    redacted.put(key, redactResponseValue(child, apiKey));
                }
            }
            return redacted;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray redacted = new JSONArray();
            for (int index = 0; index < source.length(); index++) redacted.put(redactResponseValue(source.get(index), apiKey));
            return redacted;
        }
        return value instanceof String ? redact((String) value, apiKey) : value;
    }

    static String endpoint(String value) throws IOException {
        // A blank value means no custom endpoint and gives an empty string instead of an error.
        if (value == null || value.trim().isEmpty()) return "";
        String normalized = value.trim().replaceAll("/+$", "");
        try {
            URI uri = new URI(normalized);
            // Rejects an empty port such as `host:`, port 0, or a query, fragment or user info.
            // The scheme check is case-sensitive. Every failure, including URI syntax errors,
            // becomes the single IOException below.
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() == 0 || uri.getPort() > 65535 || uri.getRawAuthority().endsWith(":") || normalized.length() > 2048 || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) throw new IllegalArgumentException();
            if (uri.getRawPath().isEmpty()) normalized += "/v1";
            return isGateway(normalized) ? GATEWAY : normalized;
        } catch (Exception error) {
            throw new IOException("请输入有效的 HTTPS API 根地址");
        }
    }

    /**
     * Case-insensitive match against the fixed gateway root and three alternate roots, so that
     * `endpoint` can turn any of them into `GATEWAY`.
     */
    static boolean isGateway(String value) {
        return GATEWAY.equalsIgnoreCase(value) ||
            "https://images.gateway-mirror.example/openai/v1".equalsIgnoreCase(value) ||
            "https://203.0.113.10/openai/v1".equalsIgnoreCase(value) ||
            "https://203.0.113.10:8443/openai/v1".equalsIgnoreCase(value);
    }

    static void writeJson(HttpURLConnection connection, JSObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The exact byte count must be set before `getOutputStream`, and the body written must
        // match it.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
    }

    static void writeEdit(HttpURLConnection connection, JSObject fields, List<File> images) throws Exception {
        // A random boundary makes it very unlikely that uploaded image bytes contain the
        // delimiter.
        String boundary = "Mirra-" + UUID.randomUUID();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Chunked mode is used because the body size is not computed in advance, and it avoids
        // buffering whole images in memory.
        connection.setChunkedStreamingMode(65_536);
        try (OutputStream output = connection.getOutputStream()) {
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only lower-case and underscore names are allowed, so a key cannot break out of
                // the quoted `name` in the part header.
                if (!key.matches("[a-z_]+")) throw new IOException("生图参数无效");
                text(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                text(output, fields.get(key).toString() + "\r\n");
            }
            for (File file : images) {
                String name = file.getName().toLowerCase(java.util.Locale.ROOT);
                // The MIME type comes only from the file extension, not from the file contents.
                String mime = name.endsWith(".png") ? "image/png" : name.endsWith(".webp") ? "image/webp" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "";
                if (mime.isEmpty()) throw new IOException("参考图格式须为 PNG、JPEG 或 WebP");
                // The real file name is not sent. For example, `Photo.JPEG` is sent as
                // `reference.jpg` with type `image/jpeg`, and `.webp` is sent as `reference.webp`.
                text(output, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"image[]\"; filename=\"reference." + ("image/jpeg".equals(mime) ? "jpg" : mime.substring("image/".length())) + "\"\r\nContent-Type: " + mime + "\r\n\r\n");
                try (FileInputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[65_536];
                    for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
                }
                text(output, "\r\n");
            }
            // The closing boundary ends with `--`, which ends the multipart body.
            text(output, "--" + boundary + "--\r\n");
        }
    }

    private static void text(OutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readImage(InputStream source, long maximum) throws IOException {
        // Largest Base64 length for `maximum` bytes. For example, 3,000,000 gives (3,000,002 / 3)
        // * 4 = 4,000,000 characters. The extra 1 MiB in `limit` leaves room for the rest of the
        // JSON.
        long base64Limit = ((maximum + 2L) / 3L) * 4L;
        long limit = base64Limit + 1_048_576L;
        // Counts bytes as they are read and fails once the stream goes past `limit`, so an
        // oversized reply stops early instead of being fully read into memory.
        InputStream limited = new FilterInputStream(source) {
            private long bytes;

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (count > 0 && (bytes += count) > limit) throw new IOException("图片响应超出大小限制");
                return count;
            }
        };
        try (JsonReader reader = new JsonReader(new InputStreamReader(limited, StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String field = reader.nextName();
                // Only the first item of `data` and its first `b64_json` field are looked at. Any
                // other outcome leaves the loops and reaches the throw at the end.
                if (!"data".equals(field)) { reader.skipValue(); continue; }
                reader.beginArray();
                if (reader.hasNext()) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if (!"b64_json".equals(key)) { reader.skipValue(); continue; }
                        String value = reader.nextString();
                        // A string that is too long, not valid Base64, empty after decoding, or
                        // larger than `maximum` is treated like a missing image.
                        if (value.length() <= base64Limit) try {
                            byte[] image = Base64.decode(value, Base64.DEFAULT);
                            if (image.length > 0 && image.length <= maximum) return image;
                        } catch (IllegalArgumentException invalid) {}
                        break;
                    }
                }
                break;
            }
        }
        throw new IOException("API 未返回有效的 Base64 图片");
    }

    static Image validateImage(byte[] bytes, String kind) throws Exception {
        if ("svg".equals(kind)) { validateSVG(bytes); return new Image(bytes, "image/svg+xml", 0, 0); }
        // Decoding only the bounds reads the header for type and size without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outMimeType == null || bounds.outWidth < 1 || bounds.outHeight < 1 || !Arrays.asList("image/png", "image/jpeg", "image/webp", "image/gif").contains(bounds.outMimeType)) throw new IOException("API 未返回支持的图片格式");
        // When kind is `gif` the result must be a GIF. Any other kind also accepts PNG, JPEG or
        // WebP.
        if ("gif".equals(kind) && !"image/gif".equals(bounds.outMimeType)) throw new IOException("API 未返回 GIF 动图");
        return new Image(bytes, bounds.outMimeType, bounds.outWidth, bounds.outHeight);
    }

    private static void validateSVG(byte[] bytes) throws Exception {
        if (bytes.length > 8_000_000) throw new IOException("SVG 内容太大");
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces turned on, `getName` returns the local name, so `xlink:href` is also
        // checked as `href` below.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(bytes), "UTF-8");
        boolean root = false;
        for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
            // `nextToken` reports DOCTYPE and processing instructions instead of skipping them,
            // which lets any such declaration reject the file.
            if (event == XmlPullParser.DOCDECL || event == XmlPullParser.PROCESSING_INSTRUCTION) throw new IOException("SVG 含有无法预览的内容");
            if (event != XmlPullParser.START_TAG) continue;
            String name = parser.getName().toLowerCase(java.util.Locale.ROOT);
            if (parser.getDepth() == 1) {
                // The top-level element must be `svg` in either no namespace or the SVG namespace.
                if (root || !"svg".equals(name) || !Arrays.asList("", SVG_NS).contains(parser.getNamespace())) throw new IOException("API 未返回 SVG 内容");
                root = true;
            }
            if (UNSUPPORTED_SVG_TAGS.contains(name)) throw new IOException("SVG 含有无法预览的内容");
            for (int index = 0; index < parser.getAttributeCount(); index++) {
                String attribute = parser.getAttributeName(index).toLowerCase(java.util.Locale.ROOT);
                String value = parser.getAttributeValue(index).trim();
                // Event-handler attributes are rejected, and so are links other than same-document
                // `#` fragments.
                if (attribute.startsWith("on") || "href".equals(attribute) && !value.startsWith("#")) throw new IOException("SVG 含有无法预览的内容");
            }
        }
        // A document without elements, such as an empty or comment-only file, ends here.
        if (!root) throw new IOException("API 未返回 SVG 内容");
    }

    /**
     * For SVG, width and height are 0 because no bitmap bounds are decoded.
     */
    record Image(byte[] bytes, String mime, int width, int height) {}
}
