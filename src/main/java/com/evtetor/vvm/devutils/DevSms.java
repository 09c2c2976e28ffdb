/*
 * Five integer type codes, 0 to 4, each with a distinct value.
 */
package com.evtetor.vvm.devutils;

public class DevSms {
    public static final int TYPE_STATUS = 0;
    public static final int TYPE_SYNC = 1;
    public static final int TYPE_ACTIVATE = 2;
    public static final int TYPE_DEACTIVATE = 3;
    public static final int TYPE_ERROR = 4;
}
