package com.evtetor.vvm.prirotor.connector;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.json.JSONException;

/**
 * Represents a template for a PUT request.
 */
public abstract class PutRequestTemplate extends AbstractRequestTemplate<Boolean> {

    /**
     * The same tag is used by the POST template, so warnings from both request types appear under
     * one log tag.
     */
    private static final String TAG = "RequestorTemplate";

    /**
     * The corresponding {@link HttpPut} object.
     */
    private HttpPut httpPut = null;

    /**
     * Constructor.
     * 
     * @param baseUri
     *            The REST URI
     */
    public PutRequestTemplate(URI baseUri, Context context) {
        super(baseUri, context);
    }

    /**
     * Failures surface as exceptions, so this only ever returns TRUE and never FALSE.
     */
    @Override
    protected Boolean parse(InputStream content) throws IOException, JSONException {
        // Nothing to parse as it should be empty.
        return Boolean.TRUE;
    }

    @Override
    protected InputStream executeRequest(URI requestUri, String msisdn, String mailbox, String pin, String token)
            throws PrirotorConnectorException {
        // Create HttpPut instance.
        httpPut = new HttpPut(requestUri);

        // Add the MSISDN, the mailbox and the Pin.
        addHeaders(httpPut, msisdn, mailbox, pin, token);

        try {
            // Omit the query, it may contain PINs.
            String loggedUri = String.valueOf(httpPut.getURI());
            // The URI is cut at the first '?'. For example, "/pin-code/?old_pin=a&new_pin=b" is
            // logged as "/pin-code/".
            int queryStart = loggedUri.indexOf('?');
            if (queryStart >= 0) {
                loggedUri = loggedUri.substring(0, queryStart);
            }
            Log.d("vvm", "Executing request: " + httpPut.getMethod() + " "
                    + loggedUri);

            // Execute PUT request.
            HttpClient client = getHttpClient();
            HttpResponse response = client.execute(httpPut);

            // Check for an error and throw if there is one.
            handleErrorAndThrow(response);

            // No response stream is passed on. The parse method above does not read it anyway.
            return null;
        } catch (ClientProtocolException e) {
            // On error, return the connection.
            httpPut.abort();

            // The request is aborted before rethrowing, so the connection is released.
            Log.w(TAG, "ClientProtocolException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IllegalStateException e) {
            // On error, return the connection.
            httpPut.abort();

            Log.w(TAG, "IllegalStateException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IOException e) {
            // On error, return the connection.
            httpPut.abort();

            Log.w(TAG, "IOException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        }
    }

    /**
     * Abort the PUT request.
     */
    public void abortRequest() {
        // The field is null until the first PUT has been built, so calling this before then does
        // nothing.
        if (httpPut != null) {
            httpPut.abort();
        }
    }
}
