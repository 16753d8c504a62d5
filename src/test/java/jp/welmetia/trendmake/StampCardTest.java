/*
 * Checks the stamp card grid against the row and column counts kept as string resources. It also
 * checks that tapping the header logo reloads stamps that were collected directly through the API.
 * The test ends by reloading with the server stopped, which must still finish the screen.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;

public class StampCardTest extends ShopTestBase {
    /**
     * Walks cells in row-major order: cell i sits in row i / columns, column i % columns. With 5
     * columns, for example, cell 7 is row 1, column 2. Collected cells show the active drawable
     * and no text; the rest show the blank drawable and the number i + 1.
     */
    private static void assertCard(Activity card, int collected) {
        TableLayout table = card.findViewById(R.id.tableLayout);
        int rows = Integer.parseInt(card.getString(R.string.stamp_table_row));
        int columns = Integer.parseInt(card.getString(R.string.stamp_table_column));
        assertEquals(rows, table.getChildCount());
        for (int i = 0; i < rows * columns; i++) {
            ViewGroup cell = (ViewGroup) ((ViewGroup) table.getChildAt(i / columns)).getChildAt(i % columns);
            boolean got = i < collected;
            // Compares constant states, because each drawable lookup returns a separate instance.
            assertEquals(card.getDrawable(got ? R.drawable.stamp_use_active : R.drawable.stamp_use_blank)
                    .getConstantState(), cell.getBackground().getConstantState());
            assertEquals(got ? "" : "" + (i + 1), ((TextView) cell.getChildAt(0)).getText().toString());
        }
        // The last row must be full, so the grid holds exactly rows × columns cells.
        assertEquals(columns, ((ViewGroup) table.getChildAt(rows - 1)).getChildCount());
        assertEquals("" + collected, ((TextView) card.findViewById(R.id.genzai_pt)).getText().toString());
    }

    @Test
    public void theCardShowsTheCellsAndTheLogoReloadsCollectedStamps() throws Exception {
        Activity home = home();
        home.findViewById(R.id.top_footer_btn_stamp).performClick();
        Activity card = next(home);
        assertEquals(StampTableActivity.class, card.getClass());
        assertCard(card, 0);

        // Two API calls add two stamps on the server without touching the UI, so only the reload
        // can reveal them.
        api("stamp_put&code=SHOP-STAMP-0001");
        api("stamp_put&code=SHOP-STAMP-0001");

        card = StampUseTest.reload((StampTableActivity) card);
        assertCard(card, 2);
        reloadWithTheServerStopped(card);
    }
}
