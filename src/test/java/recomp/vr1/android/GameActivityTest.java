/*
 * Drives GameActivity under Robolectric in landscape, with a touchscreen feature declared, and
 * finds its TouchControls overlay. Each effect is checked through the last line of log.txt, which
 * the shadowed TouchControls.nativeSetState appends for every controller state it receives.
 * Touches go straight to the overlay at positions given as fractions of the overlay's height, so
 * they match the layout at any screen size. Calls that the game makes from its own thread run on a
 * separate thread. The main looper is then drained, so work posted to the UI thread has run before
 * the assertions.
 */
package recomp.vr1.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The game screen on a touchscreen device in landscape, with the game stand-in's log read back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameActivityTest {
    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private View overlay;
    /**
     * Overlay height in pixels, read once after setup. Every control position and size below is a
     * fraction of it, with x measured from the left edge, the right edge or the horizontal center.
     */
    private float height;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        // Declared before the activity is built, so GameActivity sees a touchscreen from creation.
        // onlyRealControllersOnATouchscreenDecide later switches it off to show that the overlay
        // then stays hidden.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // setup() takes the activity through create, start and resume and lays it out, so the
        // overlay already has its size when height is read below.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        // The overlay is the one view that GameActivity adds to SDL's layout, the content view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        overlay = layout.getChildAt(0);
        height = overlay.getHeight();
    }

    @Test
    public void laysTheOverlayOverTheGameLayout() throws Exception {
        assertTrue(overlay instanceof TouchControls);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The first log line is the state GameActivity sends when it comes up: enabled, with no
        // button, axis or trigger active.
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
    }

    @Test
    public void buttonsAndTriggersSendTheirState() throws Exception {
        // Controls along the top edge sit either side of the horizontal center, and the ones on
        // the right side are placed from the right edge.
        float centerX = overlay.getWidth() / 2f;
        float right = overlay.getWidth();
        // A DOWN on a control is consumed (returns true) and logs the button mask at once: 64 for
        // the control just left of center, which the later tests call START.
        assertTrue(touch(MotionEvent.ACTION_DOWN, centerX - height * .085f, height * .09f));
        assertEquals("true 64 0.000 0.000 0.000 0.000 0.000 false", lastState());
        touch(MotionEvent.ACTION_UP, centerX - height * .085f, height * .09f);
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
        tap(centerX + height * .085f, height * .09f, "true 16 0.000 0.000 0.000 0.000 0.000 false");
        tap(right - height * .12f, height * .30f, "true 8 0.000 0.000 0.000 0.000 0.000 false");
        // Near the bottom right corner, a tap drives the right-trigger field to 1.000. At 0.15 of
        // the height further left, it drives the left-trigger field instead.
        tap(right - height * .12f, height * .88f, "true 0 0.000 0.000 0.000 0.000 1.000 false");
        tap(right - height * .27f, height * .88f, "true 0 0.000 0.000 0.000 1.000 0.000 false");
    }

    @Test
    public void stickAndThrottleSendTheirAxes() throws Exception {
        // Stick center and radius. An offset of (0.3, 0.4) radii gives axes 0.300 and 0.400: each
        // offset is divided by the radius, and y grows downward.
        float stickX = height * .27f;
        float stickY = height * .78f;
        float radius = height * .17f;
        touch(MotionEvent.ACTION_DOWN, stickX + radius * .3f, stickY + radius * .4f);
        assertEquals("true 0 0.300 0.400 0.000 0.000 0.000 false", lastState());
        // A finger past the rim, still bound to the stick, is held on the rim.
        touch(MotionEvent.ACTION_MOVE, stickX + radius * 2, stickY);
        assertEquals("true 0 1.000 0.000 0.000 0.000 0.000 false", lastState());
        touch(MotionEvent.ACTION_UP, stickX + radius * 2, stickY);

        // Throttle slider centered 0.48 of the height in from the right edge, with half its travel
        // equal to 0.19 of the height.
        float throttleX = overlay.getWidth() - height * .48f;
        float throttleY = height * .72f;
        float half = height * .19f;
        touch(MotionEvent.ACTION_DOWN, throttleX, throttleY);
        // Touching the slider's center sets nothing, so only a move changes the value.
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
        touch(MotionEvent.ACTION_MOVE, throttleX, throttleY + half);
        // Moving down by one half-travel gives +1.000. The throttle value is the downward offset
        // divided by the half-travel.
        assertEquals("true 0 0.000 0.000 1.000 0.000 0.000 false", lastState());
        // The slider keeps the finger beyond its top and clamps the value there.
        touch(MotionEvent.ACTION_MOVE, throttleX, 0);
        // At y = 0 the offset is -0.72h / 0.19h, about -3.8, which is clamped to -1.000.
        assertEquals("true 0 0.000 0.000 -1.000 0.000 0.000 false", lastState());
        // The throttle stays where the finger left it.
        touch(MotionEvent.ACTION_UP, throttleX, 0);
        assertEquals("true 0 0.000 0.000 -1.000 0.000 0.000 false", lastState());
    }

    @Test
    public void fingersBindToOneControlEachAndMissesPassThrough() throws Exception {
        // A DOWN on no control returns false, so the overlay does not consume it and the event can
        // reach the view below.
        assertFalse(touch(MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, height / 2f));
        float startX = overlay.getWidth() / 2f - height * .085f;
        float startY = height * .09f;
        touch(MotionEvent.ACTION_DOWN, startX, startY);
        // A second finger on the held START drives nothing: lifting it leaves START held.
        overlay.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, startX, startY));
        overlay.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, startX, startY));
        assertEquals("true 64 0.000 0.000 0.000 0.000 0.000 false", lastState());
        // A held button slid off its circle is released.
        touch(MotionEvent.ACTION_MOVE, startX, height / 2f);
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
        touch(MotionEvent.ACTION_DOWN, startX, startY);
        // CANCEL releases the held button just as an UP would.
        touch(MotionEvent.ACTION_CANCEL, startX, startY);
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
    }

    @Test
    public void gamepadTurnsTheOverlayOff() throws Exception {
        // START is held when the gamepad arrives, which shows that the connection also clears held
        // buttons.
        touch(MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f - height * .085f, height * .09f);
        addDevice(7, InputDevice.SOURCE_GAMEPAD);
        assertEquals(View.GONE, overlay.getVisibility());
        // Hiding the overlay sends enabled false with the buttons cleared.
        assertEquals("false 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
        // The device leaves the shadowed InputManager before the activity is told of the removal.
        shadowOf(inputManager()).removeInputDevice(7);
        activity.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("true 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
        // Pausing sends enabled false even while the overlay is visible.
        controller.pause();
        assertEquals("false 0 0.000 0.000 0.000 0.000 0.000 false", lastState());
    }

    @Test
    public void onlyRealControllersOnATouchscreenDecide() throws Exception {
        // A virtual device or one with only part of the gamepad bits is no controller.
        addDevice(-5, InputDevice.SOURCE_GAMEPAD);
        addDevice(8, InputDevice.SOURCE_KEYBOARD);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A joystick source alone is enough to hide the overlay.
        addDevice(9, InputDevice.SOURCE_JOYSTICK);
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(inputManager()).removeInputDevice(9);
        // With the touchscreen feature switched off, removing the last controller leaves the
        // overlay hidden.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        activity.onInputDeviceRemoved(9);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void menuFromTheGameThreadHidesTheOverlay() throws Exception {
        // The first flag hides the overlay. A later device change does not bring it back, and a
        // touch on the hidden overlay is not consumed.
        fromGameThread(() -> activity.setTouchUiState(true, false, false));
        assertEquals(View.GONE, overlay.getVisibility());
        activity.onInputDeviceChanged(1);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(overlay.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, height * .09f)));

        // Without the second flag, COIN stands between START and MENU and presses bit 11.
        fromGameThread(() -> activity.setTouchUiState(false, false, false));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        tap(overlay.getWidth() / 2f, height * .09f, "true 2048 0.000 0.000 0.000 0.000 0.000 false");
        tap(overlay.getWidth() / 2f - height * .17f, height * .09f, "true 64 0.000 0.000 0.000 0.000 0.000 false");
        // With the second flag set, the center of the top edge holds no control, so a DOWN there
        // is not consumed.
        fromGameThread(() -> activity.setTouchUiState(false, true, false));
        assertFalse(touch(MotionEvent.ACTION_DOWN, overlay.getWidth() / 2f, height * .09f));
    }

    @Test
    public void lanDiscoveryHoldsTheMulticastLockWhileResumed() throws Exception {
        // Each setLanDiscovery call comes from another thread, as the game's would. The multicast
        // lock is counted through the shadowed WifiManager.
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        fromGameThread(() -> activity.setLanDiscovery(true));
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // The lock is held only while discovery is on and the activity is resumed. Pause releases
        // it, resume takes it again, turning discovery off releases it, and destroying the
        // activity releases it even with discovery still on.
        controller.pause();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        controller.resume();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        fromGameThread(() -> activity.setLanDiscovery(false));
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        fromGameThread(() -> activity.setLanDiscovery(true));
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    private String lastState() throws Exception {
        // Reads the whole log on each call and returns its last line. It would throw on an empty
        // log, but setup has already logged one state.
        List<String> lines = Files.readAllLines(new File(activity.getFilesDir(), "log.txt").toPath());
        return lines.get(lines.size() - 1);
    }

    private boolean touch(int action, float x, float y) {
        return overlay.dispatchTouchEvent(event(action, x, y));
    }

    private void tap(float x, float y, String state) throws Exception {
        // Checks the state while the finger is down, then lifts it, so the next tap starts with
        // nothing pressed.
        touch(MotionEvent.ACTION_DOWN, x, y);
        assertEquals(state, lastState());
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time equals its event time, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** Finger 0 stays on START; finger 1 goes down or up at x, y. */
    private MotionEvent twoFingers(int action, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer index 1, shifted into the action, marks finger 1 as the one going down or up.
        // The pointers have ids 0 and 1 at the same point, with x and y precision 1.
        return MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private InputManager inputManager() {
        return (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    private void addDevice(int id, int sources) {
        // The device is registered with the shadowed InputManager before the activity's callback
        // runs, so it can be looked up by id there.
        shadowOf(inputManager()).addInputDevice(new InputDevice.Builder().setId(id).setSources(sources).build());
        activity.onInputDeviceAdded(id);
    }

    private static void fromGameThread(Runnable call) throws InterruptedException {
        // Runs the call on a fresh thread, as the game's own thread would, and waits for it to
        // return. It then drains the main looper so anything posted to the UI thread has run.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
