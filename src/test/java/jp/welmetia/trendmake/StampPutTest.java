/*
 * Tests collecting a stamp by scanning a code. ZXing builds a QR bitmap, which is returned to
 * StampPutActivity as the camera result's "data" extra. The test then checks the toast and the
 * card shown next. The shop's code adds one stamp, and any other code leaves the card at zero.
 * points and cells are shared from StampUseTest.
 */
package jp.welmetia.trendmake;

import static jp.welmetia.trendmake.StampUseTest.cells;
import static jp.welmetia.trendmake.StampUseTest.points;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StampPutTest extends ShopTestBase {
    /** The shop's QR code as the camera app returns it: 4 px a module, with the quiet zone. */
    private static Bitmap qr(String text) throws Exception {
        // A requested size of 0 × 0 yields the encoder's smallest matrix, one pixel per module,
        // quiet zone included.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int w = m.getWidth() * 4, h = m.getHeight() * 4;
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Pixel i lies at x = i % w and y = i / w, and dividing each by 4 gives its module.
            // With w = 116, for example, pixel 500 is at x 36, y 4, which is module (9, 1).
            px[i] = m.get(i % w / 4, i / w / 4) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    /** From the card of a device with its profile set, collects with a camera picture of the text. */
    private static StampPutActivity collect(StampTableActivity card, String text) throws Exception {
        // Each test must start from an empty card.
        assertEquals("0", points(card));
        card.findViewById(R.id.stamp_bn_tameru).performClick();
        StampPutActivity put = next(card);
        // The put screen asks the camera for a picture, and the test answers that request with the
        // QR bitmap.
        Intent camera = shadowOf(put).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(put).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", qr(text)));
        waitUntil(put::isFinishing);
        return put;
    }

    private static StampTableActivity card() {
        Activity home = home();
        home.findViewById(R.id.top_footer_btn_stamp).performClick();
        return next(home);
    }

    @Test
    public void theShopsCodeAddsAStamp() throws Exception {
        StampPutActivity put = collect(card(), "SHOP-STAMP-0001");
        assertEquals(put.getString(R.string.stamp_put_ok), ShadowToast.getTextOfLatestToast());
        StampTableActivity card = next(put);
        assertEquals("1", points(card));
        // Only the first cell is collected, shown by its empty text.
        assertEquals("", cells(card).get(0));
        assertEquals(1, cells(card).stream().filter(String::isEmpty).count());
    }

    @Test
    public void anotherCodeLeavesTheCard() throws Exception {
        StampTableActivity card = card();
        StampPutActivity put = collect(card, "OTHER-SHOP-0001");
        assertEquals(put.getString(R.string.stamp_put_ng), ShadowToast.getTextOfLatestToast());
        // Reloads from the server to show that nothing was added there.
        StampTableActivity reloaded = StampUseTest.reload(card);
        assertEquals("0", points(reloaded));
        assertEquals(0, cells(reloaded).stream().filter(String::isEmpty).count());
    }
}
