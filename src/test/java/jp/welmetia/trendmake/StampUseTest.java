/*
 * Tests spending stamps with the StampUseActivity keypad. Cards are prepared by launching the app,
 * adding stamps through the API, and reloading the card with its header logo, which finishes it
 * and starts a fresh one. use() types digits, presses equals and confirms the two dialogs that
 * follow. Tests cover a use within the balance, a use above it, a ten-digit entry, and a stopped
 * server; points and cells are shared with the other stamp tests.
 */
package jp.welmetia.trendmake;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class StampUseTest extends ShopTestBase {
    static String points(StampTableActivity card) {
        return ((TextView) card.findViewById(R.id.genzai_pt)).getText().toString();
    }

    /** The texts of the card's cells: the number when empty, "" when collected, the date when used. */
    static List<String> cells(StampTableActivity card) {
        List<String> texts = new ArrayList<>();
        ViewGroup table = card.findViewById(R.id.tableLayout);
        // Flattens the table row by row, so index 0 is the first cell of the first row.
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                texts.add(((TextView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getText().toString());
            }
        }
        return texts;
    }

    private static StampTableActivity cardWithPoints(int n) throws Exception {
        // launch() sets up the device that the API calls below use. The card is then opened and
        // reloaded so it shows the server's count.
        launch();
        for (int i = 0; i < n; i++) {
            api("stamp_put&code=SHOP-STAMP-0001");
        }
        StampTableActivity card = reload(open(StampTableActivity.class));
        assertEquals("" + n, points(card));
        return card;
    }

    /** Reloads the card from the server with its header logo; returns the card shown next. */
    static StampTableActivity reload(StampTableActivity card) {
        card.findViewById(R.id.header_logo).performClick();
        // The logo finishes this card and starts a new one, which next builds.
        waitUntil(card::isFinishing);
        return next(card);
    }

    private static StampUseActivity use(StampTableActivity card, int... keys) {
        card.findViewById(R.id.stamp_bn_tsukau).performClick();
        StampUseActivity use = next(card);
        for (int key : keys) {
            use.findViewById(key).performClick();
        }
        use.findViewById(R.id.buttonEqual).performClick();
        // Two confirmation dialogs follow each other. Each is confirmed and the looper idled, so
        // the second exists before it is pressed.
        for (int i = 0; i < 2; i++) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil(use::isFinishing);
        return use;
    }

    @Test
    public void aUseWithinTheBalanceLowersTheCard() throws Exception {
        StampUseActivity use = use(cardWithPoints(3), R.id.button2);
        // The toast is the used amount followed by the OK text.
        assertEquals("2" + use.getString(R.string.stamp_use_ok), ShadowToast.getTextOfLatestToast());
        StampTableActivity card = next(use);
        // A balance of 3 less the 2 used leaves 1. Of the 20 cells, the 2 used show a yyyy/MM/dd
        // date and 1 collected cell shows no text.
        assertEquals("1", points(card));
        List<String> cells = cells(card);
        assertEquals(20, cells.size());
        assertEquals(2, cells.stream().filter(t -> t.matches("\\d{4}/\\d\\d/\\d\\d")).count());
        assertEquals(1, cells.stream().filter(String::isEmpty).count());
    }

    @Test
    public void aUseAboveTheBalanceIsShort() throws Exception {
        // Keys 1 then 0 enter 10, which is more than the 1 stamp held.
        StampUseActivity use = use(cardWithPoints(1), R.id.button1, R.id.button0);
        assertEquals(use.getString(R.string.stamp_use_ng_2), ShadowToast.getTextOfLatestToast());
        assertEquals("1", points(open(StampTableActivity.class)));
        // The raw API answer confirms the server still holds 1 point.
        assertEquals("{\"response\":{\"data\":[{\"stamp_points\":\"1\"}]}}", api("stamp_points"));
    }

    @Test
    public void tenDigitsAreShortAndAStoppedServerFails() throws Exception {
        StampTableActivity card = cardWithPoints(1);
        card.findViewById(R.id.stamp_bn_tsukau).performClick();
        StampUseActivity keypad = next(card);
        // Ten nines overflow the entry, and the short message appears right after equals, with no
        // dialog confirmed.
        for (int i = 0; i < 10; i++) {
            keypad.findViewById(R.id.button9).performClick();
        }
        keypad.findViewById(R.id.buttonEqual).performClick();
        assertEquals(keypad.getString(R.string.stamp_use_ng_2), ShadowToast.getTextOfLatestToast());

        // With the server stopped, a use of 1 fails with the first error message. After the
        // restart, the card still shows 1.
        stopServer();
        try {
            StampUseActivity use = use(card, R.id.button1);
            assertEquals(use.getString(R.string.stamp_use_ng_1), ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
        assertEquals("1", points(open(StampTableActivity.class)));
    }
}
