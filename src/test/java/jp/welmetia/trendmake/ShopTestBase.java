package jp.welmetia.trendmake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the stand-in API server for a test class and drives the app's screens as a device would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestBase {
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        startServer("80", "stubs/api/shop.json");
    }

    /** Starts the stand-in API server on the given port with the given data file. */
    static void startServer(String port, String data) throws Exception {
        server = new ProcessBuilder("java", "stubs/api/ApiServer.java", port, data).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("listening")) {
        }
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    // The shared helper outlives one test's application; the next test opens its own database.
    @After
    public void dropSharedDatabase() throws Exception {
        Field instance = SQLiteDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Taps the screen's header logo, which reloads it from the server, with the server stopped. */
    static void reloadWithTheServerStopped(Activity screen) throws Exception {
        stopServer();
        try {
            screen.findViewById(R.id.header_logo).performClick();
            waitUntil(screen::isFinishing);
        } finally {
            startServer();
        }
    }

    /** Runs the main looper, and so the background tasks' results, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from the launcher, grants what it asks for and returns the screen it opens. */
    static Activity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.isFinishing() || shadowOf(main).getLastRequestedPermission() != null);
        if (!main.isFinishing()) {
            String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, permissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        return next(main);
    }

    /** Launches the app with a saved profile, so it opens home. */
    static HomeTopActivity home() {
        RuntimeEnvironment.getApplication().getSharedPreferences("check_flag", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirst", false).putBoolean("isSet", true).commit();
        return (HomeTopActivity) launch();
    }

    /** This device's token, as the app keeps it. */
    static String token() {
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT device_token FROM tblAppManasysUser", null)) {
            c.moveToLast();
            return c.getString(0);
        }
    }

    /** Calls the stand-in API for this device and returns its answer. */
    static String api(String query) throws Exception {
        try (InputStream in = new URL("http://localhost/api/?shop_id=1&device_type=android&module=" + query
                + "&device_token=" + URLEncoder.encode(token(), "UTF-8")).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens a screen directly, as another screen's intent would. */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }
}
