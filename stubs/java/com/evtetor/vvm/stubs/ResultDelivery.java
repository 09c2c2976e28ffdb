/*
 * Part of the Device stand-in: on Android a result sent to a ResultReceiver that was made with a
 * Handler runs on that Handler's thread (the app's screens pass a main-thread Handler and draw
 * the result). Robolectric's receiver runs it at once on the sender's thread; this shadow posts
 * it to the Handler, as Android does. src/test/resources/robolectric.properties installs it.
 */
package com.evtetor.vvm.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ResultReceiver.class)
public class ResultDelivery extends ShadowResultReceiver {

    @RealObject
    private ResultReceiver receiver;

    @Implementation
    @Override
    protected void send(final int resultCode, final Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(receiver, "mHandler");
        if (handler == null) {
            super.send(resultCode, resultData);
            return;
        }
        handler.post(() -> ReflectionHelpers.callInstanceMethod(receiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData)));
    }
}
