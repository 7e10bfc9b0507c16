/*
 * Setup screen that imports the two ROM archives into files/roms, extracts the bundled assets and
 * launches GameActivity. Imports, log export and asset extraction all go through runWork, which
 * disables the buttons, runs the job on a background thread and then returns to the UI thread to
 * refresh the status or show the error. On a fresh launch with both archives present, it hides the
 * setup screen and starts the game at once. If the activity is paused when extraction finishes,
 * the start is put off until onResume. After an auto-start, the setup screen is shown again when
 * the player returns.
 */
package recomp.vr1.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LauncherActivity extends Activity {
    /**
     * Request codes that let onActivityResult tell the two imports and the log export apart.
     */
    private static final int PICK_GAME = 1, PICK_IO = 2, EXPORT_LOG = 3;
    private TextView status;
    private Button playButton, gameButton, ioButton, exportButton;
    private ScrollView setup;
    /**
     * pendingGameStart marks an extraction that finished while the activity was paused. resumed
     * mirrors the lifecycle so that play can detect this case.
     */
    private boolean pendingGameStart, resumed;
    /**
     * autoStarting is true from the auto-launch decision until startGame or a failure.
     * showSetupOnResume tells onResume to reveal the hidden setup screen.
     */
    private boolean autoStarting, showSetupOnResume;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels; at a density of 2.0 this gives 48 px on each side.
        int p = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);
        TextView title = new TextView(this);
        title.setText(BuildConfig.APP_TITLE + " — Android prototype");
        title.setTextSize(22);
        root.addView(title);
        status = new TextView(this);
        root.addView(status);
        gameButton = button(root, "Import " + BuildConfig.GAME_ARCHIVE, () -> pick(PICK_GAME));
        ioButton = button(root, "Import " + BuildConfig.IO_ARCHIVE, () -> pick(PICK_IO));
        playButton = button(root, "Play", this::play);
        // Without touch-mode focusability, the requestFocus call in updateStatus would have no
        // effect on a touch device.
        playButton.setFocusableInTouchMode(true);
        button(root, "Licences", () -> showLicenses("LICENSE", "LICENSES.txt"));
        button(root, "Android toolchain licences",
                () -> showLicenses("NDK-NOTICE.txt", "NDK-NOTICE.toolchain.txt"));
        exportButton = button(root, "Export diagnostic log", this::exportLog);
        setup = new ScrollView(this);
        setup.setFillViewport(true);
        setup.addView(root);
        setContentView(setup);
        updateStatus();
        // saved == null stops a recreated activity, for example after rotation, from launching the
        // game again. INVISIBLE rather than GONE keeps the layout measured while the screen is
        // hidden.
        if (BuildConfig.AUTO_START_GAME && saved == null && romsReady()) {
            autoStarting = true;
            setup.setVisibility(View.INVISIBLE);
            play();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Runs when the player comes back from an auto-started game, since the setup screen was
        // hidden for that launch.
        if (showSetupOnResume) {
            showSetupOnResume = false;
            setup.setVisibility(View.VISIBLE);
            updateStatus();
        }
        // Finishes a start that was put off because extraction completed while the activity was
        // paused.
        if (pendingGameStart) {
            pendingGameStart = false;
            startGame();
        }
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    private Button button(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(__ -> action.run());
        parent.addView(button);
        return button;
    }

    private File rom(String name) {
        return new File(new File(getFilesDir(), "roms"), name);
    }

    private boolean romsReady() {
        return rom(BuildConfig.GAME_ARCHIVE).isFile() && rom(BuildConfig.IO_ARCHIVE).isFile();
    }

    @SuppressLint("SetTextI18n")
    private void updateStatus() {
        status.setText("Use touch controls or connect a controller. Import your own MAME ROM archives.\n\n"
                + BuildConfig.GAME_ARCHIVE + ": "
                + (rom(BuildConfig.GAME_ARCHIVE).isFile() ? "imported" : "missing")
                + "\n" + BuildConfig.IO_ARCHIVE + ": "
                + (rom(BuildConfig.IO_ARCHIVE).isFile() ? "imported" : "missing"));
        boolean enabled = romsReady();
        playButton.setEnabled(enabled);
        // Focus goes to Play once both archives exist, so a controller or keyboard can press it at
        // once.
        if (enabled) playButton.requestFocus();
    }

    private void pick(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any type is accepted. The chosen document is copied byte for byte under a fixed archive
        // name, and its contents are not checked here.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, request);
        } catch (ActivityNotFoundException e) {
            showError("No document picker is available on this device.");
        }
    }

    private void exportLog() {
        // The log is read from log.txt in the app's files directory, so there is nothing to export
        // until that file exists.
        if (!new File(getFilesDir(), "log.txt").isFile()) {
            showError("There is no diagnostic log yet. Start the game first.");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, BuildConfig.LOG_NAME);
        try {
            startActivityForResult(intent, EXPORT_LOG);
        } catch (ActivityNotFoundException e) {
            showError("No document picker is available on this device.");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers and unrelated request codes are ignored without any message.
        if ((request != PICK_GAME && request != PICK_IO && request != EXPORT_LOG)
                || result != RESULT_OK) return;
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            showError("The document picker did not return a file.");
            return;
        }
        if (request == EXPORT_LOG) {
            runWork(() -> {
                try (InputStream input = new FileInputStream(new File(getFilesDir(), "log.txt"));
                        OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IOException("Could not open the selected destination.");
                    copyStream(input, output);
                }
            }, "Exporting diagnostic log...", () -> new AlertDialog.Builder(this)
                    .setMessage("Diagnostic log exported.")
                    .setPositiveButton("OK", null)
                    .show());
            return;
        }
        // The stored name comes from the request code, not from the picked file. A document chosen
        // through PICK_IO is always saved as IO_ARCHIVE, replacing any earlier copy.
        String name = request == PICK_GAME ? BuildConfig.GAME_ARCHIVE : BuildConfig.IO_ARCHIVE;
        runWork(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Could not open the selected document.");
                copy(input, rom(name));
            }
        }, "Importing archive...", null);
    }

    private void play() {
        // Every Play extracts the whole asset tree again, overwriting the previous copies.
        runWork(() -> copyAssets(getAssets(), "assets", new File(getFilesDir(), "assets")),
                "Preparing game assets...", () -> {
                    // An auto-start that finishes after the user has left the screen waits for
                    // onResume, so GameActivity is not started from a paused activity.
                    if (autoStarting && !resumed) pendingGameStart = true;
                    else startGame();
                });
    }

    private void startGame() {
        // Only auto-started launches hid the setup screen, so only they need it revealed again on
        // return.
        showSetupOnResume = autoStarting;
        autoStarting = false;
        startActivity(new Intent(this, GameActivity.class));
    }

    private void runWork(Work work, String message, Runnable success) {
        // The Play button is not re-enabled directly after the work. updateStatus turns it back on
        // only if both archives exist.
        gameButton.setEnabled(false);
        ioButton.setEnabled(false);
        playButton.setEnabled(false);
        exportButton.setEnabled(false);
        status.setText(message);
        new Thread(() -> {
            try {
                work.run();
                runOnUiThread(() -> {
                    gameButton.setEnabled(true);
                    ioButton.setEnabled(true);
                    exportButton.setEnabled(true);
                    updateStatus();
                    if (success != null) success.run();
                });
            } catch (IOException | SecurityException e) {
                runOnUiThread(() -> {
                    // When an auto-start fails, the hidden setup screen is revealed so the error
                    // and the import buttons can be seen.
                    if (autoStarting) {
                        autoStarting = false;
                        setup.setVisibility(View.VISIBLE);
                    }
                    gameButton.setEnabled(true);
                    ioButton.setEnabled(true);
                    exportButton.setEnabled(true);
                    updateStatus();
                    showError(e.getMessage() == null ? e.toString() : e.getMessage());
                });
            }
        }, "game-prepare").start();
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(BuildConfig.GAME_TITLE)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    private void showLicenses(String... names) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (String name : names) {
                try (InputStream input = getAssets().open(name)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
                }
                // A newline separates the license files when they are joined into one dialog text.
                output.write('\n');
            }
            new AlertDialog.Builder(this)
                    .setTitle("Licences")
                    .setMessage(new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .setPositiveButton("OK", null)
                    .show();
        } catch (IOException e) {
            showError("Could not read the licences: " + e.getMessage());
        }
    }

    /**
     * Recursively mirrors an asset path into destination. A path with no children is copied as a
     * file, so "assets/x/y.bin" becomes files/assets/x/y.bin.
     */
    private static void copyAssets(AssetManager assets, String source, File destination) throws IOException {
        String[] children = assets.list(source);
        // A null listing is treated as an I/O failure instead of an empty directory.
        if (children == null) throw new IOException("Cannot list assets: " + source);
        if (children.length == 0) {
            try (InputStream input = assets.open(source)) {
                copy(input, destination);
            }
            return;
        }
        for (String child : children) copyAssets(assets, source + "/" + child, new File(destination, child));
    }

    private static void copy(InputStream input, File destination) throws IOException {
        File parent = destination.getParentFile();
        // Any missing parent directories are created first, and the copy fails if they can't be
        // made.
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        File temporary = new File(parent, destination.getName() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                copyStream(input, output);
                // Syncs to disk before the rename, so the final name only ever points at fully
                // written data.
                output.getFD().sync();
            }
            // Writing to a .tmp file and then renaming it means a failed copy never leaves a
            // partial file under the real name.
            if (!temporary.renameTo(destination)) throw new IOException("Cannot replace " + destination);
        } finally {
            // Cleans up after a failed write or rename. After a successful rename the temporary
            // file no longer exists, so nothing is deleted.
            if (temporary.exists() && !temporary.delete()) Log.w("Model1Launcher", "Cannot remove " + temporary);
        }
    }

    private static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = input.read(buffer)) != -1; ) output.write(buffer, 0, n);
    }

    /**
     * Unlike Runnable, this lets the background lambdas in runWork throw IOException, which
     * runWork then turns into an error dialog.
     */
    private interface Work {
        void run() throws IOException;
    }
}
