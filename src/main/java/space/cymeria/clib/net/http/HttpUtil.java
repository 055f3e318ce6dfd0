/*
 * Builds HTTP requests on HttpURLConnection: the public methods turn the parameters into a Bundle
 * of strings and encode them as application/x-www-form-urlencoded pairs, then request either
 * appends them to the URL for GET or writes them as the body for POST. request sets the headers
 * and a 15-second connect and read timeout, checks the status and reads the whole body. The calls
 * block, so they belong on a background thread.
 */
package space.cymeria.clib.net.http;

import android.os.Bundle;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.DataFormatException;

/**
 * Plain HTTP calls that return the body as a String. GET sends the parameters as a query string,
 * POST as a form body, both UTF-8; a parameter whose value is null is left out. A status other than
 * 2xx throws ClientProtocolException.
 */
public class HttpUtil {
    private static final String UTF_8 = "UTF-8";
    private static final int TIMEOUT = 15 * 1000;

    public static String getString(String url, Bundle headers, Bundle params)
            throws URISyntaxException, ClientProtocolException, IOException {
        String query = encode(toPairs(params));
        return request("GET", query.length() > 0 ? url + "?" + query : url, headers, null);
    }

    public static String postForString(String url, Bundle headers, Bundle params)
            throws URISyntaxException, ClientProtocolException, IOException {
        // POST always sends a body, which is empty when there are no parameters, so the form
        // Content-Type is set in every case.
        return request("POST", url, headers, encode(toPairs(params)));
    }

    /**
     * keyValues alternates keys and values, e.g. ("a", 1, "b", null) sends only a=1; an odd count
     * throws DataFormatException.
     */
    public static String getStringWithParams(String url, Object... keyValues)
            throws URISyntaxException, ClientProtocolException, IOException, DataFormatException {
        return getString(url, null, toBundle(keyValues));
    }

    public static String postForStringWithParams(String url, Object... keyValues)
            throws URISyntaxException, ClientProtocolException, IOException, DataFormatException {
        return postForString(url, null, toBundle(keyValues));
    }

    private static Bundle toBundle(Object... keyValues) throws DataFormatException {
        Bundle bundle = new Bundle();
        if (keyValues == null) {
            return bundle;
        }
        if (keyValues.length % 2 != 0) {
            throw new DataFormatException("Keys and values must come in pairs.");
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            // Keys go through String.valueOf, so a null key becomes the text "null"; a value such
            // as 1 is stored as "1".
            if (keyValues[i + 1] != null) {
                bundle.putString(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
            }
        }
        return bundle;
    }

    private static Bundle toPairs(Bundle params) {
        Bundle pairs = new Bundle();
        if (params != null) {
            // Values of any Bundle type become their String.valueOf text, e.g. an int 5 becomes
            // "5".
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value != null) {
                    pairs.putString(key, String.valueOf(value));
                }
            }
        }
        return pairs;
    }

    private static String encode(Bundle pairs) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Pairs follow the Bundle's key order, which the Bundle doesn't promise to match insertion
        // order, so the parameter order in the request is not fixed.
        for (String key : pairs.keySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // URLEncoder uses form encoding: a space becomes '+', and an '&' or '=' inside a key
            // or value is escaped, so it can't split a pair.
            sb.append(URLEncoder.encode(key, UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs.getString(key), UTF_8));
        }
        return sb.toString();
    }

    private static String request(String method, String url, Bundle headers, String body)
            throws URISyntaxException, ClientProtocolException, IOException {
        // Going through URI rejects a malformed address with URISyntaxException before the
        // connection object is made.
        URL u = new URI(url).toURL();
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, String.valueOf(headers.get(key)));
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(UTF_8);
                // Output must be enabled before getOutputStream, and the body is written before
                // the response code is read, which sends the request.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status outside 200..299, such as 304 or 404, ends here with the code and URL in
            // the message, and the response body is not read.
            if (status < 200 || status > 299) {
                throw new ClientProtocolException("HTTP " + status + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            in.close();
            // The whole body is collected in memory, then decoded as UTF-8 whatever charset the
            // server declared.
            return buf.toString(UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
