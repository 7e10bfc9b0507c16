/*
 * Draws on-screen game controls over the game and turns multi-touch input into one controller
 * state passed to native code. Layout is rebuilt from the view size, window insets and the menu,
 * pc and replay flags. onTouchEvent binds each finger to at most one Control through the pointers
 * map, and onDraw renders that map. sendState folds the map into a button bitmask, stick axes,
 * throttle and trigger values. Every relayout clears pointers first, because the old Control
 * objects are discarded and any pointer still holding one would keep driving input.
 */
package recomp.vr1.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

final class TouchControls extends View {
    private static final String GAME = "swa.zip";
    /**
     * Non-negative action codes are bit positions in the buttons mask built by sendState; the
     * negative codes are analog controls and are never shifted into that mask.
     */
    private static final int SOUTH = 0;
    private static final int EAST = 1;
    private static final int WEST = 2;
    private static final int NORTH = 3;
    private static final int BACK = 4;
    private static final int START = 6;
    private static final int DPAD_UP = 11;
    private static final int DPAD_DOWN = 12;
    private static final int DPAD_LEFT = 13;
    private static final int DPAD_RIGHT = 14;
    private static final int STICK = -1;
    private static final int THROTTLE = -2;
    private static final int LEFT_TRIGGER = -3;
    private static final int RIGHT_TRIGGER = -4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Control> controls = new ArrayList<>();
    /**
     * Keyed by MotionEvent pointer id; each entry holds the Control that finger pressed down on
     * and its latest position.
     */
    private final SparseArray<Pointer> pointers = new SparseArray<>();
    private boolean active;
    private boolean menu;
    private boolean pcMode = true;
    private boolean replay;
    /**
     * Slider position from 0 at the bottom to 1 at the top; starting at .5 for "swa.zip" makes
     * wingThrottle 1 - 2 * .5 = 0.
     */
    private float throttle = "swa.zip".equals(GAME) ? .5f : 0f;
    private int insetLeft;
    private int insetTop;
    private int insetRight;
    private int insetBottom;

    TouchControls(Context context) {
        super(context);
        setContentDescription("Touch game controls");
    }

    void setActive(boolean value) {
        // Returning early keeps repeated calls from dropping held fingers and resending state.
        if (active == value) return;
        active = value;
        // Dropping pointers on any change means no button stays held once the controls are
        // switched off or back on.
        pointers.clear();
        if (!value) throttle = "swa.zip".equals(GAME) ? .5f : 0f;
        sendState();
        invalidate();
    }

    void setUiState(boolean menuVisible, boolean pc, boolean replayMode) {
        if (menu == menuVisible && pcMode == pc && replay == replayMode) return;
        menu = menuVisible;
        pcMode = pc;
        replay = replayMode;
        // Must happen before layoutControls, which replaces every Control that existing pointers
        // refer to.
        pointers.clear();
        layoutControls();
        sendState();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        pointers.clear();
        layoutControls();
        sendState();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int left;
        int top;
        int right;
        int bottom;
        // From API 30 the system bars and the cutout come in one query; older versions take the
        // larger of the system window inset and the cutout safe inset on each side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            left = bars.left;
            top = bars.top;
            right = bars.right;
            bottom = bars.bottom;
        } else {
            left = insets.getSystemWindowInsetLeft();
            top = insets.getSystemWindowInsetTop();
            right = insets.getSystemWindowInsetRight();
            bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                top = Math.max(top, insets.getDisplayCutout().getSafeInsetTop());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
            }
        }
        // Insets can be delivered again with unchanged values, so the layout is only rebuilt on a
        // real change.
        if (left != insetLeft || top != insetTop || right != insetRight || bottom != insetBottom) {
            insetLeft = left;
            insetTop = top;
            insetRight = right;
            insetBottom = bottom;
            pointers.clear();
            layoutControls();
            sendState();
            invalidate();
        }
        return super.onApplyWindowInsets(insets);
    }

    private void add(String label, int action, float x, float y, float radius) {
        controls.add(new Control(label, action, x, y, radius, 0f));
    }

    private void layoutControls() {
        controls.clear();
        // Usable area inside the insets; every size below scales with this height.
        float width = getWidth() - insetLeft - insetRight;
        float height = getHeight() - insetTop - insetBottom;
        // With the menu shown or no size yet, controls stays empty, so nothing is drawn and no
        // touch can hit a control.
        if (menu || width == 0f || height == 0f) return;
        float right = insetLeft + width;
        float top = insetTop;
        // With height 1000 this gives a button radius of 65, and the stick gets radius 170
        // centered at insetLeft + 270, insetTop + 780 when GAME is not "vr.zip".
        float radius = height * .065f;

        float stickXScale = "vr.zip".equals(GAME) ? .24f : .27f;
        add("STICK", STICK, insetLeft + height * stickXScale, insetTop + height * .78f, height * .17f);
        float coreRadius = radius * .8f;
        // Without the COIN button between START and MENU, the spacing is halved so the two stay
        // close together.
        float coreSpacing = height * (pcMode ? .085f : .17f);
        // Uses the full view width, not the inset area, so these buttons sit at the screen center
        // even when the side insets differ.
        float centerX = getWidth() * .5f;
        add("START", START, centerX - coreSpacing, top + height * .09f, coreRadius);
        if (!pcMode) add("COIN", DPAD_UP, centerX, top + height * .09f, coreRadius);
        add("MENU", BACK, centerX + coreSpacing, top + height * .09f, coreRadius);
        add("VIEW", NORTH, right - height * .12f, top + height * .30f, radius);
        if ("vr.zip".equals(GAME)) {
            action("GAS", RIGHT_TRIGGER, 0, 0, right, top, height, radius);
            action("BRAKE", LEFT_TRIGGER, 1, 0, right, top, height, radius);
            action("SHIFT+", SOUTH, 0, 1, right, top, height, radius);
            action("SHIFT-", EAST, 1, 1, right, top, height, radius);
        } else {
            // The radius is half the slider width and the last argument its full height; with
            // height 1000 it is 110 wide by 380 tall, centered at right - 480, top + 720.
            controls.add(new Control("THROTTLE", THROTTLE, right - height * .48f,
                    top + height * .72f, height * .055f, height * .38f));
            if ("swa.zip".equals(GAME)) {
                action("LASER", RIGHT_TRIGGER, 0, 0, right, top, height, radius);
                action("TORPEDO", LEFT_TRIGGER, 1, 0, right, top, height, radius);
            } else {
                action("GUN", SOUTH, 0, 0, right, top, height, radius);
                action("MISSILE", EAST, 1, 0, right, top, height, radius);
                action("SMOKE", WEST, 0, 1, right, top, height, radius);
            }
        }
    }

    /**
     * Places buttons on a grid anchored near the bottom-right corner: each column steps left and
     * each row steps up by .15 of the height, so with height 1000, column 1 row 0 lands at right -
     * 270, top + 880.
     */
    private void action(String label, int code, int column, int row,
            float right, float top, float height, float radius) {
        add(label, code, right - height * (.12f + column * .15f),
                top + height * (.88f - row * .15f), radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each control is filled translucent, then outlined, then labeled; the stick gets no
        // label.
        for (Control control : controls) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(115, 15, 23, 35));
            if (control.action == THROTTLE) {
                canvas.drawRoundRect(control.x - control.radius, control.y - control.height / 2f,
                        control.x + control.radius, control.y + control.height / 2f,
                        control.radius, control.radius, paint);
                paint.setColor(Color.argb(190, 220, 235, 250));
                // The knob is at the top edge for throttle 1, at the center for .5 and at the
                // bottom edge for 0.
                canvas.drawCircle(control.x, control.y + control.height * (.5f - throttle),
                        control.radius * .65f, paint);
            } else {
                canvas.drawCircle(control.x, control.y, control.radius, paint);
            }
            paint.setColor(Color.argb(180, 220, 235, 250));
            paint.setStyle(Paint.Style.STROKE);
            // The stroke is never thinner than 2 pixels, even on short screens.
            paint.setStrokeWidth(Math.max(2f, getHeight() * .003f));
            if (control.action == THROTTLE) {
                canvas.drawRoundRect(control.x - control.radius, control.y - control.height / 2f,
                        control.x + control.radius, control.y + control.height / 2f,
                        control.radius, control.radius, paint);
            } else {
                canvas.drawCircle(control.x, control.y, control.radius, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            // Longer labels get smaller text: with radius 65, "TORPEDO" gives 65 * 1.5 / (7 * .55)
            // ≈ 25.3, below the height cap of 32 at height 1000.
            paint.setTextSize(control.action == THROTTLE ? getHeight() * .024f
                    : Math.min(getHeight() * .032f, control.radius * 1.5f / Math.max(1f, control.label.length() * .55f)));
            if (control.action == THROTTLE) {
                canvas.drawText(control.label, control.x, control.y - control.height / 2f - getHeight() * .015f, paint);
            } else if (control.action != STICK) {
                // Shifting by half of ascent plus descent centers the text vertically on the
                // circle.
                canvas.drawText(control.label, control.x, control.y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
        }
        // The stick knob follows the finger but is held on the rim: scale is min(1, radius /
        // distance), so a finger twice the radius away draws the knob at half its offset.
        for (int index = 0; index < pointers.size(); index++) {
            Pointer pointer = pointers.valueAt(index);
            if (pointer.control.action != STICK) continue;
            float dx = pointer.x - pointer.control.x;
            float dy = pointer.y - pointer.control.y;
            float scale = Math.min(1f, pointer.control.radius / Math.max(1f,
                    (float) Math.hypot(dx, dy)));
            paint.setColor(Color.argb(190, 220, 235, 250));
            canvas.drawCircle(pointer.control.x + dx * scale, pointer.control.y + dy * scale,
                    pointer.control.radius * .28f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touches reach the views underneath.
        if (!active || menu) return false;
        int type = event.getActionMasked();
        int index = event.getActionIndex();
        if (type == MotionEvent.ACTION_DOWN || type == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index);
            float y = event.getY(index);
            // The first control in list order that contains the point takes the finger.
            for (Control control : controls) {
                if (!control.contains(x, y)) continue;
                boolean occupied = false;
                for (int i = 0; i < pointers.size(); i++) {
                    // A control already held by another finger ignores the new one, which stays
                    // unmapped and drives nothing.
                    occupied |= pointers.valueAt(i).control == control;
                }
                if (!occupied) pointers.put(event.getPointerId(index), new Pointer(control, x, y));
                break;
            }
            // Returning false for a first finger that hit nothing makes the view skip the rest of
            // that gesture, so it passes through.
            if (type == MotionEvent.ACTION_DOWN && pointers.size() == 0) return false;
        } else if (type == MotionEvent.ACTION_CANCEL) {
            pointers.clear();
        } else if (type == MotionEvent.ACTION_UP || type == MotionEvent.ACTION_POINTER_UP) {
            pointers.remove(event.getPointerId(index));
        }
        // Walks event indices and looks each up by pointer id, since ids stay stable across events
        // while indices shift as fingers lift.
        for (int pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
            Pointer pointer = pointers.get(event.getPointerId(pointerIndex));
            if (pointer == null) continue;
            pointer.x = event.getX(pointerIndex);
            pointer.y = event.getY(pointerIndex);
            if (pointer.control.action == THROTTLE) {
                // Maps the finger to 0..1 along the slider: at its top edge y - centerY is -height
                // / 2, giving 1. The pointer keeps the slider while the finger leaves it, and the
                // clamp holds the value at 0 or 1.
                throttle = Math.max(0f, Math.min(1f, .5f - (pointer.y - pointer.control.y)
                        / pointer.control.height));
            }
        }
        sendState();
        invalidate();
        return true;
    }

    private void sendState() {
        float stickX = 0;
        float stickY = 0;
        // Maps throttle 0..1 to 1..-1 for "swa.zip", so the neutral .5 sends 0.
        float wingThrottle = active && !menu && "swa.zip".equals(GAME) ? 1f - throttle * 2f : 0f;
        float leftTrigger = 0;
        // For "wingwar.zip" the right trigger carries the throttle position; any held trigger
        // button below overwrites it with 1.
        float rightTrigger = active && !menu && "wingwar.zip".equals(GAME)
                ? throttle : 0f;
        int buttons = 0;
        // While inactive the loop is skipped and all-zero input is sent with enabled false.
        for (int index = 0; active && index < pointers.size(); index++) {
            Pointer pointer = pointers.valueAt(index);
            Control control = pointer.control;
            if (control.action == STICK) {
                // Offsets are in units of the stick radius; magnitude never drops below 1, so
                // inside the circle they pass unchanged (.3, .4) and outside they are scaled onto
                // the rim, e.g. (2, 0) becomes (1, 0).
                float dx = (pointer.x - control.x) / control.radius;
                float dy = (pointer.y - control.y) / control.radius;
                float magnitude = Math.max(1f, (float) Math.hypot(dx, dy));
                // In replay mode the stick acts as a d-pad
                if (replay && "vr.zip".equals(GAME)) {
                    // A diagonal past .5 on both axes, such as (.6, .6), sets two directions at
                    // once, here right and down, since y grows downward.
                    if (dx / magnitude < -.5f) buttons |= 1 << DPAD_LEFT;
                    if (dx / magnitude > .5f) buttons |= 1 << DPAD_RIGHT;
                    if (dy / magnitude < -.5f) buttons |= 1 << DPAD_UP;
                    if (dy / magnitude > .5f) buttons |= 1 << DPAD_DOWN;
                } else {
                    stickX = dx / magnitude;
                    stickY = dy / magnitude;
                }
            } else if (control.action != THROTTLE && control.contains(pointer.x, pointer.y)) {
                // For example START, code 6, sets bit 64.
                if (control.action >= 0) buttons |= 1 << control.action;
                else if (control.action == LEFT_TRIGGER) leftTrigger = 1f;
                else if (control.action == RIGHT_TRIGGER) rightTrigger = 1f;
            }
        }
        // vrLocomotionX is always 0 here, and reverse is true only for "vr.zip" outside replay
        // mode.
        nativeSetState(active, buttons, stickX, stickY, 0f, wingThrottle, leftTrigger,
                rightTrigger, "vr.zip".equals(GAME) && !replay);
    }

    private static native void nativeSetState(boolean enabled, int buttons, float stickX,
            float stickY, float vrLocomotionX, float wingThrottle, float leftTrigger,
            float rightTrigger, boolean reverse);

    /**
     * Immutable geometry of one control; height is non-zero only for the throttle slider, since
     * add passes 0.
     */
    private static final class Control {
        final String label;
        final int action;
        final float x;
        final float y;
        final float radius;
        final float height;

        Control(String label, int action, float x, float y, float radius, float height) {
            this.label = label;
            this.action = action;
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.height = height;
        }

        boolean contains(float pointX, float pointY) {
            if (action == THROTTLE) {
                // The throttle hit area is its drawn rectangle: radius across each side and half
                // the height above and below.
                return Math.abs(pointX - x) <= radius && Math.abs(pointY - y) <= height / 2f;
            }
            // The stick accepts touches up to 15% beyond its drawn radius; other buttons match
            // their circle exactly.
            return Math.hypot(pointX - x, pointY - y) <= radius * (action == STICK ? 1.15f : 1f);
        }
    }

    /**
     * The bound control is fixed when the finger goes down; only the position updates on later
     * moves.
     */
    private static final class Pointer {
        final Control control;
        float x;
        float y;

        Pointer(Control control, float x, float y) {
            this.control = control;
            this.x = x;
            this.y = y;
        }
    }
}
