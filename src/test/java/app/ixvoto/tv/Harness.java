package app.ixvoto.tv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.ixvoto.tv.stubs.AndroidKeyStoreStandIn;
import app.ixvoto.tv.stubs.TvStart;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the stand-in service in its own JVM and drives AccountActivity the way a TV would. */
final class Harness {
    /** Starts the stand-in service unless this JVM already runs it; the tests own port 443. */
    static synchronized void service() throws Exception {
        if (System.getProperty("harness.service") != null && listening()) return;
        assertTrue("Port 443 is taken: stop the stand-in service before the tests", !listening());
        Process started = new ProcessBuilder("java", "-Dchallenge.seconds=10", "-cp", System.getProperty("stub.classpath"),
                "app.ixvoto.tv.stubs.TvAccountService", "stubs/property.json", System.getProperty("stub.dir"))
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("stub.dir"), "service.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        System.setProperty("harness.service", "on");
        long end = System.currentTimeMillis() + 30000;
        while (!listening()) {
            assertTrue("the stand-in service did not start", System.currentTimeMillis() < end && started.isAlive());
            Thread.sleep(100);
        }
    }

    private static java.util.stream.Stream<ProcessHandle> running() {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("TvAccountService"));
    }

    /** Stops the service that service() started, as an outage would. */
    static void outage() throws Exception {
        running().forEach(ProcessHandle::destroy);
        while (listening()) Thread.sleep(50);
    }

    /** Freezes the service, so requests hang until their timeout, or lets it go on. */
    static void hold(boolean frozen) throws Exception {
        for (ProcessHandle p : (Iterable<ProcessHandle>) running()::iterator) {
            new ProcessBuilder("kill", frozen ? "-STOP" : "-CONT", Long.toString(p.pid())).start().waitFor();
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("admin.tvpairing.example", 443), 500);
            return true;
        } catch (Exception refused) {
            return false;
        }
    }

    /** A new device: an empty keystore and no grants left from another test. */
    static void device() throws Exception {
        AndroidKeyStoreStandIn.install();
        HomeOverrideMode.endInstaller(RuntimeEnvironment.getApplication());
        HomeOverrideMode.clearMaintenance(RuntimeEnvironment.getApplication());
        service();
    }

    /** The phone's and the admin's calls on the stand-in service. */
    static JSONObject admin(String action, JSONObject body) throws Exception {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL("https://admin.tvpairing.example/admin/" + action).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(action + " answered " + connection.getResponseCode(), connection.getResponseCode() == 200);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The stand-in's property data, with the guest arriving today. */
    static JSONObject property() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/property.json")), StandardCharsets.UTF_8));
        data.getJSONObject("currentStay").put("arrivalAt", Instant.now().toString())
                .put("departureAt", Instant.now().plus(Duration.ofDays(4)).toString());
        return data;
    }

    static String write(JSONObject data) throws Exception {
        File file = File.createTempFile("property", ".json", new File(System.getProperty("stub.dir")));
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    /** The TVs that this test started; a TV left running would take late answers into the next test. */
    private static final List<ActivityController<AccountActivity>> started = new ArrayList<>();

    static ActivityController<AccountActivity> start() {
        ActivityController<AccountActivity> tv = Robolectric.buildActivity(AccountActivity.class).setup();
        started.add(tv);
        return tv;
    }

    /** Ends the TVs that this test started, so their work in flight is dropped. */
    static void close() {
        started.forEach(ActivityController::close);
        started.clear();
    }

    /** Pairs a started TV with the property in data and waits for the guide; returns the device id. */
    static String pair(ActivityController<AccountActivity> tv, String property) throws Exception {
        until(() -> text(tv).contains("Match code: "));
        String code = text(tv).replaceAll("(?s).*Match code: (\\w+).*", "$1");
        String deviceId = admin("approve", new JSONObject().put("code", code).put("property", property))
                .getString("deviceId");
        tick(tv);
        tick(tv);
        assertTrue(text(tv), text(tv).contains("Explore"));
        return deviceId;
    }

    /** Six seconds of the TV's clock, then the answer to the request that the tick sent. */
    static void tick(ActivityController<AccountActivity> tv) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Field busy = AccountActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        until(() -> {
            try {
                return !busy.getBoolean(tv.get());
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String text(ActivityController<? extends android.app.Activity> screen) {
        return text(screen.get().getWindow().getDecorView());
    }

    static String text(View view) {
        StringBuilder text = new StringBuilder();
        TvStart.collect(view, text);
        return text.toString();
    }

    static void click(ActivityController<AccountActivity> tv, String tag) {
        View view = tv.get().getWindow().getDecorView().findViewWithTag(tag);
        assertTrue("no " + tag + " in\n" + text(tv), view != null && view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Harness() { }
}
