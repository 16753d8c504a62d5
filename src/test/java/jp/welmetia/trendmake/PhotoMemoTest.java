/*
 * Exercises the photo memo screens under Robolectric: the insert form, the list, the detail view,
 * the edit form and the multi-delete screen. Each test checks both the widgets and the row count
 * of the memo table in the app's SQLite database. Small helpers confirm dialogs, read text views,
 * fill and save a form, and build list rows through the adapter. save relies on the base class's
 * next() to build whichever screen the form started. One test checks that a zoomed photo survives
 * leaving and returning to both the insert and update screens; the other follows memos from
 * creation to deletion.
 */
package jp.welmetia.trendmake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoMemoTest extends ShopTestBase {
    /**
     * Presses the positive button of the latest alert dialog, then idles the main looper so work
     * posted by the click has run before the caller inspects any state.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Fills the title and memo fields, taps edit, confirms, and returns the screen the form
     * started: the list after an insert, or the detail view after an edit, as the callers below
     * expect.
     */
    private static Activity save(Activity form, String title, String memo) {
        ((TextView) form.findViewById(R.id.photo_record_name)).setText(title);
        ((TextView) form.findViewById(R.id.photo_record_text)).setText(memo);
        form.findViewById(R.id.edit).performClick();
        confirm();
        return next(form);
    }

    /**
     * Builds row i straight from the adapter with no view to recycle, so it does not depend on the
     * list having laid out any children.
     */
    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> names(Activity screen) {
        ListView list = screen.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.photo_record_name)).getText().toString());
        }
        return names;
    }

    /**
     * Counts rows in tblAppManasysMemo through the app's shared helper, which checks what was
     * stored without going through the UI.
     */
    private static long memos() {
        return DatabaseUtils.queryNumEntries(SQLiteDBHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase(), "tblAppManasysMemo");
    }

    /** Zooms the photo, leaves the screen and comes back: the zoomed photo is still drawable. */
    private static void zoomLeaveAndReturn(ActivityController<? extends Activity> screen) {
        screen.get().findViewById(R.id.attached_img).performClick();
        // Drives the lifecycle through pause, stop, restart and resume, so the checks below see
        // the screen after it comes back to the foreground.
        screen.pause().stop().restart().resume();
        ImageView zoomed = screen.get().findViewById(R.id.enlarged_img);
        assertEquals(View.VISIBLE, zoomed.getVisibility());
        // Drawing a recycled bitmap fails, so asserting it is not recycled shows the zoomed image
        // can still be drawn.
        assertFalse(((BitmapDrawable) zoomed.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void aPickedPhotoIsShownZoomedAgainAfterLeavingTheFormAndTheEditScreen() {
        ActivityController<PhotoRecordInsertActivity> insert =
                Robolectric.buildActivity(PhotoRecordInsertActivity.class).setup();
        // The form cannot read this content URI, so the expected result is the error toast rather
        // than an attached photo.
        insert.get().onActivityResult(0, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.google.android.apps.photos.content/0/1")));
        assertEquals(insert.get().getString(R.string.error_message), ShadowToast.getTextOfLatestToast());

        // Builds a file URI for a PNG under stubs, resolved against the working directory; its
        // string form later identifies the saved memo.
        Uri photo = Uri.fromFile(new File("stubs/api/top1.png").getAbsoluteFile());
        insert.get().onActivityResult(0, Activity.RESULT_OK, new Intent().setData(photo));
        zoomLeaveAndReturn(insert);
        insert.get().findViewById(R.id.enlarged_img).performClick();
        save(insert.get(), "Cut", "Short");

        // Finds the saved memo's id by its image path, which is stored as the URI string, so the
        // update screen can be opened for that memo through the card_id extra.
        String id = DatabaseUtils.stringForQuery(SQLiteDBHelper.getInstance(insert.get()).getReadableDatabase(),
                "SELECT _id FROM tblAppManasysMemo WHERE memo_img_path = ?", new String[] {photo.toString()});
        zoomLeaveAndReturn(Robolectric.buildActivity(PhotoRecordUpdateActivity.class,
                new Intent(insert.get(), PhotoRecordUpdateActivity.class).putExtra("card_id", id)).setup());
    }

    @Test
    public void memosAreAddedListedOpenedEditedAndDeleted() {
        Activity home = home();
        home.findViewById(R.id.top_footer_btn_photo_record).performClick();
        // The footer button reaches the insert form by way of another screen, so next is applied
        // twice.
        Activity insert = next(next(home));
        assertEquals(PhotoRecordInsertActivity.class, insert.getClass());
        // Saving with an empty title and memo shows the validation toast, and the following assert
        // shows nothing was written.
        insert.findViewById(R.id.edit).performClick();
        assertEquals(insert.getString(R.string.no_photo_record_description_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, memos());

        Activity list = save(insert, "Cut", "Short");
        list.findViewById(R.id.add).performClick();
        list = save(next(list), "Color", "Brown");
        // The list is newest first: Color was saved after Cut, so it comes first.
        assertEquals(Arrays.asList("Color", "Cut"), names(list));

        ListView rows = list.findViewById(R.id.listview);
        // Row 1 is Cut, given the order checked just above.
        rows.performItemClick(row(rows, 1), 1, 0);
        Activity detail = next(list);
        assertEquals("Cut", text(detail, R.id.photo_record_name));
        assertEquals("Short", text(detail, R.id.photo_record_text));
        detail.findViewById(R.id.edit).performClick();
        // Edit opens the edit form, and saving it returns to the detail view, which must show the
        // new values.
        detail = save(next(detail), "Perm", "Wavy");
        assertEquals("Perm", text(detail, R.id.photo_record_name));
        assertEquals("Wavy", text(detail, R.id.photo_record_text));

        detail.findViewById(R.id.top_footer_btn_photo_record).performClick();
        list = next(detail);
        // The edited memo keeps its place after Color.
        assertEquals(Arrays.asList("Color", "Perm"), names(list));
        rows = list.findViewById(R.id.listview);
        // A long press on row 0 (Color) asks for confirmation and then removes the row from this
        // same list, without starting a new screen.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 0), 0, 0);
        confirm();
        assertEquals(Arrays.asList("Perm"), names(list));

        // The delete button opens a selection screen. Selecting a row reveals its delete button,
        // and confirming removes the selected rows, finishes the screen and leaves the table
        // empty.
        list.findViewById(R.id.delete).performClick();
        Activity several = next(list);
        rows = several.findViewById(R.id.listview);
        rows.performItemClick(row(rows, 0), 0, 0);
        assertEquals(View.VISIBLE, several.findViewById(R.id.delete).getVisibility());
        several.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(several.isFinishing());
        assertEquals(0, memos());
    }
}
