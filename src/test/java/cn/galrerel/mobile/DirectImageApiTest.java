/*
 * Checks the DirectImageApi helpers against a throwaway local HTTP server and in-memory data.
 * Before each test a server starts on a free loopback port and records the Content-Type header and
 * raw body of whatever request arrives. The writer tests force the exchange with getResponseCode
 * and then compare those recorded values exactly. The other tests call the static helpers directly
 * and use refused to require both an IOException and its exact message, so any change to the
 * wording breaks them.
 */
package cn.galrerel.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;
import javax.net.ssl.SSLHandshakeException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectImageApiTest {
    private HttpServer server;
    /**
     * Written by the server handler thread and read by the test only after getResponseCode has
     * returned.
     */
    private String contentType;
    private byte[] received;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which connection reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Reading the whole body before replying means both fields are set by the time the
            // client sees the response; length -1 sends an empty reply body.
            received = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, so each test gets a fresh server and port.
        server.stop(0);
    }

    private HttpURLConnection connection() throws IOException {
        // The handler sits on the root context, which matches every path, so /v1/images reaches
        // the same recorder.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/v1/images").openConnection();
        connection.setRequestMethod("POST");
        return connection;
    }

    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Writes an ARGB PNG of the given size; validateImage is expected to read these dimensions
        // back from its header.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", output);
        return output.toByteArray();
    }

    private static InputStream utf8(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void refused(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IOException.class, call).getMessage());
    }

    @Test
    public void endpointNormalisesRootsAndRefusesOthers() throws Exception {
        // Surrounding spaces and trailing slashes are dropped and a bare host gains /v1, while a
        // root that has a path keeps that path.
        assertEquals("https://api.example.com/v1", DirectImageApi.endpoint("  https://api.example.com/// "));
        assertEquals("https://api.example.com/custom/v2", DirectImageApi.endpoint("https://api.example.com/custom/v2/"));
        // Blank input yields an empty string rather than an error.
        assertEquals("", DirectImageApi.endpoint("   "));
        // The gateway is recognised despite mixed case in host and path, and the GATEWAY constant
        // is returned.
        assertEquals(DirectImageApi.GATEWAY, DirectImageApi.endpoint("https://IMAGES.Gateway-Mirror.example/OpenAI/v1"));
        refused("请输入有效的 HTTPS API 根地址", () -> DirectImageApi.endpoint("http://api.example.com"));
    }

    @Test
    public void publicReferenceURLAcceptsOnlyPublicHttps() throws Exception {
        // An explicit port 443 is accepted and the host comes back unchanged, but any other port
        // is refused.
        assertEquals("198.51.100.7", DirectImageApi.publicReferenceURL("https://198.51.100.7:443/ref.png").getHost());
        refused("参考图仅允许公共 HTTPS 地址", () -> DirectImageApi.publicReferenceURL("https://198.51.100.7:8443/ref.png"));
        // Loopback, shared-address-space and IPv6 unique-local hosts are all treated as internal.
        for (String host : new String[] {"127.0.0.1", "100.64.0.1", "[fd00::1]"}) {
            refused("参考图地址不能指向内网或本机", () -> DirectImageApi.publicReferenceURL("https://" + host + "/ref.png"));
        }
    }

    @Test
    public void writeJsonSendsTheBodyAsJson() throws Exception {
        HttpURLConnection connection = connection();
        DirectImageApi.writeJson(connection, new JSObject().put("prompt", "猫").put("n", 1));
        // getResponseCode completes the request, after which the handler has stored the header and
        // body.
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/json", contentType);
        JSONObject body = new JSONObject(new String(received, StandardCharsets.UTF_8));
        // The non-ASCII prompt must survive the round trip, and the test decodes the body as
        // UTF-8.
        assertEquals("猫", body.getString("prompt"));
        assertEquals(1, body.getInt("n"));
    }

    @Test
    public void writeEditSendsFieldsAndReferenceImages() throws Exception {
        byte[] image = png(2, 2);
        // The local file name and the upper-case .PNG suffix are absent from the expected upload:
        // the part is named reference.png and typed image/png.
        File file = File.createTempFile("local-name", ".PNG");
        file.deleteOnExit();
        Files.write(file.toPath(), image);
        HttpURLConnection connection = connection();
        DirectImageApi.writeEdit(connection, new JSObject().put("prompt", "a cat"), List.of(file));
        assertEquals(200, connection.getResponseCode());
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring("multipart/form-data; boundary=".length());
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Field parts come first, then each file under image[], with CRLF line endings, the file
        // bytes unchanged and a closing boundary with trailing dashes; the whole body must match
        // byte for byte.
        expected.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"prompt\"\r\n\r\na cat\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"image[]\"; filename=\"reference.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        expected.write(image);
        expected.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), received);

        // A field name differing only in case, Prompt, is refused even when there are no images.
        refused("生图参数无效", () -> DirectImageApi.writeEdit(connection(), new JSObject().put("Prompt", "x"), List.of()));
        File gif = File.createTempFile("reference", ".gif");
        gif.deleteOnExit();
        // An empty file with a .gif suffix is refused with the format message.
        refused("参考图格式须为 PNG、JPEG 或 WebP", () -> DirectImageApi.writeEdit(connection(), new JSObject(), List.of(gif)));
    }

    @Test
    public void readImageTakesTheFirstImageWithinTheBound() throws Exception {
        byte[] first = png(3, 1);
        // The answer carries extra fields, a duplicate b64_json key in the first item and a second
        // item; the expected result is the first value of the first item.
        String answer = "{\"created\":1,\"data\":[{\"revised_prompt\":\"x\",\"b64_json\":\"" + Base64.getEncoder().encodeToString(first)
            + "\",\"b64_json\":\"AAAA\"},{\"b64_json\":\"AAAA\"}],\"usage\":{\"total\":[1,2]}}";
        // A bound equal to the decoded length passes while one byte less fails, so the bound is
        // inclusive and applies to the decoded image.
        assertArrayEquals(first, DirectImageApi.readImage(utf8(answer), first.length));

        // An empty data array, an oversized image and invalid Base64 all share one message.
        refused("API 未返回有效的 Base64 图片", () -> DirectImageApi.readImage(utf8("{\"data\":[]}"), 100));
        refused("API 未返回有效的 Base64 图片", () -> DirectImageApi.readImage(utf8(answer), first.length - 1));
        refused("API 未返回有效的 Base64 图片", () -> DirectImageApi.readImage(utf8("{\"data\":[{\"b64_json\":\"!!\"}]}"), 100));
        // A response padded by 1 MiB with a bound of 3 gets the size-limit message, not the Base64
        // one, so the raw response is limited separately from the decoded image.
        String padded = "{\"padding\":\"" + "x".repeat(1_048_576) + "\"}";
        refused("图片响应超出大小限制", () -> DirectImageApi.readImage(utf8(padded), 3));
    }

    @Test
    public void validateImageChecksBitmapHeaders() throws Exception {
        DirectImageApi.Image image = DirectImageApi.validateImage(png(5, 3), "png");
        assertEquals("image/png", image.mime());
        assertEquals(5, image.width());
        assertEquals(3, image.height());
        // A valid PNG is still refused when gif was requested, so the bytes must match the
        // requested format.
        refused("API 未返回 GIF 动图", () -> DirectImageApi.validateImage(png(5, 3), "gif"));
        // Bytes that form no image at all get the generic unsupported-format message.
        refused("API 未返回支持的图片格式", () -> DirectImageApi.validateImage("not an image".getBytes(StandardCharsets.UTF_8), "png"));
    }

    @Test
    public void validateImageChecksSvgMarkup() throws Exception {
        // The template uses defs and an xlink:href reference to a local id; %s injects extra
        // content before the closing tag.
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<defs><circle id=\"c\" r=\"1\"/></defs><use xlink:href=\"#c\"/>%s</svg>";
        // The plain template is accepted with the SVG media type and both dimensions zero.
        DirectImageApi.Image image = DirectImageApi.validateImage(String.format(svg, "").getBytes(StandardCharsets.UTF_8), "svg");
        assertEquals("image/svg+xml", image.mime());
        assertEquals(0, image.width() + image.height());
        // A script element, an on-event attribute and a DOCTYPE are each refused, while the local
        // #c reference above was allowed.
        String[] unsupported = {
            String.format(svg, "<script>alert(1)</script>"),
            String.format(svg, "<rect onclick=\"x()\"/>"),
            "<!DOCTYPE svg><svg/>",
        };
        for (String markup : unsupported) {
            refused("SVG 含有无法预览的内容", () -> DirectImageApi.validateImage(markup.getBytes(StandardCharsets.UTF_8), "svg"));
        }
        // A root element other than svg is refused with its own message even when it contains an
        // svg element.
        refused("API 未返回 SVG 内容", () -> DirectImageApi.validateImage("<html><svg/></html>".getBytes(StandardCharsets.UTF_8), "svg"));
    }

    @Test
    public void redactMasksSecrets() throws Exception {
        // The given key, sk- style tokens, Bearer values, JSON password values and URL user info
        // are masked while the surrounding text stays as it was.
        String text = DirectImageApi.redact("key my-key-value sk-abcdefghij12 Authorization: Bearer tok.en {\"password\" : \"hunter2\"} https://user:pw@example.com/x", "my-key-value");
        assertEquals("key [API Key] [API Key] Authorization: Bearer [redacted] {\"password\" : \"[redacted]\"} https://[redacted]@example.com/x", text);

        // Numbers stay, encrypted_content is kept despite looking like a token, api_key is masked
        // as a whole, and strings inside arrays nested in objects are still scanned.
        JSONObject payload = new JSONObject(DirectImageApi.redactResponsePayload(
            "{\"n\":5,\"encrypted_content\":\"sk-keepthis1234\",\"api_key\":\"plain\",\"error\":{\"list\":[\"Bearer abc\"]}}", null));
        assertEquals(5, payload.getInt("n"));
        assertEquals("sk-keepthis1234", payload.getString("encrypted_content"));
        assertEquals("[redacted]", payload.getString("api_key"));
        assertEquals("Bearer [redacted]", payload.getJSONObject("error").getJSONArray("list").getString(0));
        // The expected output keeps the input's spacing, so a top-level array returns in its
        // original layout with only the token replaced.
        assertEquals("[ 1, \"[API Key]\" ]", DirectImageApi.redactResponsePayload("[ 1, \"sk-abcdefghij12\" ]", null));
    }

    @Test
    public void certificateFailureCauseFindsCertificateProblems() {
        // A CertificateException two causes deep is found and reported as its simple class name, a
        // colon and its message.
        Exception chain = new IOException("outer", new IllegalStateException("middle", new CertificateException("expired")));
        assertEquals("CertificateException: expired", DirectImageApi.certificateFailureCause(chain));
        // An SSLHandshakeException counts when its message mentions PKIX path building, but one
        // for a terminated handshake yields an empty string.
        assertEquals("SSLHandshakeException: PKIX path building failed", DirectImageApi.certificateFailureCause(new SSLHandshakeException("PKIX path building failed")));
        assertEquals("", DirectImageApi.certificateFailureCause(new IOException(new SSLHandshakeException("Remote host terminated the handshake"))));
        // A long message is cut so that the whole result is 800 characters.
        assertEquals(800, DirectImageApi.certificateFailureCause(new CertificateException("x".repeat(900))).length());
    }
}
