/*
 * Checks the in-app web page screen opened from the home screen. It covers the URL the WebView
 * loads for the blog button and for the homepage footer tab, and that back, forward and refresh
 * reach the WebView. The open-in-browser button must ask for confirmation and then send an
 * ACTION_VIEW intent for the loaded page. The homepage tab is enabled on other pages but disabled
 * while its own page is showing.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebPageTest extends ShopTestBase {
    private static WebView web(HomePageActivity page) {
        return page.findViewById(R.id.webview);
    }

    @Test
    public void aHomeButtonOpensItsPageWithWorkingControls() {
        HomeTopActivity home = home();
        home.findViewById(R.id.top_middle_btn_blog).performClick();
        HomePageActivity page = next(home);
        String blog = home.getString(R.string.webview_url_blog), other = "http://localhost/other";
        assertEquals(blog, shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(page.findViewById(R.id.top_footer_btn_homepage).isEnabled());

        // The shadow keeps its own history list, and pushing two entries leaves the view on the
        // second. Back then lands on the blog URL, and forward returns to the other one.
        shadowOf(web(page)).pushEntryToHistory(blog);
        shadowOf(web(page)).pushEntryToHistory(other);
        page.findViewById(R.id.webview_back).performClick();
        assertEquals(blog, web(page).getUrl());
        page.findViewById(R.id.webview_forward).performClick();
        assertEquals(other, web(page).getUrl());
        page.findViewById(R.id.webview_refresh).performClick();
        // The shadow counts reload calls, so exactly one refresh must have reached the WebView.
        assertEquals(1, shadowOf(web(page)).getReloadInvocations());

        page.findViewById(R.id.webview_browser).performClick();
        // The dialog is confirmed with its positive button. The main looper is then idled so that
        // any posted work runs before the started activity is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(blog), browser.getData());
    }

    @Test
    public void theHomePageTabOpensTheShopSiteAndMarksItself() {
        HomeTopActivity home = home();
        home.findViewById(R.id.top_footer_btn_homepage).performClick();
        HomePageActivity page = next(home);
        assertEquals(home.getString(R.string.home_page_domain_real), shadowOf(web(page)).getLastLoadedUrl());
        // On its own page the homepage button is disabled, whereas on the blog page above it
        // stayed enabled.
        assertFalse(page.findViewById(R.id.top_footer_btn_homepage).isEnabled());
    }
}
