/*
 * PUT request whose text payload is sent as its UTF-8 bytes.
 */
package nl.lorbevex.pocket.net;

import android.net.Uri;

import java.nio.charset.Charset;

public class HttpPut extends HttpRequest {
    public HttpPut(Uri uri, String contentType, String payload) {
        super("PUT", uri, contentType, payload.getBytes(Charset.forName("UTF-8")));
    }
}
