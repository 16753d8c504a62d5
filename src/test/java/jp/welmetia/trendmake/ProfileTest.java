/*
 * Tests the customer profile form. A successful save sets isSet in the check_flag preferences,
 * shows the OK toast and hands off to the home screen, and reopening the form fills it from the
 * saved profile. A save that fails against a stopped server keeps the form open and leaves the
 * flag clear. A blank name is refused before any dialog appears. Dynamic attribute fields are
 * located by tag inside attribute_layout.
 */
package jp.welmetia.trendmake;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends ShopTestBase {
    /**
     * Reads the flag the app sets after a successful profile save; it is false when the flag was
     * never written.
     */
    private static boolean isSet() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("check_flag", Context.MODE_PRIVATE)
                .getBoolean("isSet", false);
    }

    @Test
    public void savedProfileOpensHomeAndFillsTheFormAgain() {
        // On a fresh install, launch() lands on the profile form, hence the cast.
        CustomerAttributeActivity form = (CustomerAttributeActivity) launch();
        ((EditText) form.findViewById(R.id.name)).setText("山田 花子");
        ((Spinner) form.findViewById(R.id.sex)).setSelection(1);
        ((EditText) form.findViewById(R.id.attribute_layout).findViewWithTag("nickname")).setText("はな");
        ((Spinner) form.findViewById(R.id.attribute_layout).findViewWithTag("trigger")).setSelection(2);
        form.findViewById(R.id.attribute_register).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        // The save finishes in the background, so this waits until the form closes.
        waitUntil(form::isFinishing);
        assertEquals(form.getString(R.string.dialog_message_customer_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeTopActivity.class, next(form).getClass());
        assertTrue(isSet());

        // Opened again, the form should show the values saved above.
        CustomerAttributeActivity again = open(CustomerAttributeActivity.class);
        assertEquals("山田 花子", ((EditText) again.findViewById(R.id.name)).getText().toString());
        assertEquals(1, ((Spinner) again.findViewById(R.id.sex)).getSelectedItemPosition());
        assertEquals("はな", ((EditText) again.findViewById(R.id.attribute_layout).findViewWithTag("nickname"))
                .getText().toString());
        assertEquals(2, ((Spinner) again.findViewById(R.id.attribute_layout).findViewWithTag("trigger"))
                .getSelectedItemPosition());
    }

    @Test
    public void aFailedUpdateKeepsTheFormAndAProfileThatFailedToLoadOpensEmpty() throws Exception {
        CustomerAttributeActivity form = (CustomerAttributeActivity) launch();
        ((EditText) form.findViewById(R.id.name)).setText("山田 花子");
        // Stops the server so the save request fails. The finally block restarts it, so later
        // tests still have a server even if the wait times out.
        stopServer();
        try {
            form.findViewById(R.id.attribute_register).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
            waitUntil(() -> form.getString(R.string.dialog_message_customer_ng).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            startServer();
        }
        // After the failure, the form stays open and the profile flag stays clear.
        assertFalse(form.isFinishing());
        assertFalse(isSet());

        // A launch whose fetch of the saved profile failed leaves its local copy empty.
        SQLiteDBHelper.getInstance(form).getWritableDatabase().delete("tblAppManasysCustomerInfo", null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("check_flag", Context.MODE_PRIVATE).edit()
                .putBoolean("isSet", true).commit();
        CustomerAttributeActivity again = open(CustomerAttributeActivity.class);
        assertEquals("", ((EditText) again.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void anEmptyNameIsRefused() {
        CustomerAttributeActivity form = open(CustomerAttributeActivity.class);
        ((EditText) form.findViewById(R.id.name)).setText("  ");
        form.findViewById(R.id.attribute_register).performClick();
        assertEquals(form.getString(R.string.dialog_message_customer_no), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(form.isFinishing());
        assertFalse(isSet());
    }
}
