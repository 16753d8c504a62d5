/*
 * Shows one photo record from the local SQLite database: its name, its text and an image fitted to
 * the size of the default placeholder. Tapping the image shows it enlarged over the article area.
 * onCreate reads the record id from the intent, loads the matching row into fields and decodes the
 * picture. The click listeners then switch between the normal and zoomed views through
 * imgZoomFlag, which the back button also checks. Image paths are tried first as app-private file
 * names and then as content URIs, and rotation comes from the media store or from EXIF. onResume
 * closes the screen if storage or camera permission is missing.
 */
package jp.welmetia.trendmake;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PhotoRecordDetailActivity extends AppBaseActivity {
    LinearLayout photoRecordLayout,photoRecordMidashi;
    LinearLayout articleLayout;
    ImageView topAttachedImg,enlargedImg;
    /**
     * True while the enlarged image covers the record; the back button reads it to undo the zoom
     * instead of finishing.
     */
    boolean imgZoomFlag = false;
    String photo_record_id,name,photo_record_img_path,photo_record_text,photo_record_date;
    /**
     * Holds the fitted thumbnail; setResizeBitmap recycles the previous one before decoding again.
     */
    private  Bitmap img;
    /**
     * Holds the enlarged bitmap, which is rebuilt on each tap of the thumbnail after the old one
     * is recycled.
     */
    private  Bitmap enlarged_img;

    //画像の幅・高さ取得
    int photo_width,photo_height,layout_width,layout_height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_record_detail);
        topicsInfoSetting();

        topAttachedImg = (ImageView)findViewById(R.id.attached_img);
        enlargedImg = (ImageView)findViewById(R.id.enlarged_img);
        photoRecordLayout = (LinearLayout)findViewById(R.id.photo_record);
        photoRecordMidashi = (LinearLayout)findViewById(R.id.photo_record_midashi);
        articleLayout = (LinearLayout)findViewById(R.id.article_layout);

        //画像の幅・高さ取得
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decodes only the placeholder's size and no pixels; photo_width and photo_height become
        // the box that the thumbnail is fitted into.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default, opt);
        photo_width = opt.outWidth;
        photo_height = opt.outHeight;

        //フォトレコードIDを受け取る
        Intent intent = getIntent();
        // The id must be read and getPhotoRecordDetail run before the text views and
        // setResizeBitmap below, because they use the fields it fills.
        photo_record_id = intent.getStringExtra("card_id");

        //フォトレコードを取得する
        getPhotoRecordDetail(photo_record_id);


        ((TextView)findViewById(R.id.photo_record_name)).setText(name);
        ((TextView)findViewById(R.id.photo_record_text)).setText(photo_record_text);

        //画像が登録されている場合とされていない場合とで条件分岐
        img = setResizeBitmap(photo_record_img_path);
        // setResizeBitmap returns null when neither open path can decode the image, so the
        // no-image drawable is shown and the enlarge hint stays hidden.
        if (img == null) {
            img = BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_no_image);
        } else {
            //「タッチで拡大」を表示
            ((TextView)findViewById(R.id.touch_enlarged)).setVisibility(View.VISIBLE);
        }
        topAttachedImg.setImageBitmap(img);

        //画像をタッチした際にイベント
        topAttachedImg.setOnClickListener(new View.OnClickListener() {
            // The sizes are read at tap time, when the layout has been measured; before layout,
            // getWidth and getHeight return 0.
            @Override
            public void onClick(View v) {
                //layout変数にarticleLayoutのサイズを取得させる
                layout_width = articleLayout.getWidth();
                layout_height = articleLayout.getHeight();

                //articleLayoutのサイズに合わせて画像をわりあてる
                enlarged_img = setEnlargedBitmap(photo_record_img_path,layout_width,layout_height);
                // A null result leaves the normal view untouched; otherwise the record is hidden
                // behind an opaque dark gray backdrop.
                if (enlarged_img != null) {
                    //画像をセット
                    enlargedImg.setImageBitmap(enlarged_img);
                    //フォトレコードを隠す
                    photoRecordLayout.setVisibility(View.GONE);
                    photoRecordMidashi.setVisibility(View.GONE);
                    //articleLayoutの背景を暗い灰色に設定
                    articleLayout.setBackgroundColor(Color.parseColor("#333333"));
                    //拡大画像を表示
                    enlargedImg.setVisibility(View.VISIBLE);
                    //拡大表示中のフラグを立てる
                    imgZoomFlag= true;
                }
            }
        });
        //拡大表示中にタッチした際に
        enlargedImg.setOnClickListener(new View.OnClickListener() {
            // #00333333 is the same gray with alpha 00 in ARGB form, so the backdrop becomes fully
            // transparent.
            @Override
            public void onClick(View v) {
                //フォトレコードを表示
                photoRecordLayout.setVisibility(View.VISIBLE);
                photoRecordMidashi.setVisibility(View.VISIBLE);
                //articleLayoutの背景を透明に設定
                articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
                enlargedImg.setVisibility(View.GONE);
                //拡大表示中のフラグを下げる
                imgZoomFlag= false;
            }
        });

        //詳細画面を閉じる
        (findViewById(R.id.back)).setOnClickListener(new View.OnClickListener(){
            // While zoomed, back repeats the enlarged image's tap handler; only in the normal view
            // does it close the screen.
            @Override
            public void onClick(View v) {
                //拡大表示中の場合は通常表示に戻す
                if (imgZoomFlag == true) {
                    photoRecordLayout.setVisibility(View.VISIBLE);
                    photoRecordMidashi.setVisibility(View.VISIBLE);
                    //articleLayoutの背景を透明に設定
                    articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
                    enlargedImg.setVisibility(View.GONE);
                    //拡大表示中のフラグを下げる
                    imgZoomFlag= false;
                } else {
                    finish();
                }
            }
        });

        //フォトレコードの編集画面を開く
        (findViewById(R.id.edit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update screen receives the same card_id; this screen is finished first so it
                // is not left underneath.
                finish();
                Intent intent = new Intent(PhotoRecordDetailActivity.this, PhotoRecordUpdateActivity.class);
                intent.putExtra("card_id", photo_record_id);
                startActivity(intent);
            }
        });



    }

    //ここからパーミッションの確認とパーミッション未許可時の対処
    @Override
    protected void onResume() {
        super.onResume();
        // 権限の確認
        int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission( this,Manifest.permission.CAMERA);

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when both
        // are granted; one denial gives -1 and two give -2.
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            //権限がない場合、画面を閉じる。
            finish();
        }
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // topicsInfoSetting, also called in onCreate, runs again when the screen returns from
        // being stopped.
        topicsInfoSetting();
    }

    //フォトレコードの詳細を取得
    private void getPhotoRecordDetail(String id){
        String values[] = {id};
        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            SQLiteDBHelper helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();

            // Selects the row whose _id equals the given id; columns 1 to 4 below are read by
            // position in the order of COLUMN_LIST_MEMO.
            cursor = db.query("tblAppManasysMemo", SQLiteDBHelper.COLUMN_LIST_MEMO,
                    "_id=?", values,
                    null, null, "_id Desc");

            // If no row matches, the fields become empty strings; if an exception is thrown first,
            // they keep their earlier values, which are null on the first load.
            String recordName = "";
            String imgPath = "";
            String text = "";
            String date = "";
            while (cursor.moveToNext()){
                // new String throws on a NULL column value, which the empty catch absorbs, so the
                // fields are not assigned.
                recordName = new String(cursor.getString(1));
                imgPath = new String(cursor.getString(2));
                text = new String(cursor.getString(3));
                date = new String(cursor.getString(4));
            }

            name = recordName;
            photo_record_img_path = imgPath;
            photo_record_text = text;
            photo_record_date = date;
        } catch (Exception e){

        } finally {
            // The cursor and the database are closed on every path, including after a swallowed
            // exception.
            if(cursor != null){
                cursor.close();
            }
            if ( db != null ) {
                db.close();
            }
        }
    }

    //画像のリサイズ
    public Bitmap setResizeBitmap(String image_path){
        // A plain file name parses to a Uri with no scheme, so rotationForImage throws and
        // rotation stays 0.
        int rotation = 0;
        try{
            rotation = rotationForImage(this, Uri.parse(image_path));
        } catch ( Exception e){

        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream in=null;
        // The first pass reads only the size: the path is tried as an app-private file name, and
        // if openFileInput throws, as a content URI.
        try {
            in = openFileInput(image_path);
            BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e1) {
            }
        } catch ( Exception e){
            try {
                in = getContentResolver().openInputStream(Uri.parse(image_path));
                BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e1) {
                }
            } catch (FileNotFoundException e2) {
            }
        }

        int originalImageWidth = options.outWidth;
        int originalImageHeight = options.outHeight;
        float scale = (float)photo_width /originalImageWidth;
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory at the cost
        // of alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // 端末ディスプレイのサイズを取得
        Display dis = getWindowManager().getDefaultDisplay();
        int dw = 0;//横の長さ
        int dh = 0;//縦の長さ

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            dw = dis.getWidth();
            dh = dis.getHeight();
        }else{
            Point point = new Point();
            dis.getSize(point);
            dw = point.x;
            dh = point.y;
        }

        options.inJustDecodeBounds = false;
        // Frees the previous thumbnail's pixels before the full decode.
        if(img != null){
            img.recycle();
            img = null;
        }
        try {
            in = openFileInput(image_path);
            // Decodes at full resolution; no inSampleSize is set, so the whole image is held in
            // memory before the matrix scales it.
            img = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e1) {
            }
        } catch ( Exception e){
            try {
                in = getContentResolver().openInputStream(Uri.parse(image_path));
                img = BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e1) {
                }
            } catch (FileNotFoundException e2) {
            }
        }
        // Worked example with a 300x200 placeholder and a 1200x1600 photo: unrotated, 0.25 and
        // 0.125 give 0.125, so the result is 150x200. Rotated 90, the box sides swap, 200/1200 and
        // 300/1600 give about 0.167, and the turned 1600x1200 image becomes about 267x200.
        scale = (float)photo_width / originalImageWidth;
        float verticalScale = (float)photo_height / originalImageHeight;
        if(rotation == 90 || rotation == 270){
            scale = (float)photo_height / originalImageWidth;
            verticalScale = (float)photo_width / originalImageHeight;
        }
        // Keeps the smaller factor so that both sides fit inside the box.
        if(scale >= verticalScale){
            scale = verticalScale;
        }
        matrix.postScale(scale, scale);

        try{
            // If no bitmap was decoded, img is null, the NullPointerException is caught and null
            // is returned; if only this step fails, the unscaled bitmap is returned.
            img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        }catch(Exception e){
            //エラーは無視する
        }
        return img;
    }

    //画像の回転角度を取得
    public static int rotationForImage(Context context, Uri uri){
        // Content URIs use the media store's ORIENTATION column, which is already in degrees; file
        // URIs read EXIF; any other scheme gives 0. A null scheme throws, which both callers
        // catch.
        if(uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)){
            String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
            Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
            try {
                // An empty cursor falls through to return 0.
                if(c.moveToFirst()){
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }else if(uri.getScheme().equals(ContentResolver.SCHEME_FILE)){
            // A failure to read EXIF is logged and also gives 0.
            try{
                ExifInterface exif = new ExifInterface(uri.getPath());
                return exifOrientationToDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }catch(IOException e){
                Log.e("exif", "Error checking exif", e);
            }
        }
        return 0;
    }

    //画像をの拡大表示
    public Bitmap setEnlargedBitmap(String image_path,int w, int h){
        // The rotation lookup falls back to 0 exactly as in setResizeBitmap, and the two-pass open
        // follows the same order.
        int rotation = 0;
        try{
            rotation = rotationForImage(this, Uri.parse(image_path));
        } catch ( Exception e){
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        InputStream in=null;
        try {
            in = openFileInput(image_path);
            BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e1) {
            }
        } catch ( Exception e){
            try {
                in = getContentResolver().openInputStream(Uri.parse(image_path));
                BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e1) {
                }
            } catch (FileNotFoundException e2) {
            }
        }

        int originalImageWidth = options.outWidth;
        int originalImageHeight = options.outHeight;
        // A photo turned by 90 or 270 degrees is shown with its width and height swapped.
        if(rotation == 90 || rotation == 270){
            originalImageWidth = options.outHeight;
            originalImageHeight = options.outWidth;
        }
        float scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        // 端末ディスプレイのサイズを取得
        Display dis = getWindowManager().getDefaultDisplay();
        int dw = 0;//横の長さ
        int dh = 0;//縦の長さ

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
            dw = dis.getWidth();
            dh = dis.getHeight();
        }else{
            Point point = new Point();
            dis.getSize(point);
            dw = point.x;
            dh = point.y;
        }

        options.inJustDecodeBounds = false;
        // Releases the bitmap from the previous tap before decoding again.
        if(enlarged_img != null){
            enlarged_img.recycle();
            enlarged_img = null;
        }
        try {
            in = openFileInput(image_path);
            enlarged_img = BitmapFactory.decodeStream(in, null, options);
            try {
                in.close();
            } catch (IOException e1) {
            }
        } catch ( Exception e){
            try {
                in = getContentResolver().openInputStream(Uri.parse(image_path));
                enlarged_img = BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException e1) {
                }
            } catch (FileNotFoundException e2) {
            }
        }

        // Portrait images scale their height to h. Landscape images scale their width to h and are
        // then turned 90 degrees, so their long side runs down the layout: with h at 1000, a
        // 2000x1500 photo scales by 0.5 to 1000x750 and ends as 750x1000.
        if(originalImageWidth < originalImageHeight){
            scale = (float)h/originalImageHeight;
            matrix.postScale(scale, scale);
        } else{
            scale = (float)h/originalImageWidth;
            matrix.postScale(scale, scale);
            matrix.postRotate(90);
        }

        try{
            // The matrix applies rotation first and then scaling. A stored 2000x1500 image with
            // rotation 90 counts as a 1500x2000 portrait, and 1000/2000 = 0.5 yields 750x1000.
            enlarged_img = Bitmap.createBitmap(enlarged_img, 0, 0, enlarged_img.getWidth(), enlarged_img.getHeight(), matrix, true);
        }catch(Exception e){
            //エラーは無視する
        }
        return enlarged_img;
    }

    /**
     * Maps EXIF orientation codes to clockwise degrees; normal, flipped, transposed or unknown
     * codes map to 0.
     */
    private static int exifOrientationToDegrees(int exifOrientation){
        if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
            return 90;
        }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
            return 180;
        }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
            return 270;
        }
        return 0;
    }
}
