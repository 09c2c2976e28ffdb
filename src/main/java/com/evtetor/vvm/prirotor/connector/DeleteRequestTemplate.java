/*
 * Sends an HTTP DELETE to the base URI plus a resource through the shared client, with headers
 * from the parent template, and reports success as TRUE. executeRequest checks the status and
 * returns null, so handleResponseStream passes null to parse, which ignores it. A 404 counts as
 * success. The latest request is kept in a field so abortRequest can cancel it.
 */
package com.evtetor.vvm.prirotor.connector;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONException;

/**
 * A template for fixing some common issues when implementing a DELETE request with the HttpClient from
 * the android platform. This template consumes all content from the response, making sure that the
 * entity is ready for reuse in the connection pool.
 * 
 */
public abstract class DeleteRequestTemplate extends AbstractRequestTemplate<Boolean> {

    private static final String TAG = "RequestorTemplate";

    /**
     * Replaced on every executeRequest call and read by abortRequest.
     */
    private HttpDelete httpDelete = null;

    public DeleteRequestTemplate(URI baseUri, Context context) {
        super(baseUri, context);
    }

    @Override
    protected Boolean parse(InputStream content) throws IOException, JSONException {
        return Boolean.TRUE;
    }

    @Override
    protected InputStream executeRequest(URI requestUri, String msisdn, String mailbox, String pin,
            String token) throws PrirotorConnectorException {
        // Create a new DELETE request
        httpDelete = new HttpDelete(requestUri);
        addHeaders(httpDelete, msisdn, mailbox, pin, token);

        HttpResponse response = null;
        try {
            Log.d("vvm", "Executing request: " + httpDelete.getMethod() + " " + httpDelete.getURI());
            HttpClient httpClient = getHttpClient();
            response = httpClient.execute(httpDelete);

            // Throws for any status but 200, 202, 204 or 404; that exception skips the catch
            // blocks below, but the finally still runs.
            handleErrorAndThrow(response);

            // A DELETE hands back no body, so parse receives null.
            return null;

        } catch (ClientProtocolException e) {
            // Aborting drops the connection before the failure is rethrown as a connector
            // exception.
            httpDelete.abort();
            Log.w(TAG, "ClientProtocolException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IllegalStateException e) {
            httpDelete.abort();
            Log.w(TAG, "IllegalStateException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IOException e) {
            httpDelete.abort();
            Log.w(TAG, "IOException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } finally {
            // The response body is consumed here because the parent's entity field stays null for
            // DELETE, so the parent's cleanup cannot release the connection.
            if (response != null) {
                try {
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity != null) {
                        responseEntity.consumeContent();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Ignored exception", e);
                }
            }
        }
    }

    @Override
    protected void handleErrorAndThrow(HttpResponse response) throws PrirotorConnectorException {
        try {
            super.handleErrorAndThrow(response);
        } catch (PrirotorConnectorException connectorException) {
            int responseCode = response.getStatusLine().getStatusCode();
            // For example, 404 returns normally while 500 rethrows, so deleting something already
            // gone still yields TRUE.
            if (responseCode != HttpStatus.SC_NOT_FOUND) {
                throw connectorException;
            }
        }
    }

    public void abortRequest() {
        // Does nothing before the first request.
        if (httpDelete != null) {
            httpDelete.abort();
        }
    }

}
