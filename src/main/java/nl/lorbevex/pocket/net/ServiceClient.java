/*
 * Runs a request as an HttpURLConnection exchange. The subclass hook runs first; then the method,
 * headers and optional body are set in that order. The connection is then handed to HttpResponse,
 * which owns it from there.
 */
package nl.lorbevex.pocket.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends {@link HttpRequest}s over {@link HttpURLConnection}. Subclasses add their headers in
 * {@link #prepareRequest(HttpRequest)}.
 */
public abstract class ServiceClient {
    /**
     * Execute the request. An error status does not throw; the response carries it.
     */
    public HttpResponse execute(HttpRequest request) throws IOException {
        // Runs before the headers are copied, so headers the subclass adds here are sent.
        prepareRequest(request);
        final HttpURLConnection connection = (HttpURLConnection)new URL(request.mUri.toString())
            .openConnection();
        connection.setRequestMethod(request.mMethod);
        for (Map.Entry<String, String> header : request.mHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (request.mPayload != null) {
            connection.setDoOutput(true);
            // Set only when there is a payload, and after the custom headers, so it replaces any
            // Content-Type set among them.
            connection.setRequestProperty("Content-Type", request.mContentType);
            // Sends the exact byte count as Content-Length and streams the body without buffering
            // it again.
            connection.setFixedLengthStreamingMode(request.mPayload.length);
            final OutputStream out = connection.getOutputStream();
            try {
                out.write(request.mPayload);
            } finally {
                // The stream is closed even if the write throws; the connection is released only
                // by HttpResponse.close.
                out.close();
            }
        }
        return new HttpResponse(connection);
    }

    /**
     * Called before every execution, e.g. to set headers.
     */
    protected abstract void prepareRequest(HttpRequest request);
}
