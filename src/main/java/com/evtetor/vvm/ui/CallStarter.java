package com.evtetor.vvm.ui;

/**
 * Interface that can be used for callbacks to start calls.
 */
public interface CallStarter {
    /**
     * Starts a call to the given number.
     * @param number
     */
    public void call(String number);
}
