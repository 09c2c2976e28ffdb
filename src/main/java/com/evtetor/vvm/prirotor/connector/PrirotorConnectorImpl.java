package com.evtetor.vvm.prirotor.connector;

import android.content.Context;

import com.evtetor.vvm.util.IoUtil;
import com.evtetor.vvm.prirotor.domain.Attachment;
import com.evtetor.vvm.prirotor.domain.FolderListEntry;
import com.evtetor.vvm.prirotor.domain.Greeting;
import com.evtetor.vvm.prirotor.domain.List;
import com.evtetor.vvm.prirotor.domain.Message;
import com.evtetor.vvm.prirotor.domain.MessageBody;
import com.evtetor.vvm.prirotor.domain.MessageHeader;
import com.evtetor.vvm.prirotor.domain.MessageListEntry;
import com.evtetor.vvm.prirotor.domain.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connector to Prirotor's Visual Voicemail servers.
 */
public class PrirotorConnectorImpl implements PrirotorConnector {

    /**
     * The status code for OK.
     */
    public static final int RC_STATUS_OK = 0;

    /**
     * The status code for not recognized.
     */
    public static final int RC_STATUS_NOT_RECOGNIZED = 100;

    /**
     * The status code for default PIN.
     * In this case the PIN must be changed by the user.
     */
    public static final int RC_STATUS_DEFAULT_PIN = 110;

    /**
     * The status code for invalid MSISDN.
     */
    public static final int RC_STATUS_INVALID_MSISDN = 200;

    /**
     * The default buffer size.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * The REST base {@link URI}.
     */
    private URI baseUri;

    /**
     * The authentication token.
     */
    private String token;

    /**
     * The MSISDN to authenticate for connector service requests.
     */
    private String msisdn;

    /**
     * The mailbox to use for connector service requests.
     */
    private String mailbox;

    /**
     * The PIN to authenticate for connector service requests.
     */
    private String pin;

    /**
     * The current context to use connector service requests.
     */
    private Context context;

    /**
     * Constructor.
     * 
     * @param baseUri
     *            The base {@link URI} address to connect to.
     */
    public PrirotorConnectorImpl(URI baseUri, Context context) {
        // The context is passed on to every request template this connector creates.
        this.baseUri = baseUri;
        this.context = context;
    }

    /**
     * The credential fields are read each time a request is built, so changes here apply from the
     * next request onward.
     */
    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void setMSISDN(String msisdn) {
        this.msisdn = msisdn;
    }

    @Override
    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public Status requestStatus() throws PrirotorConnectorException {
        // Perform GET request for "/status" (without token).
        return new GetRequestTemplate<Status>(baseUri, context) {

            @Override
            protected Status parse(InputStream content) throws IOException, JSONException {
                return parseStatus(content);
            }

        }.doRequest("/status/", msisdn, mailbox, pin);
    }

    @Override
    public void validate() throws PrirotorConnectorException {
        // Perform GET request for "/validate".
        new GetRequestTemplate<Void>(baseUri, context) {

            @Override
            protected Void parse(InputStream content) throws IOException, JSONException {
                // Nothing to parse.
                return null;
            }

        }.doRequest("/validate/", msisdn, mailbox, pin, token);
    }

    /**
     * folder is concatenated as is, so it must already be valid inside a URI path. URI.create
     * rejects it otherwise.
     */
    @Override
    public List getMessageList(String folder) throws PrirotorConnectorException {
        // Perform GET request for "/messages/{folder}".
        return new GetRequestTemplate<List>(baseUri, context) {

            @Override
            protected List parse(InputStream content) throws IOException, JSONException {
                return parseList(content);
            }

        }.doRequest("/messages/" + folder, msisdn, mailbox, pin, token);
    }

    @Override
    public Message getMessage(String folder, String uid) throws PrirotorConnectorException {
        // Perform GET request for "/messages/{folder}/{uid}".
        return new GetRequestTemplate<Message>(baseUri, context) {

            @Override
            protected Message parse(InputStream content) throws IOException, JSONException {
                return parseMessage(content);
            }

        }.doRequest("/messages/" + folder + "/" + uid, msisdn, mailbox, pin, token);
    }

    @Override
    public byte[] getAttachment(String folder, String messageUid, String attachmentUid) throws PrirotorConnectorException {
        // Perform GET request for "/messages/{folder}/{messageUid}/{uid}".
        return new GetRequestTemplate<byte[]>(baseUri, context) {

            @Override
            protected byte[] parse(InputStream content) throws IOException, JSONException {
                return parseAttachment(content);
            }

        }.doRequest("/messages/" + folder + "/" + messageUid + "/" + attachmentUid, msisdn, mailbox, pin, token);
    }

    /**
     * seen becomes "true" or "false" in the query string. The result is TRUE whenever no exception
     * is thrown.
     */
    @Override
    public boolean markAsSeen(String folder, String messageUid, boolean seen) throws PrirotorConnectorException {
        // Send the request.
        return new PutRequestTemplate(baseUri, context) {
            // Nothing to overwrite.
        }.doRequest("/messages/" + folder + "/" + messageUid + "?seen=" + seen, msisdn, mailbox, pin, token);

    }

    @Override
    public boolean deleteMessage(String folder, String uid) throws PrirotorConnectorException {
        return new DeleteRequestTemplate(baseUri, context) {
            // Nothing to overwrite.
        }.doRequest("/messages/" + folder + "/" + uid, msisdn, mailbox, pin, token);
    }

    @Override
    public Greeting uploadGreeting(byte[] data, String greetingType, String contentType, String transferEncoding)
            throws PrirotorConnectorException {
        // The part always names the field "greeting" and the file "greeting.wav", whatever
        // contentType is given.
        PostRequestTemplate.Multipart part = new PostRequestTemplate.Multipart();
        part.setContent(data);
        part.setContentDisposition("form-data; name=\"greeting\"; filename=\"greeting.wav\"");
        part.setContentType(contentType);
        part.setContentTransferEncoding(transferEncoding);

        // Perform POST request for "/greetings/{greetingType}".
        return new PostRequestTemplate<Greeting>(baseUri, context) {

            @Override
            protected Greeting parse(InputStream content) throws IOException, JSONException {
                return parseGreeting(content);
            }
        }.doRequest("/greetings/" + greetingType, msisdn, mailbox, pin, token, part);
    }

    /**
     * Both PINs travel in the query, which the PUT template strips before logging. This method
     * does not update the stored pin field.
     */
    @Override
    public boolean changePin(String oldPin, String newPin) throws PrirotorConnectorException {
        // Send the request.
        return new PutRequestTemplate(baseUri, context) {
            // Nothing to overwrite.
        }.doRequest("/pin-code/?old_pin=" + oldPin + "&new_pin=" + newPin, msisdn, mailbox, pin, token);
    }

    /**
     * Parses a JSON response.
     * 
     * @param content
     *            The {@link InputStream}.
     * @return The corresponding {@link Status}.
     * @throws JSONException
     *             Thrown when the JSON structure is invalid.
     * @throws IOException
     *             Thrown when an unexpected exception occurs.
     */
    private Status parseStatus(InputStream content) throws JSONException, IOException {
        // Read content into string.
        String json = IoUtil.readString(content);

        // Parse JSON object.
        JSONObject jsonObject = new JSONObject(json);

        // Copy to Status.
        Status status = new Status();
        // getInt throws JSONException when "status" is missing or not numeric.
        status.setStatus(jsonObject.getInt("status"));

        return status;
    }

    /**
     * Parses a JSON response.
     * 
     * @param content
     *            The {@link InputStream}.
     * @return The corresponding com.evtetor.vvm.prirotor.domain.List object.
     * @throws JSONException
     *             Thrown when the JSON structure is invalid.
     * @throws IOException
     *             Thrown when an unexpected exception occurs.
     */
    private List parseList(InputStream content) throws JSONException, IOException {
        // Read content into string.
        String json = IoUtil.readString(content);

        // Parse JSON object.
        JSONObject jsonObject = new JSONObject(json);
        // optJSONArray returns null for a missing key, which is handled below.
        JSONArray jsonFolderArray = jsonObject.optJSONArray("folders");
        JSONArray jsonMessageArray = jsonObject.optJSONArray("messages");

        List list = new List();

        // Create empty lists
        list.setFolders(new FolderListEntry[0]);
        // Both lists start empty, so a missing key yields a zero-length array rather than null.
        list.setMessages(new MessageListEntry[0]);

        // Copy to list.
        if (jsonFolderArray != null) {
            list.setFolders(new FolderListEntry[jsonFolderArray.length()]);
            for (int i = 0; i < jsonFolderArray.length(); i++) {
                // An element that is not an object throws, so one bad entry fails the whole list.
                JSONObject folder = jsonFolderArray.getJSONObject(i);
                list.getFolders()[i] = new FolderListEntry();
                list.getFolders()[i].setFolderName(folder.getString("folderName"));
            }
        }
        if (jsonMessageArray != null) {
            list.setMessages(new MessageListEntry[jsonMessageArray.length()]);
            for (int i = 0; i < jsonMessageArray.length(); i++) {
                JSONObject message = jsonMessageArray.getJSONObject(i);
                list.getMessages()[i] = new MessageListEntry();
                // uid and all three flags are required, and any one missing throws JSONException.
                list.getMessages()[i].setUid(message.getString("uid"));
                list.getMessages()[i].setSeen(message.getBoolean("seen"));
                list.getMessages()[i].setDeleted(message.getBoolean("deleted"));
                list.getMessages()[i].setRecent(message.getBoolean("recent"));
            }
        }

        return list;
    }

    /**
     * Parses a JSON response.
     * 
     * @param content
     *            The {@link InputStream}.
     * @return The corresponding {@link Message} object.
     * @throws JSONException
     *             Thrown when the JSON structure is invalid.
     * @throws IOException
     *             Thrown when an unexpected exception occurs.
     */
    private Message parseMessage(InputStream content) throws JSONException, IOException {
        // Read content into string.
        String json = IoUtil.readString(content);

        // Parse JSON object.
        JSONObject jsonObject = new JSONObject(json);
        // Header and body are required. attachments is optional.
        JSONObject jsonMessageHeader = jsonObject.getJSONObject("messageHeader");
        String jsonMessageBody = jsonObject.getString("messageBody");
        JSONArray jsonAttachmentArray = jsonObject.optJSONArray("attachments");

        // A message without attachments has no "attachments" array.
        int attachmentCount = jsonAttachmentArray != null ? jsonAttachmentArray.length() : 0;

        // Copy to Message.
        Message message = new Message();
        message.setMessageHeader(new MessageHeader());
        message.setMessageBody(new MessageBody());
        message.setAttachments(new Attachment[attachmentCount]);

        message.getMessageHeader().setContentDuration(jsonMessageHeader.getInt("contentDuration"));
        message.getMessageHeader().setContentType(jsonMessageHeader.getString("contentType"));
        message.getMessageHeader().setDate(jsonMessageHeader.getString("date"));
        message.getMessageHeader().setFrom(jsonMessageHeader.getString("from"));
        // The optString fields become "" when absent, while the getString fields throw instead.
        message.getMessageHeader().setImportance(jsonMessageHeader.optString("importance"));
        message.getMessageHeader().setMessageContext(jsonMessageHeader.optString("messageContext"));
        message.getMessageHeader().setMimeVersion(jsonMessageHeader.getString("mimeVersion"));
        message.getMessageHeader().setSensivity(jsonMessageHeader.optString("messageSensitivity"));
        message.getMessageHeader().setSubject(jsonMessageHeader.optString("subject"));
        message.getMessageHeader().setTo(jsonMessageHeader.getString("to"));
        message.getMessageHeader().setxContentPages(jsonMessageHeader.optString("xContentPages"));
        message.getMessageHeader().setxOriginalMsgUid(jsonMessageHeader.optString("xOriginalMsgUid"));

        message.getMessageBody().setBody(jsonMessageBody);

        // The loop runs on attachmentCount, so a null attachments array is never dereferenced.
        for (int i = 0; i < attachmentCount; i++) {
            JSONObject jsonAttachment = jsonAttachmentArray.getJSONObject(i);
            message.getAttachments()[i] = new Attachment();
            message.getAttachments()[i].setUid(jsonAttachment.getString("uid"));
            message.getAttachments()[i].setContentType(jsonAttachment.getString("contentType"));
            // contentLength falls back to 0 when missing.
            message.getAttachments()[i].setContentLength(jsonAttachment.optInt("contentLength"));
        }

        return message;
    }

    /**
     * Reads the raw attachment data.
     * 
     * @param content
     *            The {@link InputStream}.
     * @return The data of the attachment.
     * @throws JSONException
     *             Thrown when the JSON structure is invalid.
     * @throws IOException
     *             Thrown when an unexpected exception occurs.
     */
    private byte[] parseAttachment(InputStream content) throws JSONException, IOException {
        // Read is into ByteArrayOutputStream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The response is raw bytes, not JSON. The stream is not closed here.
        byte[] buffer = new byte[BUFFER_SIZE];
        int l;
        do {
            // read returns -1 at the end of the stream and may return 0. For example, 2500 bytes
            // arrive as reads of 1024, 1024 and 452, then -1.
            l = content.read(buffer);
            if (l > 0) {
                baos.write(buffer, 0, l);
            }
        } while (l >= 0);

        byte[] data = baos.toByteArray();

        return data;
    }

    /**
     * Parses a JSON response.
     * 
     * @param content
     *            The {@link InputStream}.
     * @return The corresponding {@link Greeting} object.
     * @throws JSONException
     *             Thrown when the JSON structure is invalid.
     * @throws IOException
     *             Thrown when an unexpected exception occurs.
     */
    private Greeting parseGreeting(InputStream content) throws JSONException, IOException {
        // Read content into string.
        String json = IoUtil.readString(content);

        // Parse JSON object.
        JSONObject jsonObject = new JSONObject(json);
        JSONObject jsonAttachment;

        // Copy to Greeting.
        Greeting greeting = new Greeting();
        greeting.setUid(jsonObject.getString("uid"));
        greeting.setGreetingType(jsonObject.getString("greetingType"));
        greeting.setGreetingOn(jsonObject.getBoolean("greetingOn"));

        // The attachment object is required, and a greeting response without it throws
        // JSONException.
        jsonAttachment = jsonObject.getJSONObject("attachment");

        Attachment attachment = new Attachment();
        attachment.setUid(jsonAttachment.getString("uid"));
        attachment.setContentType(jsonAttachment.getString("contentType"));
        attachment.setContentLength(jsonAttachment.optInt("contentLength"));

        greeting.setAttachment(attachment);

        return greeting;
    }
}
