/*
 * Checks that home shows three top images in a pager with a measured height and three page dots,
 * that it moves to the next page after one slider interval, and that it shows the member number
 * from the customer API.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URLDecoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

public class HomeTest extends ShopTestBase {
    @Test
    public void homeShowsTheTopImagesAndTheMemberNumber() throws Exception {
        HomeTopActivity home = home();
        WrapContentViewPager pager = home.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // A positive height shows WrapContentViewPager measured its pages inside the scroll view.
        assertTrue(pager.getHeight() > 0);
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.pagecontrol)).getChildCount());
        // Idling the main looper for exactly sliderInterval moves the pager from page 0 to page 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(home.sliderInterval));
        assertEquals(1, pager.getCurrentItem());

        String answer = api("customer");
        String number = new JSONObject(answer).getJSONObject("response").getJSONArray("data")
                .getJSONObject(0).getString("post_title");
        // The API returns the number URL-encoded, so it is decoded before being compared with the
        // label.
        assertEquals("ユーザーID：" + URLDecoder.decode(number, "UTF-8"),
                ((TextView) home.findViewById(R.id.customer_id)).getText().toString());
    }
}
