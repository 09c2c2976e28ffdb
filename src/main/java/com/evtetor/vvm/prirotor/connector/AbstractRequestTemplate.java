package com.evtetor.vvm.prirotor.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import android.util.Base64;
import com.evtetor.vvm.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Common functionality for HTTP requests
 * 
 * @param <R> The return type of the request
 */
public abstract class AbstractRequestTemplate<R> {
    /**
     * Charset used to turn the credentials into bytes before Base64 encoding.
     */
    static final String ENCODING = "ISO-8859-1";

    private static final int HTTP_DEFAULT_PORT = 80;

    private static final int HTTPS_DEFAULT_PORT = 443;

    // Minimum ASCII code value for valid characters in HTTP headers
    private static final int LOWEST_ASCII = ' ';

    private static final String TAG = "GetRequestTemplate";

    protected static final String USER_AGENT = "VVM Android";

    /**
     * Reads may wait six minutes for data, while connecting gives up after 40 seconds.
     */
    private static final int SO_TIMEOUT_MS = 360000;
    private static final int CONNECTION_TIMEOUT_MS = 40000;

    /*
     * Thread safe client shared by all requests.
     */
    private static final HttpClient HTTP_CLIENT;

    /**
     * Base URI for HTTP requests.
     */
    protected URI baseUri;
    /**
     * Holds the response entity for the current request being processed. This field may be null
     * when there is no active request being processed.
     */
    protected HttpEntity entity;

    private Context context;

    static {
        // This client is built once and shared by every request instance. A connection returns to
        // the pool only after its response entity has been fully consumed, which the subclasses
        // and handleResponseStream take care of.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT_MS);
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for
        // waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT_MS);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),
                HTTP_DEFAULT_PORT));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),
                HTTPS_DEFAULT_PORT));

        // The thread-safe manager lets concurrent requests on different threads use the same
        // client.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

        HTTP_CLIENT = new DefaultHttpClient(cm, httpParameters);
    }

    /**
     * Executes a HTTP request.
     * 
     * @return the result
     */
    public R doRequest(String resource, String msisdn, String mailbox, String pin)
            throws PrirotorConnectorException {
        return doRequest(resource, msisdn, mailbox, pin, null);
    }

    /**
     * Executes a HTTP request.
     * 
     * @param resource the resource (including parameters and values)
     * @param msisdn the MSISDN
     * @param mailbox the mailbox
     * @param pin the pin
     * @param token the device token
     * @return the result
     * @throws PrirotorConnectorException if any problems occurred while requesting data
     */
    public R doRequest(String resource, String msisdn, String mailbox, String pin, String token)
            throws PrirotorConnectorException {
        // Only token may be null; without it the token header is omitted.
        if (msisdn == null || mailbox == null || pin == null) {
            throw new IllegalArgumentException("MSISDN, mailbox and pin cannot be null.");
        }

        // resource is appended as plain text, so it must carry its own leading slash and
        // already-encoded query. URI.create throws IllegalArgumentException on invalid syntax.
        URI uri = URI.create(baseUri.toString() + resource);
        InputStream content = executeRequest(uri, msisdn, mailbox, pin, token);
        // content is null when the response had no entity or, for DELETE, was already consumed.
        // parse receives it as is.
        return handleResponseStream(content);
    }

    /**
     * Handles the input stream of the response and parses the result.
     * 
     * @param content the input stream
     * @return the result
     * @throws PrirotorConnectorException if any problems happened
     */
    protected R handleResponseStream(InputStream content) throws PrirotorConnectorException {
        // Parse failures are wrapped in PrirotorConnectorException. The finally block runs even when
        // parse throws, closing the stream and consuming the entity so the pooled connection is
        // released.
        try {
            try {
                return parse(content);
            } catch (IOException e) {
                throw new PrirotorConnectorException("IOException occured.", e);
            } catch (JSONException e) {
                throw new PrirotorConnectorException("JSON parsing failed.", e);
            }
        } finally {
            // Make sure stream to server is closed
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                    // Ignored.
                    Log.e(TAG, "Ignored exception", e);
                }
            }

            // Make sure connection can be reused in connection pool.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    // Ignored.
                    Log.e(TAG, "Ignored exception", e);
                }
                // Resetting to null marks that no request is active.
                entity = null;
            }
        }
    }

    /**
     * Parses the content of the response.
     * 
     * @param content the input stream
     * @return the result
     * @throws IOException if IO problems occurred
     * @throws JSONException if any parsing problems occurred
     */
    protected abstract R parse(InputStream content) throws IOException, JSONException;

    /**
     * Takes a HTTP response and raises a {@link PrirotorConnectorException} if there is a HTTP error code.
     * 
     * @param response the HTTP response
     * @throws PrirotorConnectorException is thrown if response has unexpected status code
     */
    protected void handleErrorAndThrow(HttpResponse response) throws PrirotorConnectorException {
        final int code;
        String msg = "Error while making HTTP request.";
        final int responseCode = response.getStatusLine().getStatusCode();
        // Only 200, 202 and 204 count as success. Any other status, including other 2xx codes,
        // throws.
        if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_NO_CONTENT
                || responseCode == HttpStatus.SC_ACCEPTED) {
            // Everything went okay, no exception needs to be created
            return;
        }

        code = responseCode;
        // Retrieving the error message.
        try {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The trimmed server body becomes the exception message. If reading it fails, the
                // generic message is kept.
                String error = IoUtil.readString(entity.getContent());
                msg = error.trim();
                Log.w(TAG, "Error text from server: " + error);
            }
        } catch (IllegalStateException e) {
            // Ignored.
            Log.w(TAG, "Ignored exception", e);
        } catch (IOException e) {
            // Ignored.
            Log.w(TAG, "Ignored exception", e);
        }
        Log.w(TAG, "Invalid HTTP response code: " + code);
        Log.w(TAG, msg);
        throw new PrirotorConnectorException(msg, code);
    }

    /**
     * Returns the response code which should be returned in case of debugging.
     * 
     * @return the code
     * @throws PrirotorConnectorException
     */
    private int handleDebug() throws PrirotorConnectorException {
        final SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        final int httpResponseCode = sharedPreferences.getInt("http_response_code",
                HttpStatus.SC_OK);
        return httpResponseCode;
    }

    /**
     * Executes a HTTP request to the URI that is specified.
     * 
     * @param uri The URI to perform the request to
     * @return The contents of the response as a InputStream
     */
    protected abstract InputStream executeRequest(URI uri, String msisdn, String mailbox,
            String pin, String token) throws PrirotorConnectorException;

    /**
     * Gets a HTTP client that can be safely used in different threads.
     * 
     * @return the {@link HttpClient}
     */
    public synchronized HttpClient getHttpClient() {
        return HTTP_CLIENT;
    }

    /**
     * Constructor.
     * 
     * @param baseUri The base URI for HTTP requests
     */
    public AbstractRequestTemplate(URI baseUri, Context context) {
        this.baseUri = baseUri;
        this.context = context;
    }

    public void addHeaders(HttpRequestBase httpMethod, String msisdn, String mailbox, String pin,
            String token) {
        httpMethod.addHeader("User-Agent", USER_AGENT);

        String basicAuth;
        try {
            // Credentials are joined as msisdn|mailbox:pin, for example "31|1:0000", encoded in
            // ISO-8859-1 and then Base64.
            basicAuth = "Basic "
                    + new String(Base64.encode((msisdn + "|" + mailbox + ":" + pin).getBytes(
                            ENCODING), Base64.NO_WRAP), ENCODING);
        } catch (UnsupportedEncodingException e1) {
            // Every JVM supports ISO-8859-1, so this branch is not expected to run.
            throw new IllegalArgumentException(e1.getMessage());
        }
        httpMethod.addHeader("Authorization", basicAuth);

        if (token != null) {
            // Validate token that is to be added to the headers.
            // This is because if the content of the token contains invalid characters,
            // a cryptic exception is thrown somewhere in the HttpClient.

            httpMethod.addHeader("X-Prirotor-VVM-token", token);

            // Any character with a code from 0 to 31 raises AssertionError. This is an Error, so
            // callers catching PrirotorConnectorException will not see it.
            for (int i = 0; i < LOWEST_ASCII; i++) {
                if (token.contains(String.valueOf((char) i))) {
                    throw new AssertionError("Token contains illegal character:" + i);
                }
            }

        }

        httpMethod.addHeader("Cache-Control", "max-age=0");
        httpMethod.addHeader("Accept", "application/json");
        // "identity" asks the server not to compress the body, so parse reads it raw.
        httpMethod.addHeader("Accept-Encoding", "identity");
        httpMethod.addHeader("Accept-Language", "de-DE,de;q=0.8,en-US;q=0.6,en;q=0.4");
        httpMethod.addHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
        // HTTP spec mandates the host header is added.
        final String host = httpMethod.getURI().getHost();
        final int port = httpMethod.getURI().getPort();
        final StringBuffer hostStringBuffer = new StringBuffer(host);
        if (port != HTTP_DEFAULT_PORT && port > 0) {
            hostStringBuffer.append(":");
            hostStringBuffer.append(port);
        }

        httpMethod.addHeader("Host", hostStringBuffer.toString());
    }
}
