// Stand-in for httpclientandroidlib's ClientProtocolException (that library is not served): the
// only type of it the app uses, an IOException for an HTTP protocol error.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

public class ClientProtocolException extends IOException {
    public ClientProtocolException(String message) {
        super(message);
    }
}
