/*
 * Checks that each footer button starts its screen, with the homepage extras set, and that the
 * topics badge drops by one as each topic is opened.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

public class FooterTest extends ShopTestBase {
    private static Intent click(Activity screen, int button, Class<?> opens) {
        screen.findViewById(button).performClick();
        // Takes the intent the click queued without running it, so the test stays on the same
        // screen for the next click.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(opens.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertBadge(Activity screen, int unread) {
        int shown = unread > 0 ? View.VISIBLE : View.GONE;
        TextView label = screen.findViewById(R.id.footer_topics_new_cnt_label);
        assertEquals(shown, screen.findViewById(R.id.footer_topics_newicon).getVisibility());
        assertEquals(shown, label.getVisibility());
        if (unread > 0) {
            assertEquals(String.valueOf(unread), label.getText().toString());
        }
    }

    @Test
    public void eachFooterButtonOpensItsScreen() {
        Activity home = home();
        click(home, R.id.top_footer_btn_stamp, StampTableActivity.class);
        click(home, R.id.top_footer_btn_photo_record, PhotoRecordListActivity.class);
        Intent web = click(home, R.id.top_footer_btn_homepage, HomePageActivity.class);
        assertEquals(home.getString(R.string.home_page_domain_real), web.getStringExtra("url"));
        assertEquals("0", web.getStringExtra("active"));
        // Topics is entered through next so the test can press its home button, which checks that
        // the footer is wired on a screen other than home.
        home.findViewById(R.id.top_footer_btn_topics).performClick();
        Activity topics = next(home);
        assertEquals(TopicsListActivity.class, topics.getClass());
        click(topics, R.id.top_footer_btn_home, HomeTopActivity.class);
    }

    @Test
    public void theBadgeCountsDownAsTopicsAreRead() throws Exception {
        // The expected count comes from the topics array in shop.json, so the test follows however
        // many topics that file holds.
        int topics = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/shop.json")), "UTF-8"))
                .getJSONArray("topics").length();
        Activity home = home();
        for (int read = 0; read < topics; read++) {
            assertBadge(home, topics - read);
            home.findViewById(R.id.top_footer_btn_topics).performClick();
            ListView list = next(home).findViewById(R.id.listview);
            // Opens the read-th item on each round. With 3 topics, the badge reads 3, then 2 on
            // the detail screen, and 0 after the last one.
            list.performItemClick(list.getChildAt(read), read, list.getItemIdAtPosition(read));
            Activity detail = next((Activity) list.getContext());
            assertBadge(detail, topics - read - 1);
            detail.findViewById(R.id.top_footer_btn_home).performClick();
            // Returns home through the footer, so each round's badge is recomputed on a fresh
            // screen.
            home = next(detail);
        }
        assertBadge(home, 0);
    }
}
