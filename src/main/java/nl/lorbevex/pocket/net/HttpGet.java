/*
 * A GET with a null content type and no payload, so no body is written.
 */
package nl.lorbevex.pocket.net;

import android.net.Uri;

public class HttpGet extends HttpRequest {
    public HttpGet(Uri uri) {
        super("GET", uri, null, null);
    }
}
