/*
 * Runs DirectImageApi once end to end without a network. It prints a normalised endpoint, wraps a
 * freshly encoded PNG in a JSON image response, extracts the bytes with readImage and checks them
 * with validateImage, then prints the resulting type and size.
 */
package cn.galrerel.mobile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's caller once, under Robolectric: mvn -q test -Dtest=DirectImageApiExample */
@RunWith(RobolectricTestRunner.class)
public class DirectImageApiExample {
    @Test
    public void run() throws Exception {
        System.out.println("endpoint: " + DirectImageApi.endpoint(" https://api.example.com// "));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 24 by 16 RGB image gives real PNG bytes, so the printed line should read
        // image/png 24x16.
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", png);
        String answer = "{\"created\":1,\"data\":[{\"b64_json\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}]}";
        // The bound of one million bytes is far larger than this small PNG, so the size check
        // passes.
        byte[] bytes = DirectImageApi.readImage(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)), 1_000_000);
        DirectImageApi.Image image = DirectImageApi.validateImage(bytes, "png");
        System.out.println(image.mime() + " " + image.width() + "x" + image.height());
    }
}
