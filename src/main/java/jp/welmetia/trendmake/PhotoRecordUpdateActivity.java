/*
 * Edits one existing photo record, read from the tblAppManasysMemo table by the _ID passed in the
 * "card_id" extra, and writes the edited title, text, image path and today's date back to it after
 * the user confirms. The image being edited travels through the "photo_gallery" key of the
 * app-wide "Gallery" preferences. onCreate seeds that key with the record's own path,
 * onActivityResult replaces it with a picked or captured image, and onRestart puts the record's
 * path back if the key is empty. The save handler and onDestroy remove it. setResizeBitmap builds
 * the thumbnail and setEnlargedBitmap builds the full-screen view, both turned by the angle from
 * rotationForImage. The bitmaps live in the shared img and enlarged_img fields, which are recycled
 * in onStop and before each new decode.
 */
package jp.welmetia.trendmake;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PhotoRecordUpdateActivity extends AppBaseActivity {

    private static final int REQUEST_GALLERY = 0;
    /**
     * Request code for the storage and camera permission request made in CameraStartup;
     * onRequestPermissionsResult ignores any other code.
     */
    public final int PERMISSON_REQUEST = 20;

    /* リクエストコード */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE= 0;

    ImageView topAttachedImg;
    ImageView enlargedImg;
    /**
     * True while the enlarged image covers the form. The back button closes the enlarged view
     * instead of leaving while it is true, and onRestart decodes the enlarged bitmap again.
     */
    boolean imgZoomFlag = false;

    LinearLayout photoRecordLayout;
    LinearLayout photoRecordMidashi;
    LinearLayout articleLayout;

    /**
     * Set from the "card_id" extra and used as the only whereArg of both the query and the update,
     * and passed on to the detail screen.
     */
    String photo_record_id;  //写真記録のID
    String name;          //写真記録のTitle
    String photo_record_text;      //写真記録の内容
    String photo_record_img_path;      //画像のPath
    String photo_record_date;         //作成日
    /**
     * Filled by CameraStartup with the folder path plus the timestamped file name that the camera
     * is asked to write.
     */
    String imgPath;

    /**
     * Size of articleLayout taken when the thumbnail is tapped; onRestart reuses it to rebuild the
     * enlarged bitmap without measuring again.
     */
    int layout_height;
    int layout_width;

    /**
     * Uri string of the last picked or captured image. It starts empty and onActivityResult copies
     * it into the "photo_gallery" key.
     */
    private String memoImgPathStr;

    /**
     * Thumbnail bitmap. setResizeBitmap recycles it and assigns a new one, and onStop recycles it
     * and sets it to null.
     */
    private Bitmap img;      // 画像ファイル
    private Bitmap enlarged_img;      // 画像ファイル

    /**
     * Pixel size of the default photo drawable, measured in onCreate. It is the box that
     * setResizeBitmap fits every thumbnail into.
     */
    int photo_width, photo_height;

    private LinearLayout mainLayout;
    private InputMethodManager inputMethodManager;

    /** 写真 */
    private SharedPreferences photopref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_record_insert);

        topicsInfoSetting();

        // Touches on the insert layout hide the soft keyboard of the focused view and are consumed
        // by returning true.
        LinearLayout layout = (LinearLayout) findViewById(R.id.insert_layout);

        /** タッチリスナーの登録 **/
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                return true;
            }
        });

        /* MAIN Layout */
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);

        /** キーボードコントロール **/
        inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        topAttachedImg = (ImageView) findViewById(R.id.attached_img);
        enlargedImg = (ImageView) findViewById(R.id.enlarged_img);

        photoRecordLayout = (LinearLayout) findViewById(R.id.photo_record);
        photoRecordMidashi = (LinearLayout) findViewById(R.id.photo_record_midashi);

        articleLayout = (LinearLayout) findViewById(R.id.article_layout);

        /** Bitmapのサイズを取得 **/
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight and allocates
        // no pixels.
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default, opt);

        photo_width = opt.outWidth;
        photo_height = opt.outHeight;

        memoImgPathStr = "";

        photo_record_id = getIntent().getStringExtra("card_id");
        // Fills name, photo_record_img_path, photo_record_text and photo_record_date, which the
        // form setup below needs, so this call must come before it.
        getPhotoRecordDetail(photo_record_id);

        //Save image Path
        SharedPreferences sharedPref = getSharedPreferences("Gallery",MODE_PRIVATE);
        // The key is written and then read straight back, so path holds whatever the key now
        // stores, and the click, save and back handlers all see the record's image until a new one
        // is picked.
        sharedPref.edit().putString("photo_gallery", photo_record_img_path).commit();
        String path = sharedPref.getString("photo_gallery","");

        ((EditText) findViewById(R.id.photo_record_name)).setText(name);
        ((EditText) findViewById(R.id.photo_record_text)).setText(photo_record_text);
        // setResizeBitmap returns null when nothing could be decoded. The default drawable is
        // shown then, and the hint views keep their layout defaults.
        img = setResizeBitmap(path);

        if(img == null){
            img = BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default);

        }else{
            ((TextView) findViewById(R.id.touch_enlarged)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.photo_record_txt_img)).setVisibility(View.GONE);
        }

        topAttachedImg.setImageBitmap(img);

        // Opens the enlarged view. The layout size is read at tap time, when the views have
        // already been measured, and gives the height the full-size bitmap is fitted to.
        topAttachedImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** pathがない場合は無処理 **/
                SharedPreferences sharedPref = getSharedPreferences("Gallery",MODE_PRIVATE);
                String path = sharedPref.getString("photo_gallery","");

                // An empty key means there is no image, so a tap on the default picture does
                // nothing.
                if(path.equals("")){
                    return;
                }

                layout_width = articleLayout.getWidth();
                layout_height = articleLayout.getHeight();

                enlarged_img = setEnlargedBitmap(path, layout_width, layout_height);
                if(enlarged_img != null) {
                    enlargedImg.setImageBitmap(enlarged_img);

                    photoRecordLayout.setVisibility(View.GONE);
                    photoRecordMidashi.setVisibility(View.GONE);

                    // Hides the form and darkens the area behind the enlarged image. Both steps
                    // run only when a bitmap was decoded.
                    articleLayout.setBackgroundColor(Color.parseColor("#333333"));
                    enlargedImg.setVisibility(View.VISIBLE);
                    imgZoomFlag = true;
                }
            }
        });

        enlargedImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                photoRecordLayout.setVisibility(View.VISIBLE);
                photoRecordMidashi.setVisibility(View.VISIBLE);
                // The leading 00 byte is the alpha value, so the background becomes fully
                // transparent again.
                articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
                enlargedImg.setVisibility(View.GONE);
                imgZoomFlag = false;
            }

        });

        ImageView saveBtn = (ImageView) findViewById(R.id.save_btn);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The save button does not save. It opens the chooser for a camera or gallery
                // image, and the chosen image only reaches the table through the edit button.
                CameraStartup();

            }
        });

        // 修正
        TextView edit = (TextView)findViewById(R.id.edit);
        // The edit button only saves when the title is not blank after trimming, and even then
        // only after the user confirms in a dialog.
        edit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText et = (EditText) findViewById(R.id.photo_record_name);

                //タイトルがない場合
                if((et.getText().toString().trim()).equals("")){

                    String msg = getString(R.string.no_photo_record_description_message);
                    Toast.makeText(PhotoRecordUpdateActivity.this, msg, Toast.LENGTH_LONG).show();

                }else {

                    AlertDialog.Builder ad = new AlertDialog.Builder(PhotoRecordUpdateActivity.this);
                    ad.setTitle(getString(R.string.app_name));

                    ad.setMessage("入力した内容に変更しますか？");
                    String okStr = getString(R.string.dialog_ok);
                    String ngStr = getString(R.string.dialog_ng);


                    ad.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            String str_title = ((EditText) findViewById(R.id.photo_record_name)).getText().toString().trim();

                            //Save image Path
                            SharedPreferences sharedPref = getSharedPreferences("Gallery", MODE_PRIVATE);
                            // Either the record's original path from onCreate or the image picked
                            // in this session through onActivityResult.
                            String photo_gallery = sharedPref.getString("photo_gallery", "");

                            String str_article = ((EditText) findViewById(R.id.photo_record_text)).getText().toString();

                            Date dt = new Date();
                            // The register date is overwritten with today, written as a four-digit
                            // year, month and day joined by dots.
                            String todayFmt = new SimpleDateFormat("yyyy.MM.dd").format(dt);

                            SQLiteDBHelper photoRecordDBHelper = SQLiteDBHelper.getInstance(PhotoRecordUpdateActivity.this);
                            SQLiteDatabase photoRecordDB = photoRecordDBHelper.getWritableDatabase();

                            String[] whereArgs;

                            whereArgs = new String[] { photo_record_id };

                            ContentValues values = new ContentValues();

                            values.put("memo_title", str_title);//(タイトル)
                            values.put("memo_img_path", photo_gallery);//(画像)
                            values.put("memo_text", str_article);//(内容）
                            values.put("memo_register_date", todayFmt);

                            // 写真記録を更新
                            photoRecordDB.update("tblAppManasysMemo", values, BaseColumns._ID + "=?", whereArgs);

                            //Save image Path
                            sharedPref.edit().remove("photo_gallery").commit();

                            // This screen finishes and a new detail screen opens for the same id,
                            // so the detail shows the updated row.
                            finish();
                            Toast.makeText(PhotoRecordUpdateActivity.this, "変更しました", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(PhotoRecordUpdateActivity.this, PhotoRecordDetailActivity.class);
                            intent.putExtra("card_id", photo_record_id);
                            startActivity(intent);

                        }
                    });

                    ad.setNegativeButton(ngStr, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            //何も処理しない

                        }
                    });

                    ad.create().show();

                }
            }
        });

        // 戻る
        TextView back = (TextView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The first press only leaves the enlarged view. A second press runs the discard
                // check below.
                if (imgZoomFlag) {

                    photoRecordLayout.setVisibility(View.VISIBLE);
                    photoRecordMidashi.setVisibility(View.VISIBLE);
                    articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
                    enlargedImg.setVisibility(View.GONE);

                    imgZoomFlag = false;

                } else {

                    String title = ((EditText) findViewById(R.id.photo_record_name)).getText().toString().trim();
                    SharedPreferences sharedPref = getSharedPreferences("Gallery", MODE_PRIVATE);
                    String photo_gallery = sharedPref.getString("photo_gallery", "");

                    // The discard dialog is skipped only when both the title and the image key are
                    // empty. The key holds the record's own path from onCreate, so a record with an
                    // image always asks.
                    if (title.equals("") && photo_gallery.equals("")) {

                        //Back Key処理
                        finish();

                    } else {

                        AlertDialog.Builder ad = new AlertDialog.Builder(PhotoRecordUpdateActivity.this);
                        ad.setTitle(getString(R.string.app_name));

                        ad.setMessage("編集中の内容は破棄されます。\nよろしいですか？");
                        String okStr = getString(R.string.dialog_ok);
                        String ngStr = getString(R.string.dialog_ng);

                        ad.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // On discard, nothing is written, and the detail screen is
                                // reopened for the same id.
                                finish();

                                Intent intent = new Intent(getApplicationContext(), PhotoRecordDetailActivity.class);
                                intent.putExtra("card_id", photo_record_id);
                                startActivity(intent);
                            }
                        });

                        ad.setNegativeButton(ngStr, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                //何も処理しない

                            }
                        });

                        ad.create().show();
                    }
                }
            }

        });

    }

    /**
     * onRestart runs before onActivityResult delivers a new pick, so it first shows the stored
     * path and onActivityResult then replaces the image.
     */
    @Override
    protected void onRestart(){
        super.onRestart();

        /* ヘッダー・フッター */
        topicsInfoSetting();

        //Save image Path
        SharedPreferences sharedPref = getSharedPreferences("Gallery",MODE_PRIVATE);
        String path = sharedPref.getString("photo_gallery", "");

        // An empty key is filled again with the record's own path, so later taps and saves have a
        // path to use.
        if(path.equals("")){
            path = photo_record_img_path;
            sharedPref.edit().putString("photo_gallery", photo_record_img_path).commit();
        }

        img = setResizeBitmap(path);

        if(img == null){
            img = BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default);
            ((TextView) findViewById(R.id.touch_enlarged)).setVisibility(View.INVISIBLE);

        }else{
            ((TextView) findViewById(R.id.touch_enlarged)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.photo_record_txt_img)).setVisibility(View.GONE);
        }

        topAttachedImg.setImageBitmap(img);

        // onStop recycled the enlarged bitmap, so a zoomed view gets it decoded again.
        if(imgZoomFlag){
            // Uses the layout size from the last tap, because the view may not be measured again
            // before this runs.
            enlarged_img = setEnlargedBitmap(path, layout_width, layout_height);
            enlargedImg.setImageBitmap(enlarged_img);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();

        // Bitmaps are released while the screen is not visible. onRestart decodes img again, and
        // enlarged_img too while it is shown, else on the next tap.
        if(img != null){
            img.recycle();
            img = null;
        }

        if(enlarged_img != null){
            enlarged_img.recycle();
            enlarged_img = null;
        }

    }

    /**
     * The key lives in the shared "Gallery" file rather than in this activity, so it is cleared
     * when this instance is destroyed.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        //Save image Path
        SharedPreferences sharedPref = getSharedPreferences("Gallery",MODE_PRIVATE);
        sharedPref.edit().remove("photo_gallery").commit();

    }

    /** イベント処理 **/
    @Override
    public boolean onTouchEvent(MotionEvent event){

        // Receives touches that no child view consumed. It hides the keyboard and moves focus to
        // the main layout, and returning false leaves the event unhandled.
        inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        mainLayout.requestFocus();

        return false;

    }

    /**
     * Checks the permissions, prepares a timestamped target file, and opens one chooser that lists
     * the gallery picker together with every camera app. The result comes back in
     * onActivityResult.
     */
    private void CameraStartup(){

        // ストレージとカメラのパーミッションを求める
        if((ContextCompat.checkSelfPermission(PhotoRecordUpdateActivity.this , Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(PhotoRecordUpdateActivity.this, Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(PhotoRecordUpdateActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,android.Manifest.permission.CAMERA} , PERMISSON_REQUEST);
            return;

        }else {

            //フォルダの生成
            /* SDカードのルートディレクトリを取得 */
            String folpath = Environment.getExternalStorageDirectory().getPath();
            /* フォルダへのパスを作成 */
            folpath = folpath + "/" + getString(R.string.saving_photo_folder_name);
            /* 指定したパスでフォルダを生成 */
            File f = new File(folpath);
            if (!f.exists()) {        // 同じ名前のフォルダが存在しないときのみ、生成
                if (f.mkdir() == false) {    // 新規フォルダ生成
                    Log.e("Debug", "Make Dir Error");
                }
            }

            //ファイルパスの取得
            final Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            // The name has one-second resolution, so two captures within the same second get the
            // same file name.
            String filename = sdf.format(c.getTime()) + ".jpg";
            imgPath = folpath + "/" + filename;

            Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(folpath, filename);
            Uri pictureUri = Uri.fromFile(file);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    pictureUri);

            // カメラ機能を持っているアプリケーションのリストを取得
            PackageManager packageManager = getPackageManager();
            // Each camera activity that handles ACTION_IMAGE_CAPTURE gets its own explicit intent,
            // and every one carries the same output Uri. If there are none, the array is empty and
            // the chooser lists only gallery targets.
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(imageCaptureIntent, 0);

            // カメラ起動に必要なIntentを作成
            Intent[] cameraIntentList = new Intent[resolveInfoList.size()];

            for (int i = 0; i < resolveInfoList.size(); i++) {

                ResolveInfo resolveInfo = resolveInfoList.get(i);
                String packageName = resolveInfo.activityInfo.packageName;

                Intent cameraIntent = new Intent();
                cameraIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
                cameraIntentList[i] = new Intent(cameraIntent);

            }

            // ギャラリー起動の準備
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");

            // カメラ・ギャラリー選択画面を出す
            Intent chooserIntent = Intent.createChooser(intent, "画像の選択");
            // EXTRA_INITIAL_INTENTS puts the camera intents in the chooser next to the apps that
            // can handle the pick intent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntentList); // カメラ

            // SharedPreferencesに画像のURIを保存
            photopref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = photopref.edit();
            // The camera writes to pictureUri through EXTRA_OUTPUT and may return no data Uri. The
            // target is stored in this activity's own preferences so onActivityResult can read it
            // back.
            editor.putString("pictureUri", pictureUri.toString());
            editor.commit();
            // The request code is 0. onActivityResult only acts on this code combined with
            // RESULT_OK.
            startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /*
    カメラ機能のパーミッションの許可をユーザーにもとめる
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //リクエストコードの確認
        if (requestCode != PERMISSON_REQUEST) {
            return;
        } else {
            // The same sum rule applies to the results. It reads two entries, matching the two
            // permissions requested in CameraStartup, in that order.
            if(grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED){
                // Runs CameraStartup again, which checks the permissions again and now reaches the
                // chooser.
                CameraStartup();
            }else{
                // Also shown when grantResults is empty, which happens when the request is
                // interrupted.
                Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
            }
        }

    }


    /**
     * カメラやギャラリーから画像を選択した時に呼ばれるメソッド
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        // Cancelled or failed results are ignored, so the key and the thumbnail keep the previous
        // image.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            try {

                String path;
                photopref = getPreferences(MODE_PRIVATE);

                // A gallery pick returns a data Uri. A camera app that wrote to EXTRA_OUTPUT may
                // return none, and then the Uri saved in CameraStartup is used.
                if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                    // ギャラリーから取得
                    memoImgPathStr = imageReturnedIntent.getData().toString();
                    path = imageReturnedIntent.getData().getPath();

                    if(memoImgPathStr.startsWith("content://com.google.android.apps.photos.content")){

                        //for google photos
                        String decodedStr = memoImgPathStr.replaceAll("%2F", "/");
                        decodedStr = decodedStr.replaceAll("%3A", ":");

                        int start_cut = decodedStr.indexOf("/content://");
                        int end_cut = decodedStr.indexOf("/external");
                        int end_cut_get = decodedStr.indexOf("/ORIGINAL");

                        memoImgPathStr = decodedStr.substring(start_cut, end_cut_get);
                        memoImgPathStr = memoImgPathStr.replaceAll("/content://", "content://");

                        path = decodedStr.substring(end_cut, end_cut_get);

                    }

                } else {

                    // カメラから取得(SharedPreferencesに保存していた画像のURIを取得)
                    Uri pictureUri = Uri.parse(photopref.getString("pictureUri", ""));
                    memoImgPathStr = pictureUri.toString();
                    path = pictureUri.getPath();
                }

                // カメラ、ギャラリーどちらの場合もImageViewに画像を設定
                ImageView imageView = (ImageView) findViewById(R.id.attached_img);

                // A Uri string contains path separators, so openFileInput inside setResizeBitmap
                // throws and the decode falls back to the ContentResolver.
                img = setResizeBitmap(memoImgPathStr);

                imageView.setImageBitmap(img);

                ((TextView) findViewById(R.id.touch_enlarged)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.photo_record_txt_img)).setVisibility(View.GONE);

                //Save image Path
                getSharedPreferences("Gallery",MODE_PRIVATE).edit().putString("photo_gallery", memoImgPathStr).commit();

                // アンドロイドのデータベースへ登録
                // (登録しないとギャラリーなどにすぐに反映されないため)
                MediaScannerConnection.scanFile(
                        this,
                        new String[]{path},
                        new String[]{"image/*"},
                        null);

            } catch (Exception e) {
                // Any failure, such as a substring error or a failed decode, ends here. Steps that
                // already ran keep their effect.
                Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Reads one row by _ID and copies columns 1 to 4 of the SQLiteDBHelper.COLUMN_LIST_MEMO
     * projection, by position, into the record fields. If no row matches, the fields become empty
     * strings. If anything throws, the fields keep their previous values. The cursor and the
     * database are closed in every case.
     */
    private void getPhotoRecordDetail(String record_id){
        Cursor cursor = null;
        SQLiteDatabase photoRecordDB = null;

        try {

            // This method makes its own helper and closes the database itself, unlike the save
            // handler, which uses SQLiteDBHelper.getInstance.
            SQLiteDBHelper dbHelper = new SQLiteDBHelper(this);
            photoRecordDB = dbHelper.getReadableDatabase();

            String whereClause = BaseColumns._ID + "=?";
            String[] whereArgs = new String[]{
                    record_id
            };

            // _ID is the table's id column, so normally one row matches. The loop still keeps the
            // values of the last row the cursor returns.
            cursor = photoRecordDB.query("tblAppManasysMemo", SQLiteDBHelper.COLUMN_LIST_MEMO, whereClause, whereArgs, null, null, BaseColumns._ID + " Desc");

            String r_title = "";
            String r_img_path = "";
            String r_text = "";
            String r_reg_date = "";

            while (cursor.moveToNext()) {

                // A NULL column makes new String throw. The empty catch then skips the field
                // assignments below, leaving the fields unset.
                r_title = new String(cursor.getString(1));//(タイトル)
                r_img_path = new String(cursor.getString(2));//(画像)
                r_text = new String(cursor.getString(3));//(内容）
                r_reg_date = new String(cursor.getString(4));//(登録日)

            }

            name = r_title;
            photo_record_img_path = r_img_path;
            photo_record_text = r_text;
            photo_record_date = r_reg_date;

        } catch (Exception e) {
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
            }

            try {
                if (photoRecordDB != null) {
                    photoRecordDB.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** 記事内写真のリサイズ **/
    public Bitmap setResizeBitmap(String path){
        /**カメラで撮影された写真の判別**/
        int degree = 0;

        /**カメラで撮影された写真の判別**/
        try {
            // A string without a scheme makes getScheme return null, so the check throws. The
            // catch then keeps the angle at 0.
            degree = rotationForImage(this, Uri.parse(path));
        }catch(Exception e){
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        InputStream in = null;    // 画像ファイル
        BitmapFactory.Options options = new BitmapFactory.Options();

        /** Bitmapのサイズを取得 **/
        options.inJustDecodeBounds = true;

        try {
            in = openFileInput(path);
            BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e) {
            }

        } catch (Exception e) {

            try {
                //URIから読み込む
                in = getContentResolver().openInputStream(Uri.parse(path));
                BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e2) {
                }

            } catch (FileNotFoundException ex) {
            }
        }

        // 元画像のサイズ
        int originalImageWidth = options.outWidth;
        // If both reads failed, these are the unset values that BitmapFactory.Options starts with,
        // and the later createBitmap on a null bitmap throws and is skipped.
        int originalImageHeight = options.outHeight;

        // 読み込み
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        //端末の画面サイズを取得
        Display disp = getWindowManager().getDefaultDisplay();

        int dispWidth = 0;
        int dispHeight = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            dispWidth = disp.getWidth();
            dispHeight = disp.getHeight();
        } else {
            Point size = new Point();
            disp.getSize(size);
            dispHeight = size.y;
            dispWidth = size.x;
        }

        options.inJustDecodeBounds = false;

        // The old thumbnail is recycled before decoding so that two full-size bitmaps are not held
        // at once.
        if (img != null) {
            img.recycle();
            img = null;
        }

        try {
            in = openFileInput(path);
            img = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e) {
            }

        } catch (Exception e) {

            try {
                //URIから読み込む
                in = getContentResolver().openInputStream(Uri.parse(path));
                img = BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e2) {
                }

            } catch (FileNotFoundException ex) {
            }
        }

        // 表示する写真の縮小率
        // 横幅に応じてリサイズすると縦横逆の場合に、おかしくなるため縦横どちらかが表示領域に収まるようにリサイズする
        float widthScale = (float) photo_width / originalImageWidth;
        float heightScale = (float) photo_height / originalImageHeight;
        if(degree == 90 || degree == 270){
            widthScale = (float) photo_width / originalImageHeight;
            heightScale = (float) photo_height / originalImageWidth;
        }
        // The smaller ratio wins, so the whole image fits the box. For example, with a 300x200 box
        // and a 4000x3000 photo at 90 degrees: 300/3000=0.1 and 200/4000=0.05, so the scale is
        // 0.05 and the turned 3000x4000 image becomes 150x200.
        float img_resize = 0;
        if (widthScale < heightScale) {
            img_resize = widthScale;
        } else {
            img_resize = heightScale;
        }
        matrix.postScale(img_resize, img_resize);

        // 画像を指定の幅に合わせてリサイズ
        try{
            // The matrix rotates first and then scales, because postRotate was applied before
            // postScale.
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }catch(Exception e){
        }

        // When createBitmap throws, this returns the unscaled decode, or null if there was none.
        return img;
    }


    /**
     * Returns the clockwise angle stored for the image. A content Uri gets it from the MediaStore
     * ORIENTATION column, and a file Uri gets it from the EXIF tag. Any other scheme, an empty
     * cursor or an EXIF read error gives 0.
     */
    public static int rotationForImage(Context context, Uri uri) {
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                // Only the first row is read, and the cursor is closed even after an early return.
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            try {
                ExifInterface exif = new ExifInterface(uri.getPath());
                return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL));
            } catch (IOException e) {
                Log.e("exif", "Error checking exif", e);
            }
        }
        return 0;
    }

    /**
     * Inserts a MediaStore image row with a JPEG MIME type and the file path in the _data column,
     * so the file can be listed by apps that read MediaStore.
     */
    private void registAndroidDB(String path) {
        // アンドロイドのデータベースへ登録
        // (登録しないとギャラリーなどにすぐに反映されないため)
        ContentValues values = new ContentValues();
        ContentResolver contentResolver = PhotoRecordUpdateActivity.this.getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put("_data", path);
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Only the three pure rotation values are mapped. Normal, undefined and mirrored orientations
     * all give 0.
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /** 記事内拡大写真のリサイズ **/
    public Bitmap setEnlargedBitmap(String path, int width_limit, int height_limit){

        InputStream in = null;    // 画像ファイル
        BitmapFactory.Options options = new BitmapFactory.Options();

        /**カメラで撮影された写真の判別**/
        int degree = 0;

        /**カメラで撮影された写真の判別**/
        try {
            degree = rotationForImage(this, Uri.parse(path));
        }catch(Exception e){
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        /** Bitmapのサイズを取得 **/
        options.inJustDecodeBounds = true;

        try {
            in = openFileInput(path);
            BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e) {
            }

        } catch (Exception e) {

            try {
                //URIから読み込む
                in = getContentResolver().openInputStream(Uri.parse(path));
                BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e2) {
                }

            } catch (FileNotFoundException ex) {
            }
        }

        // 元画像のサイズ
        int originalImageWidth = options.outWidth;
        int originalImageHeight = options.outHeight;
        // A photo turned by 90 or 270 degrees is shown with its width and height swapped.
        if(degree == 90 || degree == 270){
            // For example, a 4000x3000 decode at 90 degrees counts as 3000x4000, so the portrait
            // branch below is taken and no extra turn is added.
            originalImageWidth = options.outHeight;
            originalImageHeight = options.outWidth;
        }

        // 読み込み
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        //端末の画面サイズを取得
        Display disp = getWindowManager().getDefaultDisplay();

        int dispWidth = 0;
        int dispHeight = 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            dispWidth = disp.getWidth();
            dispHeight = disp.getHeight();
        } else {
            Point size = new Point();
            disp.getSize(size);
            dispHeight = size.y;
            dispWidth = size.x;
        }

        options.inJustDecodeBounds = false;

        // The old enlarged bitmap is freed before the new decode so that two full-size copies are
        // not held at once.
        if (enlarged_img != null) {
            enlarged_img.recycle();
            enlarged_img = null;
        }

        try {
            in = openFileInput(path);
            enlarged_img = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e) {
            }

        } catch (Exception e) {

            try {
                //URIから読み込む
                in = getContentResolver().openInputStream(Uri.parse(path));
                enlarged_img = BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e2) {
                }

            } catch (FileNotFoundException ex) {
            }
        }
        //横に長いか縦に長いかどうかを見る
        if (originalImageWidth < originalImageHeight) {
            //縦に長い写真の場合

            //縦のframe高さ(height_limit)に合わせて縮小する
            float resize = (float) (height_limit) / originalImageHeight;

            // Portrait example: a 3000x4000 image with height_limit 1600 gives 1600/4000=0.4, so
            // it becomes 1200x1600.
            matrix.postScale(resize, resize);

        } else {
            //横に長い写真の場合

            //90度回転させるため、横幅を縦のframe高さ(height_limit)に合わせて縮小する
            float resize = (float) (height_limit) / originalImageWidth;

            // Landscape example: a 4000x3000 image with height_limit 1600 gives 1600/4000=0.4,
            // which makes 1600x1200, and the extra turn makes it 1200 wide and 1600 tall. Equal
            // sides take this branch too.
            matrix.postScale(resize, resize);
            matrix.postRotate(90f);

        }

        // 画像を指定の幅に合わせてリサイズ
        try{
            // The matrix applies its steps in the order they were added: the stored rotation, then
            // the scale, then the extra 90-degree turn for landscape images.
            enlarged_img = Bitmap.createBitmap(enlarged_img, 0, 0, enlarged_img.getWidth(), enlarged_img.getHeight(), matrix, true);
        }catch(Exception e){
        }

        return enlarged_img;
    }
    //データクリアの確認
    private void inputDataClearDialog(Intent intent){
        //今までの入力データがあれば、確認ダイアログを出す
        String photo_record_title = ((EditText) findViewById(R.id.photo_record_name)).getText().toString().trim();

        //Save image Path
        SharedPreferences sharedPref = getSharedPreferences("Gallery",MODE_PRIVATE);
        String photo_gallery = sharedPref.getString("photo_gallery", "");

        // Uses the same rule as the back button: it leaves at once only when the title and the
        // image key are both empty. Confirming only finishes the screen and does not open the
        // detail screen.
        if (photo_record_title.equals("") && photo_gallery.equals("")) {
            finish();
        } else {

            AlertDialog.Builder ad = new AlertDialog.Builder(PhotoRecordUpdateActivity.this);
            ad.setTitle(getString(R.string.app_name));

            ad.setMessage(getString(R.string.photo_record_update_clear_dialog));
            String okStr = getString(R.string.dialog_ok);
            String ngStr = getString(R.string.dialog_ng);

            ad.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    finish();

                }
            });

            ad.setNegativeButton(ngStr, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    //とくに処理しない

                }
            });

            ad.create().show();

        }

    }
}
