package app.ixvoto.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ixvoto.tv.AccountActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host that starts the app here, in place of a TV: Robolectric launches AccountActivity as the
 * launcher would, on a 960x540 television screen, with the keystore stand-in as the device's, and
 * lets it run in real time for -Dseconds against the running stand-in service. Whenever the visible
 * text changes it prints it (dialogs too) and draws the screen into target/start/screen.png.
 * The remote: each line added to target/start/remote presses up, down, left, right, ok or back.
 * Activities that the app starts in its own package open on top, as Android's would; others are
 * only named. Run by the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {
    private static final Map<String, Integer> KEYS = Map.of("up", KeyEvent.KEYCODE_DPAD_UP,
            "down", KeyEvent.KEYCODE_DPAD_DOWN, "left", KeyEvent.KEYCODE_DPAD_LEFT,
            "right", KeyEvent.KEYCODE_DPAD_RIGHT, "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The device's wall clock: Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        stack.add(Robolectric.buildActivity(AccountActivity.class, launch).setup());
        File shot = new File("target/start/screen.png").getAbsoluteFile();
        File remote = new File(shot.getParentFile(), "remote");
        shot.getParentFile().mkdirs();
        Files.write(remote.toPath(), new byte[0]);
        int pressed = 0;
        long started = System.currentTimeMillis();
        long end = started + Long.getLong("seconds", 60) * 1000L;
        long clock = started;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Intent opened;
            while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(opened);
            }
            while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
            }
            List<View> windows = new ArrayList<>();
            windows.add(stack.get(stack.size() - 1).get().getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && owner(dialog) == stack.get(stack.size() - 1).get()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
            List<String> keys = Files.readAllLines(remote.toPath());
            for (; pressed < keys.size(); pressed++) press(windows.get(windows.size() - 1), keys.get(pressed));
            StringBuilder text = new StringBuilder();
            for (View window : windows) collect(window, text);
            if (!text.toString().equals(shown)) {
                shown = text.toString();
                System.out.println("--- screen at " + (now - started) / 1000 + " s (" + shot + ") ---");
                System.out.print(shown);
                System.out.flush();
                draw(windows, shot);
            }
            Thread.sleep(200);
        }
    }

    /** Android's part when the app starts an activity: its own open on top, others are named. */
    private void open(Intent intent) {
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (!name.startsWith("app.ixvoto.tv.")) {
            System.out.println("--- the app asked Android to open " + intent + " ---");
            return;
        }
        if (name.equals(AccountActivity.class.getName())) {
            // singleTask: the activities above it close and it receives the intent.
            while (stack.size() > 1) stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(0).pause().newIntent(intent).resume().topActivityResumed(true);
            return;
        }
        try {
            stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException unknown) {
            System.out.println("--- no activity " + name + " ---");
        }
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** One key of the remote: D-pad keys move focus the way Android's view root does. */
    private static void press(View window, String key) {
        Integer code = KEYS.get(key.trim().toLowerCase());
        if (code == null) return;
        System.out.println("--- remote: " + key.trim() + " ---");
        // As on a TV, a key leaves touch mode; with nothing focused, the window's first control takes focus.
        if (window.isInTouchMode() || window.findFocus() == null) window.requestFocusFromTouch();
        View focused = window.findFocus();
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN
                ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (direction != 0) {
            View next = focused == null ? null : focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
            return;
        }
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Visible text in screen order; images show their description in brackets. */
    public static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** The activity's window, with each dialog's window centred over it. */
    private static void draw(List<View> windows, File file) throws Exception {
        View screen = windows.get(0);
        if (screen.getWidth() == 0 || screen.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) {
            int save = canvas.save();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
