/*
 * Builds a multipart/form-data body in memory. Each add appends one part, headed by the boundary,
 * to a buffer. getPayload returns a copy of that buffer followed by the closing boundary, and
 * getContentType puts the same boundary in the header value.
 */
package nl.lorbevex.pocket.net;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Fields and files of a multipart/form-data body.
 */
public class MultiPartPostParameters {
    /**
     * The boundary is fixed per instance, so getContentType and getPayload must come from the same
     * object.
     */
    private final String mBoundary = "pocket" + Long.toHexString(System.nanoTime());
    private final ByteArrayOutputStream mParts = new ByteArrayOutputStream();

    public void addField(String name, String value) {
        // Name and value are written as UTF-8 text without escaping, and each part ends with CRLF.
        write("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name
            + "\"\r\n\r\n" + value + "\r\n");
    }

    public void addFile(String name, String fileName, String contentType, byte[] data) {
        write("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + name
            + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
        // File bytes are copied raw between the part headers and the CRLF that closes the part.
        mParts.write(data, 0, data.length);
        write("\r\n");
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    /**
     * @return the parts followed by the closing boundary
     */
    public byte[] getPayload() {
        // Builds a new array and leaves mParts untouched, so more parts can still be added and
        // getPayload called again.
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        final byte[] parts = mParts.toByteArray();
        final byte[] end = ("--" + mBoundary + "--\r\n").getBytes(Charset.forName("UTF-8"));
        payload.write(parts, 0, parts.length);
        payload.write(end, 0, end.length);
        return payload.toByteArray();
    }

    private void write(String text) {
        final byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        mParts.write(bytes, 0, bytes.length);
    }
}
