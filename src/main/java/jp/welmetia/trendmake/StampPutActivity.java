/*
 * Launches the camera on first creation and decodes a QR code from the returned thumbnail with
 * ZXing. A background task then sends the code's text to the stamp API, together with the device
 * token read from the local user table. A cancelled capture, a missing image or an unreadable code
 * ends the screen with a toast. An "ok" status replaces this activity's intent with one for
 * StampTableActivity and starts StampReloadAsyncTask; any other result finishes with a failure
 * toast.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * スタンプをためる: お店のQRコードをカメラで撮影し、そのコードをAPIに送る
 */
public class StampPutActivity extends Activity {
    /**
     * Request code matched in onActivityResult to tell this capture's result from any other.
     */
    public final int REQUEST_CAMERA = 40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // カメラで撮影（返ってくる縮小画像で読み取る）
        if (savedInstanceState == null) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // With no EXTRA_OUTPUT, the camera returns a small bitmap in the data extra. data can be
        // null on cancel, so it is checked before reading.
        Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
        if (resultCode != RESULT_OK || bitmap == null) {
            Toast.makeText(this, getString(R.string.stamp_put_cancel), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String code;
        try {
            // QRコードの読み取り
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One ARGB int per pixel, row by row with stride equal to width; for example, a
            // 160×120 thumbnail fills 19200 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // decode throws a ReaderException subclass when no QR code is found or it fails its
            // checks.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            code = new QRCodeReader().decode(binaryBitmap).getText();
        } catch (ReaderException e) {
            Toast.makeText(this, getString(R.string.stamp_put_no_code), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The code travels through the constructor; execute() passes no params, and doInBackground
        // ignores its varargs.
        new executePutStamp(code).execute();
    }

    /**
     * 非同期処理でAPIにスタンプのコードを送る
     */
    public class executePutStamp extends AsyncTask<String, Void, String> {
        public ProgressDialog m_ProgressDialog = null;
        private String code;
        private String stampStatus = "ng";

        public executePutStamp(String code) {
            this.code = code;
        }

        protected void onPreExecute() {
            m_ProgressDialog = new ProgressDialog(StampPutActivity.this);
            m_ProgressDialog.setMessage(getString(R.string.loading_message));
            // Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
            // dismisses it.
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(getString(R.string.http_scheme)).authority(getString(R.string.jm_api_domain)).path(getString(R.string.jm_api_path));
            uriBuilder.appendQueryParameter("shop_id", getString(R.string.shop_id));
            uriBuilder.appendQueryParameter("module", getString(R.string.module_stamp_put));
            // Reads the database on the worker thread as part of building the URL.
            uriBuilder.appendQueryParameter("device_token", getUserDeviceToken());
            uriBuilder.appendQueryParameter("device_type", getString(R.string.device_type));
            uriBuilder.appendQueryParameter("code", this.code);

            String jsonString = "";
            try {
                URL url = new URL(uriBuilder.toString());
                HttpGetObject httpConnect = new HttpGetObject(url);
                // When connect fails, jsonString stays empty, and parsing it throws JSONException.
                if (httpConnect.connect()) {
                    jsonString = httpConnect.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
            // 応答がないときやstatusがないときは "ng" のまま
            try {
                // Expects {"response":{"status":…}}; only the exact string "ok" counts as success
                // in onPostExecute.
                this.stampStatus = new JSONObject(jsonString).getJSONObject("response").getString("status");
            } catch (JSONException e) {
            }
            return this.stampStatus;
        }

        /**
         * ユーザーデバイストークン（最後の行）
         */
        private String getUserDeviceToken() {
            // Returns empty when the table has no rows or the read fails, and that empty token is
            // still sent.
            String userDeviceToken = "";
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                SQLiteDBHelper helper = new SQLiteDBHelper(StampPutActivity.this);
                db = helper.getReadableDatabase();
                // An empty selection returns all rows. The loop overwrites on each row, so with
                // two rows the second row's token is used.
                cursor = db.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER, "", null, null, null, null);
                while (cursor.moveToNext()) {
                    // Index 1 of COLUMN_LIST_USER is device_token.
                    userDeviceToken = cursor.getString(1);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return userDeviceToken;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses only a dialog that exists and is still showing.
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
            // Calling equals on the literal also handles a null result.
            if ("ok".equals(result)) {
                Toast.makeText(StampPutActivity.this, getString(R.string.stamp_put_ok), Toast.LENGTH_LONG).show();
                // スタンプを取り直し、その後は新しいスタンプカードを開く（StampReloadAsyncTaskは自分のIntentで再起動する）
                setIntent(new Intent(StampPutActivity.this, StampTableActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                new StampReloadAsyncTask(StampPutActivity.this).execute();
            } else {
                Toast.makeText(StampPutActivity.this, getString(R.string.stamp_put_ng), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
