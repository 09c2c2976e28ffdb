package com.evtetor.vvm.prirotor.connector;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * A template for fixing some common issues when implementing a GET request with the HttpClient from
 * the android platform. This template consumes all content from the response, making sure that the
 * entity is ready for reuse in the connection pool.
 * 
 */
public abstract class GetRequestTemplate<R> extends AbstractRequestTemplate<R> {

    private static final String TAG = "GetRequestTemplate";

    private HttpGet httpGet = null;

    public GetRequestTemplate(URI baseUri, Context context) {
        super(baseUri, context);
    }

    @Override
    protected InputStream executeRequest(URI requestUri, String msisdn, String mailbox, String pin,
            String token) throws PrirotorConnectorException {
        // Create a new GET request
        httpGet = new HttpGet(requestUri);
        addHeaders(httpGet, msisdn, mailbox, pin, token);

        try {
            Log.d("vvm", "Executing request: " + httpGet.getMethod() + " " + httpGet.getURI());
            HttpClient httpClient = getHttpClient();
            HttpResponse response = httpClient.execute(httpGet);

            // An error status throws PrirotorConnectorException, which passes through the catch
            // blocks below unchanged.
            handleErrorAndThrow(response);

            // Kept in the shared field so handleResponseStream can consume it after parsing and
            // free the connection.
            entity = response.getEntity();

            return entity != null ? entity.getContent() : null;

        } catch (ClientProtocolException e) {
            // Aborting drops the connection instead of reusing it after a failed exchange.
            httpGet.abort();
            Log.w(TAG, "ClientProtocolException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IllegalStateException e) {
            httpGet.abort();
            Log.w(TAG, "IllegalStateException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IOException e) {
            httpGet.abort();
            Log.w(TAG, "IOException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        }
    }

    /**
     * Can be called from another thread. Only the most recently created GET is aborted.
     */
    public void abortRequest() {
        if (httpGet != null) {
            httpGet.abort();
        }
    }

}
