package com.evtetor.vvm.prirotor.connector;

import com.evtetor.vvm.prirotor.domain.Greeting;
import com.evtetor.vvm.prirotor.domain.List;
import com.evtetor.vvm.prirotor.domain.Message;
import com.evtetor.vvm.prirotor.domain.Status;

/**
 * Specifies the connector to Prirotor's Visual Voicemail servers.
 */
public interface PrirotorConnector {

    /**
     * Sets the token.
     * 
     * @param token
     *            The token to set.
     */
    void setToken(String token);

    /**
     * Sets the MSISDN.
     * 
     * @param msisdn
     *            The MSISDN to set.
     */
    void setMSISDN(String msisdn);

    /**
     * Sets the mailbox.
     * 
     * @param mailbox
     *            The mailbox to set.
     */
    void setMailbox(String mailbox);

    /**
     * Sets the PIN.
     * 
     * @param pin
     *            The PIN to set.
     */
    void setPin(String pin);

    /**
     * Requests the {@link Status}.
     * 
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The corresponding {@link Status} object.
     */
    Status requestStatus() throws PrirotorConnectorException;

    /**
     * Validates the whole configuration.
     * 
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     */
    void validate() throws PrirotorConnectorException;

    /**
     * Requests the {@link List} of the specified mailbox folder.
     * 
     * @param folder
     *            The folder.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The corresponding {@link List} object.
     */
    List getMessageList(String folder) throws PrirotorConnectorException;

    /**
     * Requests the given {@link Message}.
     * 
     * @param folder
     *            The folder.
     * @param uid
     *            The UID of the message.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The corresponding {@link Message} object.
     */
    Message getMessage(String folder, String uid) throws PrirotorConnectorException;

    /**
     * Requests an attachment of the given {@link Message}.
     * 
     * @param folder
     *            The folder.
     * @param messageUid
     *            The UID of the message.
     * @param attachmentUid
     *            The UID of the attachment.
     * @return The raw data of the attachment.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     */
    byte[] getAttachment(String folder, String messageUid, String attachmentUid) throws PrirotorConnectorException;

    /**
     * Sets the specified messages message's Seen flag.
     * 
     * @param folder
     *            The folder.
     * @param messageUid
     *            The UID of the message.
     * @param seen
     *            true if the message's Seen flag should be set; otherwise false
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The result of the operation
     */
    boolean markAsSeen(String folder, String messageUid, boolean seen) throws PrirotorConnectorException;

    /**
     * Deletes the specified message.
     * 
     * @param folder
     *            The folder.
     * @param uid
     *            The UID of the message.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The result of the operation.
     */
    boolean deleteMessage(String folder, String uid) throws PrirotorConnectorException;

    /**
     * Uploads a greeting.
     * 
     * @param data
     *            The data to upload as byte array.
     * @param greetingType
     *            The greeting type.
     * @param contentType
     *            The content type of the attachment.
     * @param transferEncoding
     *            The content transfer encoding of the attachment.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     * @return The corresponding {@link Greeting} object.
     */
    Greeting uploadGreeting(byte[] data, String greetingType, String contentType, String transferEncoding)
            throws PrirotorConnectorException;

    /**
     * Changes the PIN.
     * 
     * @param oldPin
     *            The current PIN.
     * @param newPin
     *            The PIN to set.
     * @return The result of the operation.
     * @throws PrirotorConnectorException
     *             Thrown if an unexpected error occured.
     */
    boolean changePin(String oldPin, String newPin) throws PrirotorConnectorException;
}
