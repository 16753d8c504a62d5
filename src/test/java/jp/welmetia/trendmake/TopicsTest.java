/*
 * Exercises the topics list: opening it from the home footer, the row titles, the read and unread
 * row colours, the detail screen's title and HTML body, and the header logo's reload. Rows are
 * built straight from the list's adapter rather than taken from the laid-out ListView. Each helper
 * call therefore yields a fresh row that reflects the adapter's state at that moment.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class TopicsTest extends ShopTestBase {
    /**
     * These are opaque ARGB values (alpha FF), compared with the colour of each row's background
     * drawable.
     */
    private static final int UNREAD = 0xFFFFF0C8, READ = 0xFFFFFFFF;

    private static View row(TopicsListActivity list, int i) {
        ListView lv = list.findViewById(R.id.listview);
        // Passing null as convertView makes the adapter build a new row, so nothing is reused from
        // an earlier call.
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int background(View row) {
        // This throws ClassCastException if a row's background is anything other than a
        // ColorDrawable.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    private static TopicsListActivity list() {
        HomeTopActivity home = home();
        home.findViewById(R.id.top_footer_btn_topics).performClick();
        return next(home);
    }

    @Test
    public void openingATopicShowsItAndMarksItsRowRead() {
        TopicsListActivity list = list();
        ListView lv = list.findViewById(R.id.listview);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("年末年始の営業時間のお知らせ", text(row(list, 0), R.id.topics_title));
        assertEquals("新しいスタイリストが加わりました", text(row(list, 1), R.id.topics_title));
        assertEquals(UNREAD, background(row(list, 1)));

        // Position 1 and id 1 both point at the second topic, the one just checked as unread.
        lv.performItemClick(row(list, 1), 1, 1);
        TopicsDetailActivity detail = next(list);
        assertEquals("新しいスタイリストが加わりました", text(detail.getWindow().getDecorView(), R.id.topics_title));
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data
                .contains("12月から新しいスタイリストが加わりました。"));

        // A new list activity is opened so that its adapter rereads the read marks. Row 1 was
        // opened and is now read; row 0 was never opened and stays unread.
        TopicsListActivity again = open(TopicsListActivity.class);
        assertEquals(READ, background(row(again, 1)));
        assertEquals(UNREAD, background(row(again, 0)));
    }

    @Test
    public void theLogoReloadsTheTopicsFromTheServer() throws Exception {
        TopicsListActivity list = list();
        // Deleting the locally stored rows of type '1' means the count of 3 after the reload
        // cannot come from the old local copy.
        SQLiteDBHelper.getInstance(list).getWritableDatabase().delete("tblAppManasys", "type = '1'", null);
        list.findViewById(R.id.header_logo).performClick();
        // The logo finishes the current list and starts a new one. The test waits until the old
        // activity is finishing before taking the next started activity.
        waitUntil(list::isFinishing);
        TopicsListActivity reopened = next(list);
        assertEquals(3, ((ListView) reopened.findViewById(R.id.listview)).getAdapter().getCount());
        reloadWithTheServerStopped(reopened);
    }
}
