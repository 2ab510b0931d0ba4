/*
 * Builds a form-encoded body as one string of name=value pairs joined by &, with each side
 * URL-encoded as UTF-8.
 */
package nl.lorbevex.pocket.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Fields of an application/x-www-form-urlencoded body.
 */
public class PostParameters {
    private final StringBuilder mPayload = new StringBuilder();

    public void addField(String name, String value) throws UnsupportedEncodingException {
        // No & goes before the first pair: fields a=1 and b=2 give "a=1&b=2".
        if (mPayload.length() > 0) {
            mPayload.append('&');
        }
        mPayload.append(URLEncoder.encode(name, "UTF-8")).append('=')
            .append(URLEncoder.encode(value, "UTF-8"));
    }

    public String getPayload() {
        return mPayload.toString();
    }
}
