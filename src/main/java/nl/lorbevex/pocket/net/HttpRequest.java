/*
 * Holds the data for one request, which ServiceClient reads field by field; it does no I/O itself.
 */
package nl.lorbevex.pocket.net;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP request: method, URI, headers and an optional payload.
 */
public abstract class HttpRequest {
    final String mMethod;
    final Uri mUri;
    final String mContentType;
    final byte[] mPayload;
    /**
     * A LinkedHashMap keeps insertion order, so headers reach the connection in the order they
     * were first set.
     */
    final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    protected HttpRequest(String method, Uri uri, String contentType, byte[] payload) {
        mMethod = method;
        mUri = uri;
        mContentType = contentType;
        mPayload = payload;
    }

    /**
     * Set a header, replacing an earlier value of the same name.
     */
    public void setHeader(String name, String value) {
        mHeaders.put(name, value);
    }
}
