/*
 * Stand-in for the native game's input entry, TouchControls.nativeSetState, whose library is not in
 * this repository: a Robolectric shadow, registered in robolectric.properties. It appends each
 * controller state to the game's diagnostic log, log.txt in the app's files directory, one line of
 * enabled, buttons, stick x and y, throttle, left and right trigger and reverse.
 */
package recomp.vr1.android;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(value = TouchControls.class, isInAndroidSdk = false)
public class ShadowTouchControls extends ShadowView {
    @Implementation
    protected static void nativeSetState(boolean enabled, int buttons, float stickX, float stickY,
            float vrLocomotionX, float wingThrottle, float leftTrigger, float rightTrigger,
            boolean reverse) {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log.txt");
        try (Writer writer = new FileWriter(log, true)) {
            writer.write(String.format(Locale.ROOT, "%b %d %.3f %.3f %.3f %.3f %.3f %b%n", enabled,
                    buttons, stickX, stickY, wingThrottle, leftTrigger, rightTrigger, reverse));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
