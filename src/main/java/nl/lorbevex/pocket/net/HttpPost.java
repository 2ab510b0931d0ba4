/*
 * POST request; a text payload is encoded to UTF-8 bytes and passed on to the byte constructor.
 */
package nl.lorbevex.pocket.net;

import android.net.Uri;

import java.nio.charset.Charset;

public class HttpPost extends HttpRequest {
    public HttpPost(Uri uri, String contentType, String payload) {
        this(uri, contentType, payload.getBytes(Charset.forName("UTF-8")));
    }

    public HttpPost(Uri uri, String contentType, byte[] payload) {
        super("POST", uri, contentType, payload);
    }
}
