/*
 * Opens the coupons from home and checks that three show. It then deletes the stored coupon rows
 * (type 0) and taps the header logo, checking that the reopened screen shows the same coupons
 * again and that the loading dialog is gone.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CouponTest extends ShopTestBase {
    private static void assertShowsTheCoupons(CouponActivity screen) {
        ViewPager pager = screen.findViewById(R.id.pager);
        // The title is read from the pager's first child page.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("カット料金10%OFF", ((TextView) pager.getChildAt(0).findViewById(R.id.coupon_title)).getText().toString());
    }

    @Test
    public void couponsShowAndTheLogoReloadsThemFromTheServer() throws Exception {
        HomeTopActivity home = home();
        home.findViewById(R.id.top_middle_btn_coupon).performClick();
        CouponActivity coupons = next(home);
        assertShowsTheCoupons(coupons);

        // With the type 0 rows deleted first, the reopened screen can show coupons only if the
        // logo tap fetched them again.
        SQLiteDBHelper.getInstance(coupons).getWritableDatabase().delete("tblAppManasys", "type = '0'", null);
        coupons.findViewById(R.id.header_logo).performClick();
        waitUntil(coupons::isFinishing);
        // The latest dialog must no longer be showing once the screen is finishing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        CouponActivity reopened = next(coupons);
        assertShowsTheCoupons(reopened);
        reloadWithTheServerStopped(reopened);
    }
}
