/*
 * Hosts the game's SDL activity and lays a touch overlay over its layout, showing the overlay only
 * while the activity is resumed, the device has a touchscreen and no physical gamepad or joystick
 * is attached. Lifecycle changes, input-device callbacks and setTouchUiState all lead into
 * updateTouchControls, which works the overlay state out again from the shared flags.
 * setLanDiscovery and the lifecycle lead in the same way into updateLanDiscovery, which holds a
 * Wi-Fi multicast lock only while the activity is resumed and discovery is enabled. The public
 * setters may be called off the UI thread, so they post their changes to it.
 */
package recomp.vr1.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.input.InputManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {
    private TouchControls touchControls;
    private InputManager inputManager;
    private WifiManager.MulticastLock multicastLock;
    private boolean lanDiscovery;
    private boolean resumed;
    private boolean menuOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports broken libraries or built no layout, no overlay or listener
        // is created, which is why the other methods null-check touchControls and inputManager.
        if (mBrokenLibraries || mLayout == null) return;
        inputManager = (InputManager) getSystemService(INPUT_SERVICE);
        touchControls = new TouchControls(this);
        // Added after the base class's views, so the overlay is drawn on top of them and fills the
        // whole layout.
        mLayout.addView(touchControls, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A null handler delivers device callbacks on the calling thread's looper, which here is
        // the UI thread that onCreate runs on.
        inputManager.registerInputDeviceListener(this, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the updates run so both of them see the resumed state.
        resumed = true;
        updateTouchControls();
        updateLanDiscovery();
    }

    @Override
    protected void onPause() {
        // Cleared first so that updateLanDiscovery releases the multicast lock before the base
        // class pauses.
        resumed = false;
        updateLanDiscovery();
        if (touchControls != null) touchControls.setActive(false);
        super.onPause();
    }

    private void updateTouchControls() {
        if (touchControls == null) return;
        boolean controller = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Virtual devices are skipped. A device counts as a controller if it has every
            // SOURCE_GAMEPAD bit or any joystick class bit.
            if (device != null && !device.isVirtual()) {
                int sources = device.getSources();
                if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
                    controller = true;
                    break;
                }
            }
        }
        // For example, a resumed touchscreen phone with no pad gives active true. Plugging in a
        // gamepad fires a device callback, which turns the overlay off again.
        boolean active = resumed && !controller
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        touchControls.setActive(active);
        // An open menu hides the overlay but leaves it active.
        touchControls.setVisibility(!active || menuOpen ? View.GONE : View.VISIBLE);
    }

    public void setTouchUiState(boolean overlay, boolean shift, boolean service) {
        runOnUiThread(() -> {
            // Stored as menuOpen so that later device callbacks keep the overlay hidden while the
            // menu is open.
            menuOpen = overlay;
            if (touchControls != null) touchControls.setUiState(overlay, shift, service);
            updateTouchControls();
        });
    }

    public void setLanDiscovery(boolean enabled) {
        runOnUiThread(() -> {
            lanDiscovery = enabled;
            updateLanDiscovery();
        });
    }

    private void updateLanDiscovery() {
        if (resumed && lanDiscovery) {
            if (multicastLock == null) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (manager == null) {
                    Log.e("Model1LAN", "Wi-Fi service unavailable; LAN discovery may not work");
                    // The lock stays null, so the next call tries again.
                    return;
                }
                multicastLock = manager.createMulticastLock("Model1LAN");
                // A lock without reference counting is released by a single release call, and the
                // isHeld check below keeps it from being acquired twice.
                multicastLock.setReferenceCounted(false);
            }
            if (!multicastLock.isHeld()) multicastLock.acquire();
        } else if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) { updateTouchControls(); }

    @Override
    public void onInputDeviceRemoved(int deviceId) { updateTouchControls(); }

    @Override
    public void onInputDeviceChanged(int deviceId) { updateTouchControls(); }

    @Override
    protected void onDestroy() {
        // Clearing the flag forces the lock to be released during teardown.
        lanDiscovery = false;
        updateLanDiscovery();
        if (inputManager != null) inputManager.unregisterInputDeviceListener(this);
        if (touchControls != null) touchControls.setActive(false);
        super.onDestroy();
        // The whole process ends after teardown, so no native game state outlives the activity.
        Process.killProcess(Process.myPid());
    }
}
