package com.evtetor.vvm.prirotor.connector;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;

/**
 * A template for POST requests.
 * 
 * @param <R>
 *            The object type to return for this request.
 */
public abstract class PostRequestTemplate<R> extends AbstractRequestTemplate<R> {

    /**
     * The same tag is used by the PUT template, so warnings from both request types appear under
     * one log tag.
     */
    private static final String TAG = "RequestorTemplate";

    /**
     * The corresponding {@link HttpPost} object.
     */
    private HttpPost httpPost = null;

    /**
     * The corresponding {@link HttpEntity} object.
     */
    private HttpEntity entity;

    /**
     * Constructor.
     * 
     * @param baseUri
     *            The REST URI
     * @param context
     *            The current context.
     */
    public PostRequestTemplate(URI baseUri, Context context) {
        super(baseUri, context);
    }

    // Overridden to avoid mandatory implementation on subclasses.
    @Override
    public R doRequest(String resource, String msisdn, String mailbox, String pin) throws PrirotorConnectorException {
        // Don't allow to call with this signature.
        throw new UnsupportedOperationException("POST cannot be used this way.");
    }

    // Overridden to avoid mandatory implementation on subclasses.
    @Override
    public R doRequest(String resource, String msisdn, String mailbox, String pin, String token)
            throws PrirotorConnectorException {
        // Don't allow to call with this signature.
        throw new UnsupportedOperationException("POST cannot be used this way.");
    }

    // Overridden to avoid mandatory implementation on subclasses.
    @Override
    protected InputStream executeRequest(URI uri, String msisdn, String mailbox, String pin, String token)
            throws PrirotorConnectorException {
        // Don't allow to call with this signature.
        throw new UnsupportedOperationException("POST cannot be used this way.");
    }

    /**
     * Performs a POST request.
     * 
     * @param resource
     *            The REST resource
     * @param msisdn
     *            The MSISDN property to use in the HTTP header.
     * @param mailbox
     *            The mailbox property to use in the HTTP header.
     * @param pin
     *            The pin property to use in the HTTP header.
     * @param part
     *            {@link Multipart} as POST body.
     * @return The corresponding (mapped) object.
     * @throws PrirotorConnectorException
     *             Thrown when an unexpected error occurs.
     */
    public R doRequest(String resource, String msisdn, String mailbox, String pin, Multipart part)
            throws PrirotorConnectorException {
        // The token is passed as null, and the single part becomes a one-element parts array.
        return doRequest(resource, msisdn, mailbox, pin, null, part);
    }

    /**
     * Performs a POST request.
     * 
     * @param resource
     *            The REST resource
     * @param msisdn
     *            The MSISDN property to use in the HTTP header.
     * @param mailbox
     *            The mailbox property to use in the HTTP header.
     * @param pin
     *            The pin property to use in the HTTP header.
     * @param token
     *            (OPTIONAL) The token property to use in the HTTP header.
     * @param parts
     *            Varargs of {@link Multipart}s as POST body.
     * @return The corresponding (mapped) object.
     * @throws PrirotorConnectorException
     *             Thrown when an unexpected error occurs.
     */
    public R doRequest(String resource, String msisdn, String mailbox, String pin, String token, Multipart... parts)
            throws PrirotorConnectorException {
        // Check for mandatory parameters in HTTP header.
        if (msisdn == null || mailbox == null || pin == null) {
            // This check runs before any URI or connection is built, so a missing credential fails
            // at once with an unchecked exception, not a PrirotorConnectorException.
            throw new IllegalArgumentException("MSISDN, mailbox and pin cannot be null.");
        }

        // Construct the request URI.
        URI uri = URI.create(baseUri.toString() + resource);

        // Execute POST and parse response.
        InputStream content = executeRequest(uri, msisdn, mailbox, pin, token, parts);
        // content is null when the response carried no entity, and it is handed on as is.
        return handleResponseStream(content);
    }

    /**
     * Performs a POST request.
     * 
     * @param requestUri
     *            TheURI of the request.
     * @param msisdn
     *            The MSISDN property to use in the HTTP header.
     * @param mailbox
     *            The mailbox property to use in the HTTP header.
     * @param pin
     *            The pin property to use in the HTTP header.
     * @param token
     *            (OPTIONAL) The token property to use in the HTTP header.
     * @param parts
     *            {@link Multipart}s as POST body.
     * @return The {@link InputStream} of the response.
     * @throws PrirotorConnectorException
     *             Thrown when an unexpected error occurs.
     */
    private InputStream executeRequest(URI requestUri, String msisdn, String mailbox, String pin, String token,
            Multipart... parts) throws PrirotorConnectorException {
        // Create HttpPost instance.
        httpPost = new HttpPost(requestUri);

        // Add the MSISDN, the mailbox and the Pin.
        addHeaders(httpPost, msisdn, mailbox, pin, token);

        // Add the parts.
        MultipartEntity entity = new MultipartEntity(null);
        // A null parts array leaves the body completely empty, with no closing boundary. An empty
        // array still gets the closing boundary from addParts.
        if (parts != null) {
            entity.addParts(parts);
        }

        // Add to the POST request.
        httpPost.setEntity(entity);

        // httpPost is stored in the field before execution, so abortRequest can cancel this
        // request while execute is still running.
        try {
            Log.d("vvm", "Executing request: " + httpPost.getMethod() + " "
                    + httpPost.getURI());

            // Execute POST request.
            HttpClient client = getHttpClient();
            // A PrirotorConnectorException thrown by handleErrorAndThrow is not one of the types
            // caught below, so it propagates without abort being called.
            HttpResponse response = client.execute(httpPost);

            // Check for an error and throw if there is one.
            handleErrorAndThrow(response);

            // Get the content.
            this.entity = response.getEntity();

            if (this.entity != null) {
                // This stream reads from the open response held in this.entity. It has to be
                // consumed before that connection is reused.
                return this.entity.getContent();
            } else {
                // A response without an entity yields null here, not an empty stream.
                return null;
            }
        } catch (ClientProtocolException e) {
            // On error, return the connection.
            httpPost.abort();

            // Each failure type aborts first, to release the connection, and then rethrows as the
            // same PrirotorConnectorException with the original cause kept.
            Log.w(TAG, "ClientProtocolException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IllegalStateException e) {
            // On error, return the connection.
            httpPost.abort();

            // IllegalStateException is unchecked but is caught too, so callers only ever see
            // PrirotorConnectorException from this block.
            Log.w(TAG, "IllegalStateException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        } catch (IOException e) {
            // On error, return the connection.
            httpPost.abort();

            Log.w(TAG, "IOException: " + e.getMessage(), e);
            throw new PrirotorConnectorException("Unexpected exception occured.", e);
        }
    }

    /**
     * Abort the POST request.
     */
    public void abortRequest() {
        // The field is null until the first POST has been built, so calling this before then does
        // nothing.
        if (httpPost != null) {
            httpPost.abort();
        }
    }

    /**
     * This is declared abstract again so that every concrete subclass must supply its own response
     * parser.
     */
    @Override
    protected abstract R parse(InputStream content) throws IOException, JSONException;

    /**
     * This class implements an {@link HttpEntity} to write a multipart
     * request body.
     */
    private class MultipartEntity implements HttpEntity {

        /**
         * The length of the boundary.
         */
        private static final int BOUNDARY_LENGTH = 30;

        /**
         * The {@link ByteArrayOutputStream} where to write the bytes to.
         */
        private ByteArrayOutputStream baos = new ByteArrayOutputStream();

        /**
         * The corresponding boundary.
         */
        private String boundary = null;

        /**
         * Constructor.
         * 
         * @param preambel
         *            The preambel, i. e. arbitrary string that is written to
         *            the socket before the list of parts.
         * @throws PrirotorConnectorException
         *             Thrown when an unexpected error occurs.
         */
        public MultipartEntity(String preambel) throws PrirotorConnectorException {
            // Generate boundary.
            char[] boundaryChars =
                    "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
            // The boundary is 30 characters drawn from 62 letters and digits, giving 62^30
            // possible values. Letters and digits need no quoting in the Content-Type boundary
            // parameter.
            StringBuffer buf = new StringBuffer();
            // The boundary is fixed once per entity, because getContentType must report the same
            // string the body was written with.
            Random rand = new Random();
            for (int i = 0; i < BOUNDARY_LENGTH; i++) {
                buf.append(boundaryChars[rand.nextInt(boundaryChars.length)]);
            }
            boundary = buf.toString();

            // Write preambel.
            if (preambel != null) {
                try {
                    // The preamble and the blank line after it go before the first boundary. The
                    // one call above passes null, so none is written.
                    baos.write(preambel.getBytes("ISO-8859-1"));
                    baos.write("\r\n\r\n".getBytes("ISO-8859-1"));
                } catch (IOException e) {
                    // On error, return the connection.
                    httpPost.abort();
                    throw new PrirotorConnectorException("Unexpected exception occured.", e);
                }
            }
        }

        /**
         * Writes the boundary including terminating line delimiters.
         * 
         * @param last
         *            If <tt>true</tt>, then the boundary is a terminating
         *            boundary.
         * @throws PrirotorConnectorException
         *             Thrown when an unexpected error occurs.
         */
        private void writeBoundary(boolean last) throws PrirotorConnectorException {
            try {
                if (last) {
                    // A closing delimiter adds "--" after the boundary. For example, boundary abc
                    // gives "--abc--" followed by CRLF, which marks the end of the body.
                    baos.write(("--" + boundary + "--\r\n").getBytes("ISO-8859-1"));
                } else {
                    baos.write(("--" + boundary + "\r\n").getBytes("ISO-8859-1"));
                }
            } catch (IOException e) {
                // On error, return the connection.
                httpPost.abort();
                throw new PrirotorConnectorException("Unexpected exception occured.", e);
            }
        }

        /**
         * Adds the varargs of {@link Multipart}s to the MultipartEntity.
         * 
         * @param parts
         *            The varargs of {@link Multipart}s.
         * @throws PrirotorConnectorException
         *             Thrown when an unexpected error occurs.
         */
        public void addParts(Multipart... parts) throws PrirotorConnectorException {
            // Each part is written as boundary line, optional headers, empty line, content, then
            // CRLF. After the last part comes the closing boundary.
            try {
                // Write parts with delimiter.
                for (Multipart part : parts) {
                    // Write boundary and MIME headers.
                    writeBoundary(false);

                    // A header is written only when its value is set. An unset header is left out
                    // entirely rather than sent empty.
                    if (part.contentDisposition != null) {
                        baos.write(("Content-Disposition: " + part.contentDisposition + "\r\n").getBytes("ISO-8859-1"));
                    }
                    if (part.contentType != null) {
                        baos.write(("Content-Type: " + part.contentType + "\r\n").getBytes("ISO-8859-1"));
                    }
                    if (part.contentTransferEncoding != null) {
                        baos.write(("Content-Transfer-Encoding: " + part.contentTransferEncoding + "\r\n")
                                .getBytes("ISO-8859-1"));
                    }
                    // This empty line ends the part's headers. Without it, the first bytes of the
                    // content would be read as a header.
                    baos.write("\r\n".getBytes("ISO-8859-1"));
                    // Content is written unchanged. A null part or null content throws
                    // NullPointerException, which the IOException handler does not catch.
                    baos.write(part.content);
                    // This CRLF belongs to the next delimiter, not to the content.
                    baos.write("\r\n".getBytes("ISO-8859-1"));
                }

                // Write terminating boundary.
                writeBoundary(true);
            } catch (IOException e) {
                // On error, return the connection.
                httpPost.abort();
                throw new PrirotorConnectorException("Unexpected exception occured.", e);
            }
        }

        @Override
        public long getContentLength() {
            // This is the length of the whole buffered body. toByteArray makes a fresh copy on
            // every call, so a large greeting is copied here and again in writeTo.
            return baos.toByteArray().length;
        }

        @Override
        public Header getContentType() {
            // This value must carry the same boundary the body was written with, or the receiver
            // cannot split the parts.
            return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        }

        @Override
        public Header getContentEncoding() {
            // Multipart doesn't have a content encoding.
            return null;
        }

        @Override
        public void consumeContent() throws IOException, UnsupportedOperationException {
            // There is nothing to release here, since the body is held entirely in memory.
            if (isStreaming()) {
                throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
            }
        }

        @Override
        public InputStream getContent() throws IOException, UnsupportedOperationException {
            // Each call returns a new stream over a copy of the buffered body.
            return new ByteArrayInputStream(baos.toByteArray());
        }

        @Override
        public boolean isChunked() {
            // Because the entity is not chunked, the body is sent with the length reported by
            // getContentLength.
            return false;
        }

        @Override
        public boolean isRepeatable() {
            return false;
        }

        @Override
        public boolean isStreaming() {
            return false;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The whole body is written in a single call.
            outstream.write(baos.toByteArray());
        }
    }

    /**
     * Represents a single part of a multipart body.
     */
    public static class Multipart {

        /**
         * The MIME Content-Disposition.
         */
        private String contentDisposition;

        /**
         * The MIME Content-Type.
         */
        private String contentType;

        /**
         * The MIME Content-Transfer-Encoding.
         */
        private String contentTransferEncoding;

        /**
         * The MIME body of the part.
         */
        private byte[] content;

        /**
         * @return The MIME Content-Disposition header value.
         */
        public String getContentDisposition() {
            return contentDisposition;
        }

        /**
         * @param contentDisposition
         *            The MIME Content-Disposition header value to set.
         */
        public void setContentDisposition(String contentDisposition) {
            this.contentDisposition = contentDisposition;
        }

        /**
         * @return The MIME Content-Type header value.
         */
        public String getContentType() {
            return contentType;
        }

        /**
         * @param contentType
         *            The MIME Content-Type header value to set.
         */
        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        /**
         * @return The MIME Content-Transfer-Encoding header value.
         */
        public String getContentTransferEncoding() {
            return contentTransferEncoding;
        }

        /**
         * @param contentTransferEncoding
         *            The MIME Content-Transfer-Encoding header value to set.
         */
        public void setContentTransferEncoding(String contentTransferEncoding) {
            this.contentTransferEncoding = contentTransferEncoding;
        }

        /**
         * @return The MIME body of the part.
         */
        public byte[] getContent() {
            return content;
        }

        /**
         * @param content
         *            The MIME body of the part.
         */
        public void setContent(byte[] content) {
            this.content = content;
        }
    }
}
