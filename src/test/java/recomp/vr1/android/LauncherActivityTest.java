/*
 * Drives LauncherActivity under Robolectric. Archives arrive either through a simulated document
 * picker, whose results come back as activity results pointing at temporary files, or by being
 * written straight into files/roms. Background work is awaited by joining any live thread named
 * game-prepare and then draining the main looper. After that, the tests read the setup views, the
 * latest alert dialog and the next started activity. Setup views are found by position or by
 * button text inside the first child of the setup layout.
 */
package recomp.vr1.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The setup screen as the launcher starts it, with the document picker answered as the host would. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private ActivityController<LauncherActivity> controller;
    private LauncherActivity activity;

    @Test
    public void setupScreenShowsBothArchivesMissing() {
        start();
        // The second child of the setup column holds the status of both archives, one line each.
        String status = text(1);
        assertTrue(status, status.contains("swa.zip: missing\nmodel1io.zip: missing"));
        assertFalse(button("Play").isEnabled());
    }

    @Test
    public void importsCopyThePickedDocumentUnderTheArchiveName() throws Exception {
        start();
        pick("Import swa.zip", "first");
        // A second pick for the same archive replaces the first file entirely.
        pick("Import swa.zip", "game rom");
        assertArrayEquals(bytes("game rom"), Files.readAllBytes(rom("swa.zip").toPath()));
        assertTrue(text(1).contains("swa.zip: imported\nmodel1io.zip: missing"));
        // Play stays disabled until both archives are imported.
        assertFalse(button("Play").isEnabled());
        pick("Import model1io.zip", "io rom");
        assertArrayEquals(bytes("io rom"), Files.readAllBytes(rom("model1io.zip").toPath()));
        assertTrue(button("Play").isEnabled());
    }

    @Test
    public void pickerWithoutAFileSaysSoAndACancelSaysNothing() {
        start();
        button("Import swa.zip").performClick();
        // A cancelled picker shows no dialog. An OK with no data URI shows a message and creates
        // no file.
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        button("Import swa.zip").performClick();
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK, new Intent());
        assertEquals("The document picker did not return a file.", dialogMessage());
        assertFalse(rom("swa.zip").exists());
    }

    @Test
    public void playCopiesTheAssetTreeAndStartsTheGame() throws Exception {
        start();
        pick("Import swa.zip", "game rom");
        pick("Import model1io.zip", "io rom");
        button("Play").performClick();
        // Waits for preparation, which has copied the assets tree into the files directory by the
        // time GameActivity is started.
        finishWork();
        assertArrayEquals(asset("assets/README.txt"),
                Files.readAllBytes(new File(activity.getFilesDir(), "assets/README.txt").toPath()));
        assertEquals(GameActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void autoStartHidesTheSetupUntilThePlayerReturns() throws Exception {
        importBoth();
        start();
        // With both archives already present at launch, the setup stays INVISIBLE while the game
        // is prepared, and the game then starts without a tap.
        assertEquals(View.INVISIBLE, setup().getVisibility());
        finishWork();
        assertEquals(GameActivity.class.getName(), startedActivity().getComponent().getClassName());
        // Coming back through restart shows the setup again and starts nothing more.
        controller.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, setup().getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A launch recreated from saved state starts nothing.
        controller = Robolectric.buildActivity(LauncherActivity.class).setup(new Bundle());
        activity = controller.get();
        finishWork();
        assertEquals(View.VISIBLE, setup().getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void autoStartFinishedWhilePausedWaitsForResume() throws Exception {
        importBoth();
        // create().start() leaves the activity unresumed while preparation finishes.
        controller = Robolectric.buildActivity(LauncherActivity.class).create().start();
        activity = controller.get();
        finishWork();
        // Nothing is started until resume.
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.resume();
        assertEquals(GameActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void failedAutoStartShowsTheSetupAndTheError() throws Exception {
        importBoth();
        // A file where the asset folder belongs makes the extraction fail.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "assets").toPath(), bytes("x"));
        start();
        finishWork();
        assertEquals(View.VISIBLE, setup().getVisibility());
        // The error is shown in a dialog, the setup becomes visible and Play stays enabled, so the
        // player can try again.
        assertTrue(dialogMessage().startsWith("Cannot create"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(button("Play").isEnabled());
    }

    @Test
    public void licenceButtonsJoinTheirTwoFiles() throws Exception {
        start();
        button("Licences").performClick();
        // Each licence dialog shows its two asset files, each one followed by a newline.
        assertEquals(join("LICENSE", "LICENSES.txt"), dialogMessage());
        button("Android toolchain licences").performClick();
        assertEquals(join("NDK-NOTICE.txt", "NDK-NOTICE.toolchain.txt"), dialogMessage());
    }

    @Test
    public void exportCopiesTheGamesLogOnceThereIsOne() throws Exception {
        start();
        button("Export diagnostic log").performClick();
        assertEquals("There is no diagnostic log yet. Start the game first.", dialogMessage());
        // With no log, no save request is made.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Building GameActivity in the same app writes log.txt with its first state, which gives
        // the export something to copy.
        Robolectric.buildActivity(GameActivity.class).setup();
        byte[] log = Files.readAllBytes(new File(activity.getFilesDir(), "log.txt").toPath());
        assertTrue(log.length > 0);
        button("Export diagnostic log").performClick();
        Intent request = startedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("swa-log.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        File destination = File.createTempFile("export", ".txt");
        // The destination is prefilled with a longer file, so the byte comparison also shows that
        // the export truncates rather than overwriting only the start.
        Files.write(destination.toPath(), bytes("an older, longer file"));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(destination)));
        finishWork();
        assertArrayEquals(log, Files.readAllBytes(destination.toPath()));
        assertEquals("Diagnostic log exported.", dialogMessage());
    }

    private void start() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        activity = controller.get();
    }

    private static void importBoth() throws Exception {
        // mkdirs must create the roms folder, so each test begins without one. The archives are
        // written directly, bypassing the picker.
        assertTrue(rom("swa.zip").getParentFile().mkdirs());
        Files.write(rom("swa.zip").toPath(), bytes("game rom"));
        Files.write(rom("model1io.zip").toPath(), bytes("io rom"));
    }

    /**
     * Clicks the import button, answers the recorded picker request with a temporary file holding
     * the content, and waits for the copy.
     */
    private void pick(String label, String content) throws Exception {
        button(label).performClick();
        File document = File.createTempFile("picked", ".zip");
        Files.write(document.toPath(), bytes(content));
        shadowOf(activity).receiveResult(picker(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(document)));
        finishWork();
    }

    private Intent picker() {
        // Takes the request off the queue of started-for-result intents, so each click is answered
        // only once, and checks that it opens a document.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());
        return intent;
    }

    private Intent startedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void finishWork() throws InterruptedException {
        // Only threads alive at this moment are joined, so a game-prepare thread that has already
        // finished needs no wait. The looper is drained after the joins so that results posted by
        // the thread have run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("game-prepare")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ViewGroup setup() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String text(int index) {
        return ((TextView) ((ViewGroup) setup().getChildAt(0)).getChildAt(index)).getText().toString();
    }

    private View button(String label) {
        ViewGroup root = (ViewGroup) setup().getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            // Every child is cast to TextView, so the search expects the column to hold only text
            // views and buttons.
            if (((TextView) root.getChildAt(i)).getText().toString().equals(label)) return root.getChildAt(i);
        }
        throw new AssertionError("No button " + label);
    }

    private static File rom(String name) {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "roms"), name);
    }

    private static String dialogMessage() {
        // Reads the most recent dialog shown so far in this test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    private String join(String first, String second) throws Exception {
        // Expected licence text: each file decoded as UTF-8 and followed by a newline.
        return new String(asset(first), StandardCharsets.UTF_8) + "\n"
                + new String(asset(second), StandardCharsets.UTF_8) + "\n";
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream input = activity.getAssets().open(name)) {
            return input.readAllBytes();
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
