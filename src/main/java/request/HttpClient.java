package request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import response.HttpResult;

/** A GET request: send() fetches the url, body() hands over what came back. */
public class HttpClient {
    private final String url;
    private HttpResult result;

    private HttpClient(String url) {
        this.url = url;
    }

    public static HttpClient get(String url) {
        return new HttpClient(url);
    }

    /** Throws IOException when the request fails or the server answers an error status. */
    public HttpClient send() throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            result = new HttpResult(in.readAllBytes());
        }
        return this;
    }

    public HttpResult body() {
        return result;
    }
}
