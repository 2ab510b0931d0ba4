/*
 * Wraps a connection whose request has already been sent. The status is read once in the
 * constructor, which waits for the server's answer, and the body is then taken from the stream
 * that matches that status.
 */
package nl.lorbevex.pocket.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The response to an {@link HttpRequest}; an error status is kept here instead of thrown.
 */
public class HttpResponse {
    private final HttpURLConnection mConnection;
    private final int mResponseCode;

    HttpResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        mResponseCode = connection.getResponseCode();
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return true for a 4xx or 5xx status
     */
    public boolean isError() {
        return mResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST;
    }

    /**
     * @return the body; for an error status the error body
     */
    public InputStream getEntity() throws IOException {
        // getInputStream throws for an error status, so error bodies come from getErrorStream,
        // which may return null when the server sent no body.
        return isError() ? mConnection.getErrorStream() : mConnection.getInputStream();
    }

    public void close() {
        mConnection.disconnect();
    }
}
