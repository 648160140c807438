package app.ixvoto.tv.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceClient;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.ixvoto.tv.AccountActivity;
import app.ixvoto.tv.HomeOverrideService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAccessibilityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host that starts the app here, in place of a TV: Robolectric launches AccountActivity as the
 * launcher would, on a 960x540 television screen, with the keystore stand-in as the device's, and
 * lets it run in real time for -Dseconds against the running stand-in service. Whenever the visible
 * text changes it prints it (dialogs too); then, and after each key, it draws the screen into
 * target/start/screen.png.
 * The remote: each line added to target/start/remote presses up, down, left, right, ok, back or home.
 * Activities that the app starts in its own package open on top, as Android's would; others are
 * only named. The TV has YouTube and Netflix installed, stock Home (the Home key, or an app's
 * request for it, stops the app; Back that finishes its last activity closes it; ok or back reopen
 * the app, or start it anew, as its launcher icon would) and accessibility settings, in which the
 * user switches this app's service on. Run by the README's start command; it is not one of the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {
    private static final Map<String, Integer> KEYS = Map.of("up", KeyEvent.KEYCODE_DPAD_UP,
            "down", KeyEvent.KEYCODE_DPAD_DOWN, "left", KeyEvent.KEYCODE_DPAD_LEFT,
            "right", KeyEvent.KEYCODE_DPAD_RIGHT, "ok", KeyEvent.KEYCODE_DPAD_CENTER, "back", KeyEvent.KEYCODE_BACK,
            "home", KeyEvent.KEYCODE_HOME);
    private static final String LAUNCHER = "com.google.android.tvlauncher";
    /** What the launcher icon starts. */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Whether stock Home is in front of the app; the stack is empty once the app has closed. */
    private boolean home;
    /** This app's accessibility service while the user has it switched on. */
    private ServiceController<HomeOverrideService> service;
    private boolean disabled;
    /** The system's side of the service's connection: the service may only ask to be disabled. */
    private final IAccessibilityServiceConnection connection = new IAccessibilityServiceConnection.Default() {
        @Override public void disableSelf() {
            disabled = true;
        }
    };

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The device's wall clock: Robolectric's starts in 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Two of the four streaming apps that the app knows, and the TV's accessibility settings.
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        install(new ComponentName("com.google.android.youtube.tv", "com.google.android.youtube.tv.MainActivity"), leanback);
        install(new ComponentName("com.netflix.ninja", "com.netflix.ninja.MainActivity"), leanback);
        IntentFilter accessibility = new IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        accessibility.addCategory(Intent.CATEGORY_DEFAULT);
        install(new ComponentName("com.android.tv.settings", "com.android.tv.settings.AccessibilitySettings"), accessibility);
        stack.add(Robolectric.buildActivity(AccountActivity.class, LAUNCH).setup());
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
            // Keys go in before the looper runs, so that the screen is drawn after the layout they cause.
            List<String> keys = Files.readAllLines(remote.toPath());
            boolean keyed = pressed < keys.size();
            for (; pressed < keys.size(); pressed++) press(keys.get(pressed));
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            if (disabled) disconnect();
            Intent opened;
            while ((opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                open(opened);
            }
            while (stack.size() > 1 && stack.get(stack.size() - 1).get().isFinishing()) {
                close(stack.remove(stack.size() - 1), !home);
                if (!home) stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
            }
            if (stack.size() == 1 && stack.get(0).get().isFinishing()) {
                // The app's last activity finished (Back on Welcome): Android closes it and stock Home shows.
                close(stack.remove(0), !home);
                System.out.println("--- the app closed ---");
                home = true;
                home();
            }
            shadowOf(Looper.getMainLooper()).idle();
            List<View> windows = home ? List.of() : windows();
            StringBuilder text = new StringBuilder(home ? "Stock Home (" + LAUNCHER + ")\n" : "");
            if (!home) for (View window : windows) collect(window, text);
            boolean changed = !text.toString().equals(shown);
            if (changed) {
                shown = text.toString();
                System.out.println("--- screen at " + (now - started) / 1000 + " s (" + shot + ") ---");
                System.out.print(shown);
                System.out.flush();
            }
            if (changed || keyed) draw(windows, shot);
            Thread.sleep(200);
        }
    }

    private static void install(ComponentName activity, IntentFilter filter) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity).exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    /** The top activity's window with its shown dialogs' windows above it. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(stack.get(stack.size() - 1).get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog) == stack.get(stack.size() - 1).get()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /** Ends an activity that has left the stack; one that was in front is paused and stopped first. */
    private static void close(ActivityController<? extends Activity> activity, boolean front) {
        (front ? activity.pause().stop() : activity).destroy();
    }

    /** Android's part when the app starts an activity: its own open on top, others are named. */
    private void open(Intent intent) throws RemoteException {
        if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(intent.getAction())) {
            accessibilitySettings();
            return;
        }
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            home();
            return;
        }
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (!name.startsWith("app.ixvoto.tv.")) {
            System.out.println("--- the app asked Android to open " + intent + " ---");
            return;
        }
        if (name.equals(AccountActivity.class.getName())) {
            if (stack.isEmpty()) {
                // The app had closed: it starts anew.
                stack.add(Robolectric.buildActivity(AccountActivity.class, intent).setup());
                home = false;
                return;
            }
            // singleTask: the activities above it close, it receives the intent and its window gets focus.
            boolean shown = stack.size() == 1 && !home;
            for (boolean front = !home; stack.size() > 1; front = false) close(stack.remove(stack.size() - 1), front);
            (shown ? stack.get(0).pause() : stack.get(0).restart()).newIntent(intent).resume()
                    .topActivityResumed(true).windowFocusChanged(true);
            home = false;
            return;
        }
        try {
            stack.get(stack.size() - 1).pause().stop();
            stack.add(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException unknown) {
            System.out.println("--- no activity " + name + " ---");
        }
    }

    /**
     * Stock Home comes to the front: the app's activity stops, and the connected accessibility
     * service sees the launcher's window-state change.
     */
    private void home() {
        System.out.println("--- stock Home (" + LAUNCHER + ") opens ---");
        if (!home) stack.get(stack.size() - 1).pause().stop();
        home = true;
        if (service == null) return;
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(LAUNCHER);
        event.setClassName(LAUNCHER + ".MainActivity");
        service.get().onAccessibilityEvent(event);
    }

    /**
     * The TV's accessibility settings, used as a user would: they open over the app, the user
     * switches this app's service on, the system binds and connects it, and the user returns.
     */
    private void accessibilitySettings() throws RemoteException {
        stack.get(stack.size() - 1).pause();
        if (service == null) {
            ResolveInfo resolve = new ResolveInfo();
            resolve.serviceInfo = new ServiceInfo();
            resolve.serviceInfo.packageName = RuntimeEnvironment.getApplication().getPackageName();
            resolve.serviceInfo.name = HomeOverrideService.class.getName();
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            ReflectionHelpers.setField(info, "mResolveInfo", resolve);
            accessibilityManager().setEnabledAccessibilityServiceList(Collections.singletonList(info));
            Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE)
                    .setClassName(RuntimeEnvironment.getApplication(), HomeOverrideService.class.getName());
            service = Robolectric.buildService(HomeOverrideService.class, bind).create();
            ((IAccessibilityServiceClient) service.get().onBind(bind)).init(connection, 1, null);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("--- TV accessibility settings: IxvoTo Home override switched on and connected ---");
        } else {
            System.out.println("--- TV accessibility settings: IxvoTo Home override is already on ---");
        }
        stack.get(stack.size() - 1).resume().topActivityResumed(true);
    }

    /** The service asked to be disabled: the system unbinds it and switches it off. */
    private void disconnect() {
        disabled = false;
        service.unbind().destroy();
        service = null;
        accessibilityManager().setEnabledAccessibilityServiceList(Collections.emptyList());
        System.out.println("--- TV accessibility settings: IxvoTo Home override disabled itself and was disconnected ---");
    }

    private static ShadowAccessibilityManager accessibilityManager() {
        return shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE));
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * One key of the remote: D-pad keys move focus the way Android's view root does. Home opens stock
     * Home; while it is in front, ok and back reopen the app, or start it anew once it has closed.
     */
    private void press(String key) {
        Integer code = KEYS.get(key.trim().toLowerCase());
        if (code == null) return;
        System.out.println("--- remote: " + key.trim() + " ---");
        if (code == KeyEvent.KEYCODE_HOME) {
            home();
            return;
        }
        if (home) {
            if (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_BACK) return;
            System.out.println("--- stock Home reopens the app from its launcher icon ---");
            home = false;
            if (stack.isEmpty()) stack.add(Robolectric.buildActivity(AccountActivity.class, LAUNCH).setup());
            else stack.get(stack.size() - 1).restart().resume().topActivityResumed(true).windowFocusChanged(true);
            return;
        }
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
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

    /**
     * The display, black where no window covers it (all of it on stock Home), with the activity's
     * window and each dialog's window centred on it.
     */
    private static void draw(List<View> windows, File file) throws Exception {
        DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View window : windows) {
            int save = canvas.save();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
