/*
 * Runs the app's launch screen: it checks for a network connection, sets up a notification
 * channel, and starts a background task that registers the device for push messages and downloads
 * coupons, topics, top images, customer posts, stamp-card data and attribute definitions from the
 * shop API. The task then replaces the matching rows in local SQLite tables. Its steps run in a
 * fixed order because registration stores the device token that later requests read back from the
 * database. When the task ends, saved preference flags and a resource switch pick the next screen,
 * asking first for storage and camera permission when that switch is on. A static helper writes
 * downloaded bitmaps as JPEG files in app-private storage.
 */
package jp.welmetia.trendmake;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch activity whose work is split between onCreate, the inner getArticle task, and the
 * permission callback, which all end in the same choice between CustomerAttributeActivity and
 * HomeTopActivity.
 */
public class MainActivity extends Activity {

    /**
     * Request codes passed to requestPermissions so that onRequestPermissionsResult knows which
     * screen to open once the user answers: 20 leads to the home screen and 30 to the
     * customer-attribute screen.
     */
    public final int PERMISSON_REQUEST_HOME = 20;
    public final int PERMISSON_REQUEST_CUSTOMER = 30;

    /**
     * Push-messaging client created in onCreate; setRegisterId creates it again from the
     * application context if it is still null when the task runs.
     */
    private GoogleCloudMessaging gcm;
    private Context context;

    /**
     * Preferences file "check_flag" holding the booleans "isFirst" and "isSet" that steer
     * navigation; this class only reads them.
     */
    private SharedPreferences cheakPref;

    /**
     * Checks connectivity before anything else: with no active network, or one that exists but is
     * not connected, it shows a toast and finishes without starting the download task. A connected
     * network leads to channel setup, the download task, and a tap handler on the loading layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // チェック用
        cheakPref = getSharedPreferences( "check_flag", Context.MODE_PRIVATE);


        // 接続可能か判定
        ConnectivityManager con_man =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which is the first case
        // checked below.
        NetworkInfo net_info = con_man.getActiveNetworkInfo();
        String noNetworkMessage = getString(R.string.no_network_message);

        // The "!" suffix marks the no-network case, and the "!!" suffix further down marks a
        // network that is present but not connected, so the two toasts can be told apart.
        if (net_info == null){
            Toast toast = Toast.makeText(this, noNetworkMessage + "!", Toast.LENGTH_LONG);
            toast.show();
            finish();
            return;
        } else {
            if (net_info.isConnected()) {
                // 接続中
                // GCM登録
                context = getApplicationContext();
                // Kept in a field so the background task can reuse this instance in setRegisterId
                // instead of creating a new one.
                gcm = GoogleCloudMessaging.getInstance(this);
                // Android8の通知チャンネルの追加
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Notification channels exist only from API 26 onward, so older devices skip
                    // this step. Calling createNotificationChannel on every launch with the same
                    // id does not add a second channel.
                    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                    String channelid = getString(R.string.channel_id_default);
                    String channelname = getString(R.string.channel_name_default);
                    NotificationChannel channel = new NotificationChannel(channelid, channelname, NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableLights(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(channel);
                }

                // Each launch creates a new task instance, because an AsyncTask can be executed
                // only once. Any exception thrown while starting it ends the activity with the
                // generic error toast.
                try {
                    new getArticle(this).execute();
                } catch (Exception e) {
                    Toast toast = Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG);
                    toast.show();
                    finish();
                }
            } else {
                // 接続しているが、接続不可能
                Toast toast = Toast.makeText(this, noNetworkMessage + "!!", Toast.LENGTH_LONG);
                toast.show();
                finish();
                return;
            }
        }
        // Tapping the loading area runs the same navigation choice as onPostExecute without
        // waiting for the download. Unlike onPostExecute, the paths that need no permission here
        // start the next screen without calling finish.
        LinearLayout topLL = (LinearLayout) findViewById(R.id.loading);
        topLL.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // 初回起動フラグを見て、表示画面を分岐させる 必要なら Permission 処理をする
                String requestPermission = getString( R.string.request_permission_enable );
                // A resource value of "0" turns off the permission request; any other value goes
                // through RequestPermission.
                if( requestPermission.equals("0") ) {
                    // Both flags have defaults, so on a fresh install isFirst reads true and the
                    // customer-attribute screen opens. Later launches open the home screen only
                    // when isSet is true; otherwise the customer-attribute screen opens again.
                    if ( cheakPref.getBoolean("isFirst", true) ) {
                        Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                        startActivity(intent);
                    } else {
                        if ( cheakPref.getBoolean("isSet",false) ) {
                            Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                            startActivity(intent);
                        }
                    }
                } else {
                    // *** requestPermission 必要あり
                    if ( cheakPref.getBoolean("isFirst", true) ) {
                        // The branch name picked here decides which request code is used, and so
                        // which screen opens once permission is answered.
                        RequestPermission("Customer");
                    } else {
                        if ( cheakPref.getBoolean( "isSet",false ) ) {
                            RequestPermission("Home");
                        } else {
                            RequestPermission("Customer");
                        }
                    }
                }
            }
        });
    }

    // Permissionを取得したあと画面遷移
    private void RequestPermission( String branch ){
        // パミッションを取得
        int permissionChk1 = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int permissionChk2 = ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA );

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
        // permissions are granted. For example, granted storage plus denied camera gives 0 + -1 =
        // -1, and both permissions are requested again.
        if ( (permissionChk1 + permissionChk2) != PackageManager.PERMISSION_GRANTED ) {
            if ( branch.equals("Customer")) {
                // Only the request code differs between the two branches; the callback reads it to
                // choose the screen to open.
                ActivityCompat.requestPermissions( this,
                                                    new String[]{
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                    Manifest.permission.CAMERA
                                                                },
                                                    PERMISSON_REQUEST_CUSTOMER
                                                );
            } else {
                ActivityCompat.requestPermissions( this,
                                                    new String[]{
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                    Manifest.permission.CAMERA
                                                                 },
                                                    PERMISSON_REQUEST_HOME
                                                   );
            }
        } else {
            // Permission取得済み
            if ( branch.equals("Customer")) {
                // When both permissions are already granted, no dialog appears and the chosen
                // screen opens at once, with this activity finished.
                Intent intent = new Intent(this, CustomerAttributeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(this, HomeTopActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    // Permissionのコールバック
    @Override
    public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults) {
        // Denial does not block navigation: both outcomes open the screen tied to the request
        // code, and denial only adds a toast asking the user to enable the permissions.
        switch (requestCode) {
            case PERMISSON_REQUEST_HOME:
                // The sum test again means both results are PERMISSION_GRANTED (0 + 0). An empty
                // result array, which Android returns when the request is interrupted, goes to the
                // denied branch.
                if ( grantResults.length > 0 && grantResults[0]+grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                    // 取得できたとき
                    Intent intent = new Intent(this, HomeTopActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // 取得できないとき
                    Toast toast = Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(this, HomeTopActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            // Same handling as the home case, but leading to the customer-attribute screen.
            case PERMISSON_REQUEST_CUSTOMER:
                if ( grantResults.length > 0 && grantResults[0]+grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                    // 取得できたとき
                    Intent intent = new Intent(this, CustomerAttributeActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // 取得できないとき
                    Toast toast = Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG);
                    toast.show();
                    Intent intent = new Intent(this, CustomerAttributeActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the main menu resource so the items exist, even though onPrepareOptionsMenu below
     * keeps the menu from being shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it
        // is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    // メニューが開くたびに呼ばれる
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false tells Android not to display the options menu, so the inflated items are
        // never shown.
        super.onPrepareOptionsMenu(menu);
        return false;
    }

    // オプションメニューのアイテムが選択されたときに呼ばれる
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the default Activity behaviour.
        return super.onOptionsItemSelected(item);
    }

    // ファイルの保存
    public static final boolean saveImgLocalStorage(String filename, Bitmap bitmap, Context con) throws IOException {
        // Called from the download loops in doInBackground with a name such as "<post id>.jpg".
        // The bitmap is written into app-private storage, and the method returns whether compress
        // succeeded. A null bitmap or any stream failure is thrown as an IOException, which those
        // loops catch and log before moving on to the next image.
        boolean result;
        BufferedOutputStream fos = null;
        Bitmap bmp = null;

        // Content that is not an image decodes to null, and fails here like a failed download.
        if (bitmap == null) {
            throw new IOException("not an image: " + filename);
        }
        try {
            // MODE_PRIVATE replaces any existing file with the same name, so fetching a post again
            // overwrites its earlier image.
            fos = new BufferedOutputStream(con.openFileOutput(filename, Context.MODE_PRIVATE));
            // The bitmap is compressed from a mutable ARGB_8888 copy, not from the decoded bitmap
            // itself; the copy is recycled in the finally block.
            bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            // A quality of 100 keeps the most JPEG detail; compress returns false if the bitmap
            // could not be written to the stream.
            result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } finally {
            // Frees the copy's pixel memory whether or not compress threw.
            if( bmp != null ){
                bmp.recycle();
            }
            // If openFileOutput threw, fos is still null and close raises an exception; that is
            // swallowed here along with any close failure, so the original exception is the one
            // that reaches the caller.
            try{
                fos.close();
            }catch(Exception e){
            }
        }
        return result;
    }

    // ショートカットの作成
    private void makeShortCut() {
        // Builds a launcher broadcast that adds a home-screen shortcut which reopens this
        // activity, using the short app name and the launcher icon. The "duplicate" extra set to
        // false asks the launcher not to add a second copy.
        Intent shortCutIntent = new Intent(Intent.ACTION_VIEW);
        shortCutIntent.setClassName(this, MainActivity.class.getName());

        Intent intent = new Intent();
        // アプリを起動するIntent
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortCutIntent);
        // ショートカットファイル名
        String shortcutName = getResources().getString(R.string.app_name_short);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        // アイコン
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        // This action string belongs to the legacy launcher shortcut broadcast; only launchers
        // that listen for it act on it.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // 重複したショートカットを作らない
        intent.putExtra("duplicate", false);
        // ショートカットを作成通知を送る
        sendBroadcast(intent);
    }
    // ********************************** 最新情報などを取得 **********************************
    public class getArticle extends AsyncTask<String,Void,String> {
        /**
         * Background task that fetches every data set in order, keeps the parsed values in the
         * parallel arrays below, and writes them all to SQLite before handing control back to
         * onPostExecute for navigation. The progress dialog is created in onPreExecute and
         * dismissed in onPostExecute or onCancelled.
         */
        public ProgressDialog m_ProgressDialog = null;
        /**
         * Receives the registration outcome text built in setRegisterId, either the registration
         * id message or the IOException message.
         */
        private String errorMessage = "";
        private boolean stopFlag = false;
        private MainActivity mainActivity;

        /**
         * Coupon columns, filled by setArticleArray for the coupon type; entries at the same index
         * describe the same post. Only coupons carry the use, list-title and repletion values.
         */
        private String[] couponIdArray;
        private String[] couponTitleArray;
        private String[] couponContentArray;
        private String[] couponUseArray;
        private String[] couponSlugArray;
        private String[] couponImageArray;
        private String[] couponPostDateArray;
        private String[] couponStartArray;
        private String[] couponEndArray;
        private String[] couponPostTitleArray;
        private String[] couponRepletionArray;

        /**
         * Top-image columns, at most five entries because of the cap in setArticleArray;
         * imageUseArray is never assigned.
         */
        private String[] imageIdArray;
        private String[] imageTitleArray;
        private String[] imageContentArray;
        private String[] imageUseArray;
        private String[] imageSlugArray;
        private String[] imageImageArray;
        private String[] imagePostDateArray;
        private String[] imageStartArray;
        private String[] imageEndArray;

        /**
         * Topic (news) columns; also filled for any type value that matches none of the other
         * three types.
         */
        private String[] newsIdArray;
        private String[] newsTitleArray;
        private String[] newsContentArray;
        private String[] newsUseArray;
        private String[] newsSlugArray;
        private String[] newsImageArray;
        private String[] newsPostDateArray;
        private String[] newsStartArray;
        private String[] newsEndArray;

        /**
         * Customer-post columns; these posts are fetched with the device token so the server can
         * tailor them.
         */
        private String[] customerIdArray;
        private String[] customerTitleArray;
        private String[] customerContentArray;
        private String[] customerUseArray;
        private String[] customerImageArray;
        private String[] customerPostDateArray;
        private String[] customerStartArray;
        private String[] customerEndArray;

        /**
         * Stamp-card cells from setStampArray, one entry per cell at the same index in every
         * array.
         */
        private String[] stampNoArray;
        private String[] stampRowArray;
        private String[] stampColumnArray;
        private String[] stampGetFlagArray;
        private String[] stampUseFlagArray;
        private String[] stampUseDisplayArray;
        private String[] stampShopNoArray;
        /**
         * Stays "0" unless setStampPoint finds at least one entry in the response.
         */
        private String stampActivePoint = "0";

        /**
         * Attribute definitions from setAttributeInfo, one entry per attribute.
         */
        private String[] AttributeBaseIdArray;
        private String[] AttributeTypeArray;
        private String[] AttributeKeyArray;
        private String[] AttributeNameArray;
        /**
         * Selectable options flattened across all attributes; each option carries its own
         * attribute key, so it is linked to its attribute by key, not by index.
         */
        private String[] OptionKeyArray;
        private String[] OptionValueArray;
        private String[] OptionNameArray;
        private String customerInfoSex;
        private String customerInfoName;

        /**
         * Customer attribute values from setCustomerInfo; the first two entries are always the
         * name and sex rows that the method adds itself.
         */
        private String[] customerAttributeKeyArray;
        private String[] customerAttributeNameArray;
        private String[] customerAttributeTypeArray;
        private String[] customerAttributeValueArray;

        private Drawable[] postImageDrawable;

        /**
         * Stores the activity it was created for; the other members reach the activity through
         * MainActivity.this.
         */
        public getArticle( MainActivity mainActivity ){
            this.mainActivity = mainActivity;
        }

        /**
         * The dialog cannot be cancelled, so the user waits on this screen until every fetch in
         * doInBackground has finished.
         */
        @Override
        protected void onPreExecute() {
            //　ProgressDialogを生成し、プログレスダイアログを表示
            m_ProgressDialog = new ProgressDialog(MainActivity.this);
            String loadingMessage = getString(R.string.loading_message);
            m_ProgressDialog.setMessage(loadingMessage);
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
        }
        /**
         * Runs the fetch steps one after another, then clears and refills each local table from
         * the arrays they produced. Each fetch sits in a loop that calls it again as long as it
         * throws, so later steps start only after the earlier one has returned. Registration must
         * come first because the customer, stamp and attribute-value requests read the token it
         * stores.
         */
        @Override
        protected String doInBackground(String... params){
            // 各取得処理は例外が出なくなるまで繰り返す
            boolean isNetworkError = true;

            // Retry pattern used for every step: the flag is cleared before the call and set again
            // only when the call throws, so the loop ends after the first call that returns
            // normally. An empty or failed HTTP response does not count as an error, because the
            // fetch methods catch JSON failures themselves.
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setRegisterId();
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            // Type ids come from string resources and must be integers, or parseInt throws. The
            // parse sits outside the retry loops, so a bad value stops the task.
            String typeCoupon = getString(R.string.type_coupon);
            int couponType = Integer.parseInt( typeCoupon );

            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setArticleArray( couponType );
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            String typeTopics = getString(R.string.type_topics);
            int topicsType = Integer.parseInt( typeTopics );

            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setArticleArray( topicsType );
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            String typeTopImage = getString(R.string.type_top_image);
            int topImageType = Integer.parseInt( typeTopImage );

            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setArticleArray( topImageType );
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            String typeCustomer = getString(R.string.type_customer);
            int customerType = Integer.parseInt( typeCustomer );

            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setArticleArray( customerType );
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            // Stamp cells, the point total, attribute definitions and customer values are fetched
            // after the articles, each with the same retry loop.
            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setStampArray();
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }
            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setStampPoint();
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }
            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setAttributeInfo();
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }
            isNetworkError = true;
            while (true) {
                if (!isNetworkError) {
                    break;
                }
                try {
                    isNetworkError = false;
                    setCustomerInfo();
                } catch (Exception e) {
                    isNetworkError = true;
                }
            }

            // 取得情報を書き込み
            SQLiteOpenHelper sqLiteOpenHelper = SQLiteDBHelper.getInstance( MainActivity.this );
            // The helper comes from SQLiteDBHelper.getInstance, and this one writable handle
            // serves all the deletes and inserts below.
            SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
            // Each article type is replaced as a whole: its old rows are deleted by type id, then
            // the fresh array is inserted. If the fetch returned nothing, the type ends up with no
            // rows.
            db.delete( "tblAppManasys", "type = " + typeCoupon ,null);
            if( couponTitleArray != null ) {
                for (int idx = 0; idx < couponTitleArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("type", typeCoupon);
                    record.put("post_id", couponIdArray[idx]);
                    record.put("post_title", couponTitleArray[idx]);
                    record.put("post_content", couponContentArray[idx]);
                    record.put("post_use", couponUseArray[idx]);
                    record.put("post_slug", couponSlugArray[idx]);
                    record.put("post_image", couponImageArray[idx]);
                    record.put("post_date", couponPostDateArray[idx]);
                    record.put("start", couponStartArray[idx]);
                    record.put("end", couponEndArray[idx]);
                    record.put("list_title", couponPostTitleArray[idx]);
                    record.put("repletion", couponRepletionArray[idx]);
                    // 挿入する
                    db.insert("tblAppManasys", null, record);
                }
            }
            // Downloads each coupon image and saves it under the coupon id. A failed download or a
            // response that does not decode as an image only logs the IOException and moves on to
            // the next coupon.
            for (int idx = 0; idx < couponTitleArray.length; idx++) {
                try {
                    URL imgUrl = new URL(couponImageArray[idx]);
                    HttpURLConnection httpConn =(HttpURLConnection)imgUrl.openConnection();
                    httpConn.setDoInput(true);
                    httpConn.connect();
                    InputStream inputStream = httpConn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    httpConn.disconnect();
                    // Files are named by post id, so a coupon fetched again overwrites its earlier
                    // image file.
                    MainActivity.saveImgLocalStorage( couponIdArray[idx] + ".jpg" , bitmap, MainActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Topics have no use, list-title or repletion values, so those columns are written as
            // empty strings.
            db.delete( "tblAppManasys","type = " + typeTopics, null);
            if( newsTitleArray != null ) {
                for (int idx = 0; idx < newsTitleArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("type", typeTopics);
                    record.put("post_id", newsIdArray[idx]);
                    record.put("post_title", newsTitleArray[idx]);
                    record.put("post_content", newsContentArray[idx]);
                    record.put("post_use", "");
                    record.put("post_slug", newsSlugArray[idx]);
                    record.put("post_image", newsImageArray[idx]);
                    record.put("post_date", newsPostDateArray[idx]);
                    record.put("start", newsStartArray[idx]);
                    record.put("end", newsEndArray[idx]);
                    record.put("list_title", "");
                    record.put("repletion", "");
                    // 挿入する
                    db.insert("tblAppManasys", null, record);
                }
            }
            // Top images are stored like topics and, unlike topics, also have their pictures
            // downloaded; there are at most five because setArticleArray caps this type.
            db.delete( "tblAppManasys","type = " + typeTopImage, null);
            if( imageTitleArray != null ) {
                for (int idx = 0; idx < imageTitleArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("type", typeTopImage);
                    record.put("post_id", imageIdArray[idx]);
                    record.put("post_title", imageTitleArray[idx]);
                    record.put("post_content", imageContentArray[idx]);
                    record.put("post_use", "");
                    record.put("post_slug", imageSlugArray[idx]);
                    record.put("post_image", imageImageArray[idx]);
                    record.put("post_date", imagePostDateArray[idx]);
                    record.put("start", imageStartArray[idx]);
                    record.put("end", imageEndArray[idx]);
                    record.put("list_title", "");
                    record.put("repletion", "");
                    // 挿入する
                    db.insert("tblAppManasys", null, record);
                }
                // Same download-and-save loop as for coupons, keyed by the top-image post id.
                for (int idx = 0; idx < imageTitleArray.length; idx++) {
                    try {
                        URL imgUrl = new URL(imageImageArray[idx]);
                        HttpURLConnection httpConn =(HttpURLConnection)imgUrl.openConnection();
                        httpConn.setDoInput(true);
                        httpConn.connect();
                        InputStream inputStream = httpConn.getInputStream();
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        httpConn.disconnect();
                        MainActivity.saveImgLocalStorage( imageIdArray[idx] + ".jpg", bitmap, MainActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Customer posts also carry no slug, so that column is written empty as well.
            db.delete( "tblAppManasys","type = " + typeCustomer, null);
            if( customerTitleArray != null ) {
                for (int idx = 0; idx < customerTitleArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("type", typeCustomer);
                    record.put("post_id", customerIdArray[idx]);
                    record.put("post_title", customerTitleArray[idx]);
                    record.put("post_content", customerContentArray[idx]);
                    record.put("post_use", "");
                    record.put("post_slug", "");
                    record.put("post_image", customerImageArray[idx]);
                    record.put("post_date", customerPostDateArray[idx]);
                    record.put("start", customerStartArray[idx]);
                    record.put("end", customerEndArray[idx]);
                    record.put("list_title", "");
                    record.put("repletion", "");
                    // 挿入する
                    db.insert("tblAppManasys", null, record);
                }
            }
            // An empty where clause deletes every row, so the stamp table holds only this run's
            // cells.
            db.delete( "tblAppManasysStampTable","", null);
            // 登録日時を取得
            Date date = new Date();
            // One timestamp, such as "2024/01/31 09:05:00" in this pattern, is shared by every
            // stamp row and the point row written in this pass.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String registerDate = sdf.format(date);
            if( stampNoArray != null ) {
                for (int idx = 0; idx < stampNoArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("stamp_no", stampNoArray[idx]);
                    record.put("table_row", stampRowArray[idx]);
                    record.put("table_column", stampColumnArray[idx]);
                    record.put("get_flag", stampGetFlagArray[idx]);
                    record.put("use_flag", stampUseFlagArray[idx]);
                    record.put("use_display", stampUseDisplayArray[idx]);
                    record.put("shop_no", stampShopNoArray[idx]);
                    record.put("register_date", registerDate);
                    // 挿入する
                    db.insert("tblAppManasysStampTable", null, record);
                }
                // The point table is cleared and given exactly one row holding stampActivePoint.
                db.delete( "tblAppManasysStampPoint","", null);
                ContentValues record = new ContentValues();
                record.put("stamp_point", stampActivePoint);
                record.put("register_date", registerDate);
                // 挿入する
                db.insert("tblAppManasysStampPoint", null, record);
            }
            // The attribute definitions, their options and the customer values below are each
            // replaced as whole tables.
            db.delete( "tblAppManasysAttributeList","", null);
            if( AttributeBaseIdArray != null ) {
                for (int idx = 0; idx < AttributeBaseIdArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("attribute_base_id", AttributeBaseIdArray[idx] );
                    record.put("attribute_type", AttributeTypeArray[idx]);
                    record.put("attribute_key", AttributeKeyArray[idx]);
                    record.put("attribute_name", AttributeNameArray[idx]);
                    // 挿入する
                    db.insert("tblAppManasysAttributeList", null, record);
                }
            }
            // Every option row keeps the attribute_key it came with, so it can be matched to its
            // attribute row by key.
            db.delete( "tblAppManasysAttributeSelectOption","", null);
            if( OptionKeyArray != null ) {
                for (int idx = 0; idx < OptionKeyArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("attribute_key", OptionKeyArray[idx]);
                    record.put("option_value", OptionValueArray[idx]);
                    record.put("option_name", OptionNameArray[idx]);
                    // 挿入する
                    db.insert("tblAppManasysAttributeSelectOption", null, record);
                }
            }
            // Holds the name and sex rows first, followed by one row per entry in the customer's
            // attribute list.
            db.delete( "tblAppManasysCustomerInfo","", null);
            if( customerAttributeKeyArray != null ) {
                for (int idx = 0; idx < customerAttributeKeyArray.length; idx++) {
                    ContentValues record = new ContentValues();
                    record.put("attribute_key", customerAttributeKeyArray[idx]);
                    record.put("attribute_value", customerAttributeValueArray[idx]);
                    record.put("attribute_type", customerAttributeTypeArray[idx]);
                    record.put("attribute_name", customerAttributeNameArray[idx]);
                    // 挿入する
                    db.insert("tblAppManasysCustomerInfo", null, record);
                }
            }
            // The result is unused; onPostExecute ignores its argument.
            return null;
        }
        /**
         * Obtains a registration id for the project number from resources, sends it to the API's
         * register module, and stores it as the only row of tblAppManasysUser. Later requests read
         * it back through getUserDeviceToken. An IOException from registration skips both the send
         * and the store and leaves only the error text in errorMessage. The boolean result is not
         * read by doInBackground.
         */
        private boolean setRegisterId() {
            String msg;

            try {
                // GCMに登録(デバイストークンを取得する)
                if (gcm == null) {
                    // Falls back to the application context saved in onCreate when the field has
                    // not been set.
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                String SENDER_ID = getString(R.string.project_number);
                // register blocks until the push service answers or throws IOException, which is
                // why it runs on the background thread.
                String registrationId = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID = " + registrationId;

                // デバイストークンなどをJMAPIサーバーに送信
                String scheme = getString( R.string.http_scheme );
                String authority = getString( R.string.jm_api_domain );
                String path = getString( R.string.jm_api_path );
                String shop_id = getString( R.string.shop_id );
                String module = getString( R.string.module_register );
                String device_type = getString( R.string.device_type );

                Uri.Builder builder = new Uri.Builder();
                builder.scheme(scheme);
                builder.authority(authority);
                builder.path(path);
                builder.appendQueryParameter("shop_id", shop_id);
                builder.appendQueryParameter("module", module);
                builder.appendQueryParameter("device_token", registrationId);
                builder.appendQueryParameter("device_type", device_type);
                String uriStr = builder.toString();

                try {
                    URL url = new URL(uriStr);
                    HttpGetObject httpGetObject = new HttpGetObject(url);
                    // Only a successful connect leads to reading the body; a failed one is logged
                    // with the URL and does not stop the token being stored locally below.
                    if (httpGetObject.connect()) {
                        String repData = httpGetObject.getString();
                    } else {
                        Log.d( "http_connection_error", "接続エラーURL: " + url);
                    }
                } catch (MalformedURLException e) {
                }

                // Any database error here is swallowed, so the registration step still returns
                // normally and the retry loop does not repeat it.
                try {
                    SQLiteOpenHelper sqLiteOpenHelper = SQLiteDBHelper.getInstance(MainActivity.this);
                    SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
                    // Clearing the table before inserting keeps exactly one token row, which
                    // getUserDeviceToken relies on when it reads the latest row.
                    String deleteTable = "tblAppManasysUser";
                    db.delete(deleteTable, "", null);
                    // 登録日時を取得
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String registerDate = sdf.format(date);
                    ContentValues record = new ContentValues();
                    record.put( "device_token", registrationId   );
                    record.put( "register_date", registerDate    );
                    // 挿入する
                    db.insert("tblAppManasysUser", null, record);
                } catch (Exception e) {
                }


            } catch (IOException e) {
                // Only IOException is caught here; other exceptions pass to doInBackground, whose
                // loop then repeats the whole registration.
                msg = "Error :" + e.getMessage();
            }
            errorMessage = msg;
            // errorMessage is overwritten on each call, so it reflects the last attempt.
            return true;
        }

        // 記事の取得
        private boolean setArticleArray( int type ) {
            // typeの取得
            String typeCoupon = getString(R.string.type_coupon);
            // Fetches one article type and stores the decoded fields in the arrays for that type.
            // The type ids are read again here so that the incoming type can be mapped to its
            // module and target arrays. A connection failure leaves the response empty, the JSON
            // parse then fails inside this method, and the type gets empty arrays instead of an
            // exception.
            int couponType = Integer.parseInt( typeCoupon );
            String typeTopics = getString(R.string.type_topics);
            int topicsType = Integer.parseInt( typeTopics );
            String typeTopImage = getString(R.string.type_top_image);
            int topImageType = Integer.parseInt( typeTopImage );
            String typeCustomer = getString(R.string.type_customer);
            int customerType = Integer.parseInt( typeCustomer );

            // 値の取得（モジュールがちがうのみ）
            String scheme = getString( R.string.http_scheme );
            String authority = getString( R.string.jm_api_domain );
            String path = getString( R.string.jm_api_path );
            String shop_id = getString( R.string.shop_id );
            String device_type = getString( R.string.device_type );
            String moduleCoupon = getString( R.string.module_coupon );
            String moduleTopics = getString( R.string.module_topics );
            String moduleTopImage = getString( R.string.module_top_image );
            String moduleCustomer = getString( R.string.module_customer );

            // Device Token 取得
            String dvToken = getUserDeviceToken();

            // The module parameter selects the data set. Only the customer type also sends the
            // device token and device type, and any type id that matches none of the three named
            // types is requested as topics.
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", shop_id);
            if ( type == couponType ) {
                builder.appendQueryParameter("module", moduleCoupon);
            } else if ( type == topImageType ) {
                builder.appendQueryParameter("module", moduleTopImage);
            } else if ( type == customerType ) {
                builder.appendQueryParameter("module", moduleCustomer);
                // customer の時だけ deviceToken及びdeviceType送る
                builder.appendQueryParameter("device_token", dvToken );
                builder.appendQueryParameter("device_type", device_type );
            } else {
                builder.appendQueryParameter("module", moduleTopics);
            }
            String uriStr = builder.toString();

            // Stays empty if the connection fails, and the parse of an empty string then throws a
            // JSONException that is caught below.
            String repData = "";
            try {
                URL url = new URL(uriStr);
                HttpGetObject httpGetObject = new HttpGetObject(url);
                if (httpGetObject.connect()) {
                    repData = httpGetObject.getString();
                } else {
                    Log.d( "http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            List<String> postIdList = new ArrayList<String>();
            List<String> postTitleList = new ArrayList<String>();
            List<String> postContentList = new ArrayList<String>();
            List<String> postUseList = new ArrayList<String>();
            List<String> postSlugList = new ArrayList<String>();
            List<String> postImageList = new ArrayList<String>();
            List<String> postDateList = new ArrayList<String>();
            List<String> startList = new ArrayList<String>();
            List<String> endList = new ArrayList<String>();
            List<String> postPostTitleList = new ArrayList<String>();
            List<String> postRepletionList = new ArrayList<String>();

            try {
                // Expects a body like {"response":{"data":[{...},...]}}. A missing key or a value
                // that is not an object or array throws, which skips all remaining entries but
                // keeps those already added to the lists.
                JSONObject rootObject = new JSONObject(repData);
                JSONArray dataArraySource = rootObject.getJSONObject("response").getJSONArray("data");
                int numOfDataArray = dataArraySource.length();
                JSONObject[] dataArray = new JSONObject[numOfDataArray];

                // Every entry is copied first; the storing loop that follows stops after five
                // entries for the top-image type. For example, eight top images give five entries,
                // while eight coupons give eight.
                for (int idx=0; idx < numOfDataArray; idx++){
                    dataArray[idx] = dataArraySource.getJSONObject(idx);
                }
                // Postを格納（トップ画像は5件まで）
                for (int idx=0; idx < numOfDataArray && ( type != topImageType || idx < 5 ); idx++){
                    String postIdSorce = dataArray[idx].getString("post_id");
                    String postTitleSorce = dataArray[idx].getString("post_title");
                    String postContentSorce = dataArray[idx].getString("post_content");

                    String postUseSorce = "";
                    // getString throws when a key is missing, so "use", "coupon_post_title" and
                    // "repletion" are read only for coupons, the only type whose responses are
                    // expected to contain them.
                    if( type == couponType ) {
                        postUseSorce = dataArray[idx].getString("use");
                    }

                    String postSlugSorce = dataArray[idx].getString("slug");
                    String postImageSorce = dataArray[idx].getString("post_image");
                    String postDateSorce = dataArray[idx].getString("post_date");
                    String startSorce = dataArray[idx].getString("start");
                    String endSorce = dataArray[idx].getString("end");
                    String postPostTitleSorce = "";
                    if ( type == couponType ) {
                        postPostTitleSorce = dataArray[idx].getString("coupon_post_title");
                    }
                    String postRepletionSorce = "";
                    if ( type == couponType ) {
                        postRepletionSorce = dataArray[idx].getString("repletion");
                    }
                    try {
                        // Every field arrives URL-encoded and is decoded as UTF-8, so "%E3%81%82"
                        // becomes one character and "+" becomes a space. Each list gets one value
                        // per entry, keeping the lists aligned by index.
                        String tmpPostId  = URLDecoder.decode(postIdSorce, "utf-8");
                        postIdList.add(new String(tmpPostId));

                        String tmpPostTitle  = URLDecoder.decode(postTitleSorce, "utf-8");
                        postTitleList.add(new String(tmpPostTitle));

                        String tmpPostContent  = URLDecoder.decode(postContentSorce, "utf-8");
                        postContentList.add(new String(tmpPostContent));

                        if ( type == couponType ) {
                            String tmpPostUse = URLDecoder.decode(postUseSorce, "utf-8");
                            postUseList.add(new String(tmpPostUse));
                        }

                        String tmpPostSlug  = URLDecoder.decode(postSlugSorce, "utf-8");
                        postSlugList.add(new String(tmpPostSlug));

                        String tmpPostImage  = URLDecoder.decode(postImageSorce, "utf-8");
                        postImageList.add(new String(tmpPostImage));

                        String tmpPostDate  = URLDecoder.decode(postDateSorce, "utf-8");
                        postDateList.add(new String(tmpPostDate));

                        String tmpStart  = URLDecoder.decode(startSorce, "utf-8");
                        startList.add(new String(tmpStart));

                        String tmpEnd  = URLDecoder.decode(endSorce, "utf-8");
                        endList.add(new String(tmpEnd));

                        if ( type == couponType ) {
                            String tmpPostPostTitle  = URLDecoder.decode(postPostTitleSorce, "utf-8");
                            postPostTitleList.add(new String(tmpPostPostTitle));
                        }

                        if ( type == couponType ) {
                            String tmpPostRepletion = URLDecoder.decode(postRepletionSorce, "utf-8");
                            postRepletionList.add(new String(tmpPostRepletion));
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
            // Converting the lists to arrays gives zero-length arrays, not null, when nothing was
            // parsed, so the insert loops in doInBackground run zero times.
            String[] postIdArray = postIdList.toArray(new String[0]);
            String[] postTitleArray = postTitleList.toArray(new String[0]);
            String[] postContentArray = postContentList.toArray(new String[0]);
            // Only the coupon branch below stores these three arrays, so for every other type the
            // fifteen-slot default is discarded.
            String[] postUseArray = new String[15];
            if ( type == couponType ) {
                postUseArray = postUseList.toArray(new String[0]);
            }
            String[] postSlugArray = postSlugList.toArray(new String[0]);
            String[] postImageArray = postImageList.toArray(new String[0]);
            String[] postDateArray = postDateList.toArray(new String[0]);
            String[] startArray = startList.toArray(new String[0]);
            String[] endArray = endList.toArray(new String[0]);
            String[] postPostTitleArray = new String[15];
            if ( type == couponType ) {
                postPostTitleArray = postPostTitleList.toArray(new String[0]);
            }
            String[] postRepletionArray = new String[15];
            if ( type == couponType ) {
                postRepletionArray = postRepletionList.toArray(new String[0]);
            }

            // Each type's arrays replace the previous ones outright; fields of the other types are
            // left untouched.
            if( type == couponType ) {
                couponIdArray = postIdArray;
                couponTitleArray = postTitleArray;
                couponContentArray = postContentArray;
                couponUseArray = postUseArray;
                couponSlugArray = postSlugArray;
                couponImageArray = postImageArray;
                couponPostDateArray = postDateArray;
                couponStartArray = startArray;
                couponEndArray = endArray;
                couponPostTitleArray = postPostTitleArray;
                couponRepletionArray = postRepletionArray;
            } else if ( type == topImageType ) {
                imageIdArray = postIdArray;
                imageTitleArray = postTitleArray;
                imageContentArray = postContentArray;
                imageSlugArray = postSlugArray;
                imageImageArray = postImageArray;
                imagePostDateArray = postDateArray;
                imageStartArray = startArray;
                imageEndArray = endArray;
            } else if ( type == customerType ) {
                // 返って来ない場合のtest用データ (debug builds only)
                if (BuildConfig.DEBUG && postIdArray.length == 0) {
                    // In debug builds only, an empty customer response is given one fixed row
                    // instead, so the customer table ends up with one row rather than none.
                    postIdArray = new String[]{"1"};
                    postTitleArray = new String[]{"test"};
                    postContentArray = new String[]{"test"};
                    postImageArray = new String[]{"test"};
                    postDateArray = new String[]{"2015.06.11"};
                    startArray = new String[]{"2015.06.11"};
                    endArray = new String[]{"2015.06.11"};
                }

                // Customer posts keep no use or slug array, matching the empty columns written in
                // doInBackground.
                customerIdArray = postIdArray;
                customerTitleArray = postTitleArray;
                customerContentArray = postContentArray;
                customerImageArray = postImageArray;
                customerPostDateArray = postDateArray;
                customerStartArray = startArray;
                customerEndArray = endArray;
            } else {
                // The fallback branch covers topics and any unrecognised type id.
                newsIdArray = postIdArray;
                newsTitleArray = postTitleArray;
                newsContentArray = postContentArray;
                newsSlugArray = postSlugArray;
                newsImageArray = postImageArray;
                newsPostDateArray = postDateArray;
                newsStartArray = startArray;
                newsEndArray = endArray;
            }
            // Returns true on every path that finishes; failures show up only as empty arrays.
            return true;
        }

        // STAMPCARDの取得
        private boolean setStampArray() {
            // 値の取得
            String scheme = getString( R.string.http_scheme );
            // Fetches the stamp card for this device, with the table's column and row counts taken
            // from resources and results requested in ascending order, and stores one array entry
            // per returned cell. It handles failures the way setArticleArray does: empty or
            // malformed responses leave empty arrays.
            String authority = getString( R.string.jm_api_domain );
            String path = getString( R.string.jm_api_path );
            String shop_id = getString( R.string.shop_id );
            String module = getString( R.string.module_stamp_table );
            String device_type = getString( R.string.device_type );

            String dvToken = getUserDeviceToken();

            String column = getString(R.string.stamp_table_column);
            String row = getString(R.string.stamp_table_row);
            // Sent as the order parameter; "asc" asks the server for the cells in ascending order.
            String order = "asc";

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", dvToken);
            builder.appendQueryParameter("device_type", device_type);
            builder.appendQueryParameter("column", column);
            builder.appendQueryParameter("row", row);
            builder.appendQueryParameter("order", order);
            String uriStr = builder.toString();

            // Stays empty if the connection fails, and the JSON parse then leaves the stamp lists
            // empty.
            String repData = "";
            try {
                URL url = new URL(uriStr);
                HttpGetObject httpGetObject = new HttpGetObject(url);
                if (httpGetObject.connect()) {
                    repData = httpGetObject.getString();
                } else {
                    Log.d( "http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }


            List<String> stampNoList = new ArrayList<String>();
            List<String> stampRowList = new ArrayList<String>();
            List<String> stampColumnList = new ArrayList<String>();
            List<String> stampGetFlagList = new ArrayList<String>();
            List<String> stampUseFlagList = new ArrayList<String>();
            List<String> stampUseDisplayList = new ArrayList<String>();
            List<String> stampShopNoList = new ArrayList<String>();

            try {
                // Uses the same response.data array shape as the article fetch.
                JSONObject rootObject = new JSONObject(repData);
                JSONArray dataArraySource = rootObject.getJSONObject("response").getJSONArray("data");
                int numOfDataArray = dataArraySource.length();
                JSONObject[] dataArray = new JSONObject[numOfDataArray];

                for (int idx=0; idx < numOfDataArray; idx++){
                    dataArray[idx] = dataArraySource.getJSONObject(idx);
                }
                // Postを格納
                for (int idx=0; idx < numOfDataArray; idx++){
                    // Each cell must contain all seven keys; a missing key throws a JSONException
                    // that ends the loop and keeps only the cells before it.
                    String stampNo = dataArray[idx].getString("stamp_no");
                    String stampRow = dataArray[idx].getString("row");
                    String stampColumn = dataArray[idx].getString("column");
                    String stampGetFlag = dataArray[idx].getString("get_flag");
                    String stampUseFlag = dataArray[idx].getString("use_flag");
                    String stampUseDisplay = dataArray[idx].getString("use_display");
                    String stampShopNo = dataArray[idx].getString("shop_no");
                    try {
                        // Decoded in lockstep so that index i describes the same cell in every
                        // list.
                        String tmpStampNo  = URLDecoder.decode(stampNo, "utf-8");
                        stampNoList.add(new String(tmpStampNo));
                        String tmpStampRow  = URLDecoder.decode(stampRow, "utf-8");
                        stampRowList.add(new String(tmpStampRow));
                        String tmpStampColumn  = URLDecoder.decode(stampColumn, "utf-8");
                        stampColumnList.add(new String(tmpStampColumn));
                        String tmpStampGetFlag  = URLDecoder.decode(stampGetFlag, "utf-8");
                        stampGetFlagList.add(new String(tmpStampGetFlag));
                        String tmpStampUseFlag  = URLDecoder.decode(stampUseFlag, "utf-8");
                        stampUseFlagList.add(new String(tmpStampUseFlag));
                        String tmpStampUseDisplay  = URLDecoder.decode(stampUseDisplay, "utf-8");
                        stampUseDisplayList.add(new String(tmpStampUseDisplay));
                        String tmpStampShopNo  = URLDecoder.decode(stampShopNo, "utf-8");
                        stampShopNoList.add(new String(tmpStampShopNo));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    }
                }
            } catch (JSONException e) {
            }

            // The locals shadow the fields of the same name, which is why the assignments below
            // use this.
            String[] stampNoArray = stampNoList.toArray(new String[0]);
            String[] stampRowArray = stampRowList.toArray(new String[0]);
            String[] stampColumnArray = stampColumnList.toArray(new String[0]);
            String[] stampGetFlagArray = stampGetFlagList.toArray(new String[0]);
            String[] stampUseFlagArray = stampUseFlagList.toArray(new String[0]);
            String[] stampUseDisplayArray = stampUseDisplayList.toArray(new String[0]);
            String[] stampShopNoArray = stampShopNoList.toArray(new String[0]);

            // These arrays are never null after this call, so the stamp block in doInBackground
            // always runs and always rewrites the point row.
            this.stampNoArray = stampNoArray;
            this.stampRowArray = stampRowArray;
            this.stampColumnArray = stampColumnArray;
            this.stampGetFlagArray = stampGetFlagArray;
            this.stampUseFlagArray = stampUseFlagArray;
            this.stampUseDisplayArray = stampUseDisplayArray;
            this.stampShopNoArray = stampShopNoArray;
            return true;
        }

        // Device Token を取得
        private String getUserDeviceToken() {
            // Reads the token stored by setRegisterId. The result is "" if the table is empty or
            // any database error occurs, and the callers then send an empty device_token
            // parameter.
            String token = "";
            SQLiteDatabase sdb = null;
            Cursor cursor = null;
            try {
                // Opens the database through a new helper instead of the shared instance and
                // closes it in the finally block below.
                SQLiteOpenHelper sqLiteOpenHelper = new SQLiteDBHelper( MainActivity.this );
                sdb = sqLiteOpenHelper.getReadableDatabase();

                String where = "";

                try {
                    // An empty selection string adds no WHERE clause, so every row of the user
                    // table is returned.
                    cursor = sdb.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER, where, null, null, null, null);
                    while( cursor.moveToNext()) {
                        // Column index 1 of SQLiteDBHelper.COLUMN_LIST_USER holds the token; when
                        // there is more than one row, the last row read wins.
                        token = new String( cursor.getString(1));
                    }
                } catch( Exception e ) {
                } finally {
                    if ( cursor != null ) {
                        cursor.close();
                    }
                }
            } catch( Exception e ) {
            } finally {
                // Closing here releases this helper's connection; the cursor is closed first in
                // the inner finally block.
                if ( sdb != null ) {
                    sdb.close();
                }
            }
            // Stays "" when no row was found.
            return token;
        }

        // STAMPCARDポイントの取得
        private boolean setStampPoint() {
            // 値の取得
            String scheme = getString( R.string.http_scheme );
            // Requests this device's current stamp point total. The device token must already be
            // stored, or the request goes out with an empty token.
            String authority = getString( R.string.jm_api_domain );
            String path = getString( R.string.jm_api_path );
            String shop_id = getString( R.string.shop_id );
            String device_type = getString( R.string.device_type );
            String module = getString( R.string.module_stamp_points );

            String dvToken = getUserDeviceToken();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", dvToken);
            builder.appendQueryParameter("device_type", device_type);
            String uriStr = builder.toString();

            String repData = "";
            try {
                URL url = new URL(uriStr);
                HttpGetObject httpGetObject = new HttpGetObject(url);
                if (httpGetObject.connect()) {
                    repData = httpGetObject.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
            try {
                // Every entry is decoded, and each one overwrites stampActivePoint, so the last
                // entry's "stamp_points" is the value stored. With no entries the value keeps its
                // previous content, "0" on a fresh task.
                JSONObject rootObject = new JSONObject(repData);
                JSONArray dataArraySource = rootObject.getJSONObject("response").getJSONArray("data");
                int numOfDataArray = dataArraySource.length();
                JSONObject[] dataArray = new JSONObject[numOfDataArray];

                for (int idx = 0; idx < numOfDataArray; idx++) {
                    dataArray[idx] = dataArraySource.getJSONObject(idx);
                }
                // Postを格納
                for (int idx = 0; idx < numOfDataArray; idx++) {
                    String stampPoint = dataArray[idx].getString("stamp_points");
                    try {
                        String tmpStampPoint  = URLDecoder.decode(stampPoint, "utf-8");
                        stampActivePoint = tmpStampPoint;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }
            return true;
        }

        // Attributeの取得
        private boolean setAttributeInfo() {
            // 値の取得
            String scheme = getString( R.string.http_scheme );
            // Requests the shop's attribute definitions; no device data is sent, since the
            // definitions are the same for every customer.
            String authority = getString( R.string.jm_api_domain );
            String path = getString( R.string.jm_api_path );
            String shop_id = getString( R.string.shop_id );
            String module = getString( R.string.module_shop_attribute_info );

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            String uriStr = builder.toString();

            String repData = "";
            try {
                URL url = new URL(uriStr);
                HttpGetObject httpGetObject = new HttpGetObject(url);
                if (httpGetObject.connect()) {
                    repData = httpGetObject.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            List<String> attributeBaseIdList = new ArrayList<String>();
            List<String> attributeTypeList = new ArrayList<String>();
            List<String> attributeKeyList = new ArrayList<String>();
            List<String> attributeNameList = new ArrayList<String>();
            List<String> optionValueNameList = new ArrayList<String>();
            List<String> optionValueKeyList = new ArrayList<String>();
            List<String> optionValueValueList = new ArrayList<String>();

            try {
                JSONObject rootObject = new JSONObject(repData);
                // Unlike the other modules, data is an object here, and the list sits under
                // data.attribute_list.
                JSONArray dataArraySource = rootObject.getJSONObject("response").getJSONObject("data").getJSONArray("attribute_list");
                int numOfDataArray = dataArraySource.length();
                JSONObject[] dataArray = new JSONObject[numOfDataArray];

                for (int idx=0; idx < numOfDataArray; idx++){
                    dataArray[idx] = dataArraySource.getJSONObject(idx);
                }
                for (int idx=0; idx < numOfDataArray; idx++){
                    // Postを格納
                    String attributeBaseIdSorce = dataArray[idx].getString("attribute_base_id");
                    String attributeNameSorce = dataArray[idx].getString("attribute_name");
                    String attributeKeySorce = dataArray[idx].getString("attribute_key");
                    String attributeTypeSorce = dataArray[idx].getString("attribute_type");

                    // Each attribute must carry an "attribute_select_option" array, even an empty
                    // one; otherwise getJSONArray throws and the remaining attributes are skipped.
                    // For example, two attributes with three and two options give two attribute
                    // rows and five option rows.
                    JSONArray optionValueSource = dataArray[idx].getJSONArray("attribute_select_option");
                    int numOfOptionValue = optionValueSource.length();
                    JSONObject[] optionDataArray = new JSONObject[numOfOptionValue];

                    for (int ix=0; ix < numOfOptionValue; ix++) {
                        optionDataArray[ix] = optionValueSource.getJSONObject(ix);
                    }
                    for (int ix = 0; ix < numOfOptionValue; ix++) {
                        String optionValueNameSorce = optionDataArray[ix].getString("option_name");
                        String optionValueKeySorce = optionDataArray[ix].getString("attribute_key");
                        String optionValueValueSorce = optionDataArray[ix].getString("option_value");
                        try {
                            String optionValueNameTmp = URLDecoder.decode(optionValueNameSorce, "utf-8");
                            optionValueNameList.add(new String(optionValueNameTmp));
                            String optionValueKeyTmp = URLDecoder.decode(optionValueKeySorce, "utf-8");
                            optionValueKeyList.add(new String(optionValueKeyTmp));
                            String optionValueValueTmp = URLDecoder.decode(optionValueValueSorce, "utf-8");
                            optionValueValueList.add(new String(optionValueValueTmp));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    // The attribute's own fields are appended after its options, so if an option
                    // key is missing, the attribute itself is not recorded.
                    try {
                        String tmpAttributeBaseId = URLDecoder.decode(attributeBaseIdSorce, "utf-8");
                        attributeBaseIdList.add(new String(tmpAttributeBaseId));
                        String tmpAttributeType = URLDecoder.decode(attributeTypeSorce, "utf-8");
                        attributeTypeList.add(new String(tmpAttributeType));
                        String tmpAttributeKey = URLDecoder.decode(attributeKeySorce, "utf-8");
                        attributeKeyList.add(new String(tmpAttributeKey));
                        String tmpAttributeName = URLDecoder.decode(attributeNameSorce, "utf-8");
                        attributeNameList.add( new String(tmpAttributeName));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
            }

            // Options are not grouped per attribute; the stored attribute_key is the only link
            // back to their attribute.
            String[] attributeBaseIdArray = attributeBaseIdList.toArray(new String[0]);
            String[] attributeTypeArray = attributeTypeList.toArray(new String[0]);
            String[] attributeKeyArray = attributeKeyList.toArray(new String[0]);
            String[] attributeNameArray = attributeNameList.toArray(new String[0]);
            String[] optionValueKeyArray = optionValueKeyList.toArray(new String[0]);
            String[] optionValueValueArray = optionValueValueList.toArray(new String[0]);
            String[] optionValueNameArray = optionValueNameList.toArray(new String[0]);

            // Replaces all six arrays together, keeping definitions and options from the same
            // response.
            this.AttributeBaseIdArray = attributeBaseIdArray;
            this.AttributeTypeArray = attributeTypeArray;
            this.AttributeKeyArray = attributeKeyArray;
            this.AttributeNameArray = attributeNameArray;
            OptionKeyArray = optionValueKeyArray;
            OptionValueArray = optionValueValueArray;
            OptionNameArray = optionValueNameArray;
            return true;
        }

        // ユーザー属性の取得
        private boolean setCustomerInfo() {
            // 値の取得
            String scheme = getString( R.string.http_scheme );
            // Fetches this customer's saved values with the device token, reading only the first
            // element of data. A response with an empty data array throws at index 0, which leaves
            // all four arrays empty.
            String authority = getString( R.string.jm_api_domain );
            String path = getString( R.string.jm_api_path );
            String shop_id = getString( R.string.shop_id );
            String module = getString( R.string.module_customer_info );
            String device_type = getString( R.string.device_type );

            String dvToken = getUserDeviceToken();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", shop_id);
            builder.appendQueryParameter("module", module);
            builder.appendQueryParameter("device_token", dvToken);
            builder.appendQueryParameter("device_type", device_type);
            String uriStr = builder.toString();

            String repData = "";
            try {
                URL url = new URL(uriStr);
                HttpGetObject httpGetObject = new HttpGetObject(url);
                if (httpGetObject.connect()) {
                    repData = httpGetObject.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            List<String> attributeBaseIdList = new ArrayList<String>();
            List<String> attributeTypeList = new ArrayList<String>();
            List<String> attributeKeyList = new ArrayList<String>();
            List<String> attributeNameList = new ArrayList<String>();
            List<String> optionValueValueList = new ArrayList<String>();

            try {
                JSONObject rootObject = new JSONObject(repData);
                JSONArray dataArraySource = rootObject.getJSONObject("response").getJSONArray("data");

                // Only the first element is read; any further elements in data are ignored.
                JSONObject dataArray = dataArraySource.getJSONObject(0);

                // Postを格納
                String attributeSourceName = dataArray.getString("customer_name");
                String attributeSourceSex = dataArray.getString("sex");
                try {
                    String attributeSexTmp = URLDecoder.decode(attributeSourceSex, "utf-8");
                    String attributeNameTmp = URLDecoder.decode( attributeSourceName, "utf-8" );

                    // Name and sex are added as rows with an empty base id and types "0" and "1",
                    // ahead of the server's attribute list. With three listed attributes, the
                    // table therefore receives five rows.
                    attributeBaseIdList.add(new String());
                    attributeTypeList.add(new String("0"));
                    attributeKeyList.add(new String("customer_name"));
                    attributeNameList.add(new String("お名前"));
                    optionValueValueList.add(new String(attributeNameTmp));

                    attributeBaseIdList.add(new String());
                    attributeTypeList.add(new String("1"));
                    attributeKeyList.add(new String("sex"));
                    attributeNameList.add(new String("性別"));
                    optionValueValueList.add(new String(attributeSexTmp));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // If "attribute_list" is missing, the exception is caught below after the name and
                // sex rows were already added, so those two rows are still stored.
                JSONArray optionValueSource = dataArray.getJSONArray("attribute_list");
                int numOfOptionValue = optionValueSource.length();
                JSONObject[] optionDataArray = new JSONObject[numOfOptionValue];

                for (int ix=0; ix < numOfOptionValue; ix++) {
                    optionDataArray[ix] = optionValueSource.getJSONObject(ix);
                }
                for (int ix = 0; ix < numOfOptionValue; ix++) {
                    String attributeBaseIdSorce = optionDataArray[ix].getString("attribute_base_id");
                    String attributeNameSorce = optionDataArray[ix].getString("attribute_name");
                    String attributeKeySorce = optionDataArray[ix].getString("attribute_key");
                    String attributeTypeSorce = optionDataArray[ix].getString("attribute_type");
                    String attributeValueSorce = optionDataArray[ix].getString("attribute_value");

                    try {
                        String optionValueBaseIdTmp = URLDecoder.decode(attributeBaseIdSorce, "utf-8");
                        attributeBaseIdList.add(new String(optionValueBaseIdTmp));
                        String optionTypeTmp = URLDecoder.decode(attributeTypeSorce, "utf-8");
                        attributeTypeList.add(new String(optionTypeTmp));
                        String optionValueKeyTmp = URLDecoder.decode(attributeKeySorce, "utf-8");
                        attributeKeyList.add(new String(optionValueKeyTmp));
                        String optionValueNameTmp = URLDecoder.decode(attributeNameSorce, "utf-8");
                        attributeNameList.add(new String(optionValueNameTmp));
                        String optionValueValueTmp = URLDecoder.decode(attributeValueSorce, "utf-8");
                        optionValueValueList.add(new String(optionValueValueTmp));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {
            }

            // The four stored arrays grow in step, one entry per row, so the insert loop can index
            // them together.
            customerAttributeValueArray = optionValueValueList.toArray(new String[0]);
            customerAttributeTypeArray = attributeTypeList.toArray(new String[0]);
            customerAttributeKeyArray = attributeKeyList.toArray(new String[0]);
            customerAttributeNameArray = attributeNameList.toArray(new String[0]);

            return true;
        }

        /**
         * Runs on the UI thread after every fetch and every database write has finished. It closes
         * the dialog and applies the same first-launch and isSet rules as the tap handler,
         * finishing this activity when it navigates directly.
         */
        @Override
        protected void onPostExecute(String text){
            // ProgressDialogが表示されていたら消す
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing() ) {
                m_ProgressDialog.dismiss();
            }

            // 初回起動フラグを見て、表示画面を分岐させる 必要なら Permission 処理をする
            String requestPermission = getString( R.string.request_permission_enable );
            // On the permission path, finishing is left to RequestPermission or to the permission
            // callback.
            if( requestPermission.equals("0") ) {
                if ( cheakPref.getBoolean("isFirst", true) ) {
                    Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                    startActivity(intent);
                    // Finishing removes the launch screen, so pressing back from the next screen
                    // does not return to it.
                    finish();
                } else {
                    if ( cheakPref.getBoolean("isSet",false) ) {
                        Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(MainActivity.this, CustomerAttributeActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
            } else {
                // *** requestPermission 必要あり
                if ( cheakPref.getBoolean("isFirst", true) ) {
                    RequestPermission("Customer");
                } else {
                    if ( cheakPref.getBoolean( "isSet",false ) ) {
                        RequestPermission("Home");
                    } else {
                        RequestPermission("Customer");
                    }
                }
            }

        }

        /**
         * Dismisses the dialog if the task is cancelled, since onPostExecute does not run in that
         * case.
         */
        @Override
        protected void onCancelled(){
            super.onCancelled();
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing() ) {
                m_ProgressDialog.dismiss();
            }
        }
    }
}
