package com.evtetor.vvm.prirotor.connector;

/**
 * The base {@link Exception} for all connector specific {@link Exception}s.
 */
public class PrirotorConnectorException extends Exception {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The corresponding status code.
     */
    private int code;

    /**
     * Constructor.
     * 
     * @param message
     *            The corresponding {@link Exception} message.
     */
    public PrirotorConnectorException(String message) {
        // With this constructor, code stays at its default of 0.
        super(message);
    }

    /**
     * Constructor.
     * 
     * @param message
     *            The corresponding {@link Exception} message.
     * @param code
     *            The corresponding status code.
     */
    public PrirotorConnectorException(String message, int code) {
        super(message);
        // This code is what getCode returns.
        this.code = code;
    }

    /**
     * Wraps the given {@link Throwable} into a {@link PrirotorConnectorException}.
     * 
     * @param message
     *            The corresponding {@link Exception} message.
     * @param throwable
     *            The inner {@link Throwable} of this {@link Exception}.
     */
    public PrirotorConnectorException(String message, Throwable throwable) {
        // The cause is kept for the stack trace, and code stays 0.
        super(message, throwable);
    }

    /**
     * @return The status code.
     */
    public int getCode() {
        return code;
    }
}
