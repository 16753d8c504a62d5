/*
 * Exercises the launch through MainActivity. A first run fills the local tables and saves a top
 * image file before opening the profile screen, and a saved profile opens home. No network
 * finishes with a toast, while a stopped server or an image URL that answers with a page still
 * reaches the profile screen.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class LaunchTest extends ShopTestBase {
    private static int rows(String table, String where) {
        // try-with-resources closes the cursor; the shared helper from getInstance stays open.
        try (Cursor c = SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT * FROM " + table + " WHERE " + where, null)) {
            return c.getCount();
        }
    }

    @Test
    public void firstRunSyncsTheShopAndOpensTheProfile() {
        Activity screen = launch();
        assertEquals(CustomerAttributeActivity.class, screen.getClass());
        assertTrue(rows("tblAppManasys", "type = '0'") > 0);
        assertTrue(rows("tblAppManasys", "type = '1'") > 0);
        // Exactly one user row with a non-empty device token.
        assertEquals(1, rows("tblAppManasysUser", "device_token <> ''"));
        // WHERE 1 counts every row; 20 stamp cells are expected.
        assertEquals(20, rows("tblAppManasysStampTable", "1"));
        assertTrue(rows("tblAppManasysAttributeList", "1") > 0);
        Cursor image = SQLiteDBHelper.getInstance(screen).getReadableDatabase()
                .rawQuery("SELECT post_id FROM tblAppManasys WHERE type = '2'", null);
        assertTrue(image.moveToFirst());
        // A top image is saved in the files directory as its post_id followed by .jpg.
        assertTrue(new File(screen.getFilesDir(), image.getString(0) + ".jpg").exists());
        image.close();
    }

    @Test
    public void aSavedProfileOpensHome() {
        assertEquals(HomeTopActivity.class, home().getClass());
    }

    @Test
    public void noNetworkClosesWithAToast() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // The toast text is the message resource followed by an exclamation mark.
        assertEquals(main.getString(R.string.no_network_message) + "!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStoppedServerStillEndsTheLaunch() throws Exception {
        stopServer();
        try {
            assertEquals(CustomerAttributeActivity.class, launch().getClass());
            assertEquals(0, rows("tblAppManasys", "1 = 1 AND type = '0'"));
            // No member number arrived, so none is made up, and home still opens without one.
            assertEquals(0, rows("tblAppManasys", "type = '3'"));
            open(HomeTopActivity.class);
        } finally {
            startServer();
        }
    }

    @Test
    public void anImageURLThatAnswersAPageStillEndsTheLaunch() throws Exception {
        // Copies shop.json with one coupon image replaced by a URL that returns a page instead of
        // image data.
        Path data = Path.of("target/shop-page-image.json");
        Files.writeString(data, Files.readString(Path.of("stubs/api/shop.json"))
                .replace("\"coupon1.png\"", "\"http://localhost/coupon1\""));
        // Makes BitmapFactory reject non-image bytes, so decoding the page really fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        stopServer();
        try {
            startServer("80", data.toString());
            assertEquals(CustomerAttributeActivity.class, launch().getClass());
            assertTrue(rows("tblAppManasys", "post_id = '101'") > 0);
        } finally {
            stopServer();
            // finally brings back the usual server for the tests that follow.
            startServer();
        }
    }
}
