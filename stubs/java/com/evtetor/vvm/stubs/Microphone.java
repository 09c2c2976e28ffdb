/*
 * Part of the Device stand-in: the phone's microphone and recorder. Robolectric's MediaRecorder
 * records nothing; this one writes what it "heard" (AMR-NB silence, one frame per 20 ms recorded)
 * to the output file when the recording stops. src/test/resources/robolectric.properties
 * installs it.
 */
package com.evtetor.vvm.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private FileDescriptor output;
    private long started;

    @Implementation
    @Override
    protected void setOutputFile(FileDescriptor fd) {
        super.setOutputFile(fd);
        output = fd;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        started = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (output != null) {
            try {
                FileOutputStream out = new FileOutputStream(output);
                out.write("#!AMR\n".getBytes(StandardCharsets.ISO_8859_1));
                byte[] frame = new byte[32];
                frame[0] = 0x3C; // 12.2 kbit/s frame, all zero: silence
                for (long t = started; t < SystemClock.uptimeMillis(); t += 20) {
                    out.write(frame);
                }
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
