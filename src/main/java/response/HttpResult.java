/*
 * Holds a response body's raw bytes, and text decodes them as UTF-8 on each call.
 */
package response;

import java.nio.charset.StandardCharsets;

public class HttpResult {
    private final byte[] bytes;

    public HttpResult(byte[] bytes) {
        this.bytes = bytes;
    }

    public String text() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
