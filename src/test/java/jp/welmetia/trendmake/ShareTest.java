/*
 * Checks the home screen's share button for one app. With the package absent, only a toast appears
 * and no dialog opens. After the package is installed through the shadow package manager, a
 * confirmation dialog appears. Confirming starts an ACTION_SEND aimed at that package, with the
 * introduction URL in the text.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends ShopTestBase {
    @Test
    public void shareAsksThenSendsTheIntroductionOnlyToAnInstalledApp() {
        HomeTopActivity home = home();
        // The latest dialog before the tap, possibly null; assertSame below shows that the tap
        // opened none.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.friend_bn_twitter).performClick();
        assertEquals(home.getString(R.string.not_install_package), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(home.getPackageManager()).installPackage(twitter);
        home.findViewById(R.id.friend_bn_twitter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_message_twitter), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the activity started by the dialog button has been recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(home.getString(R.string.introduction_url)));
    }
}
