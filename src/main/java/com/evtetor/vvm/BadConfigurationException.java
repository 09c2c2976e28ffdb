/*
 * Unchecked exception whose constructors only pass their message and cause to RuntimeException, so
 * it can be thrown without a throws clause.
 */
package com.evtetor.vvm;

public class BadConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BadConfigurationException() {
        super();
    }

    public BadConfigurationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public BadConfigurationException(String detailMessage) {
        super(detailMessage);
    }

    public BadConfigurationException(Throwable throwable) {
        super(throwable);
    }

}
