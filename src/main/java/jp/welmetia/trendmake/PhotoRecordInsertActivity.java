/*
 * Screen for adding a photo memo: the user picks or shoots an image, types a title and text, and
 * on confirmation one row goes into the tblAppManasysMemo table before the photo list screen
 * opens. The chosen image's URI string lives under the photo_gallery key of the Gallery
 * preferences. It is written in onActivityResult and read by onRestart, the tap-to-zoom handler,
 * the save dialog and the back-button check, then removed after saving and in onDestroy.
 * CameraStartup checks permissions and launches a gallery picker with camera apps added,
 * remembering the camera output URI in activity preferences. setResizeBitmap and setEnlargedBitmap
 * decode the saved URI, undo its stored rotation and scale it to the thumbnail box or the article
 * area, and onStop recycles both results.
 */
package jp.welmetia.trendmake;

import android.Manifest;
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

public class PhotoRecordInsertActivity extends AppBaseActivity {

	//変数
	private InputMethodManager inputMethodManager;
	private LinearLayout mainLayout;
	/**
	 * Thumbnail bitmap for the attached-image slot; setResizeBitmap recycles and replaces it, and
	 * onStop recycles it and sets it to null.
	 */
	private Bitmap img;
	/**
	 * Zoom bitmap, owned the same way by setEnlargedBitmap and onStop.
	 */
	private Bitmap enlarged_img;
	/**
	 * Activity-private preferences from getPreferences, holding the camera output URI under
	 * pictureUri; a separate file from the Gallery preferences.
	 */
	private SharedPreferences photopref;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	public final int PERMISSON_REQUEST = 20;
    /**
     * Request code of the chooser started in CameraStartup; onActivityResult handles only this
     * value, for gallery and camera results alike.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0;
    /**
     * URI string of the picked or captured image, copied into the photo_gallery preference; empty
     * until a result arrives.
     */
    private String memoImgPathStr;
    String imgPath;

	private static final int REQUEST_GALLERY = 0;

    ImageView topAttachedImg;
    LinearLayout photoRecordLayout, photoRecordMidashi, articleLayout;
    ImageView enlargedImg;

    /**
     * Bounds of the placeholder drawable, read once in onCreate; setResizeBitmap fits every photo
     * inside this box.
     */
    int photo_width, photo_height;  //画像のサイズ
    /**
     * Size of the article area taken when the zoom opens; onRestart reuses it to rebuild the zoom
     * bitmap.
     */
    int layout_width, layout_height;  //レイアウトのサイズ

    /**
     * True while the enlarged image covers the form; the back button and onRestart both check it.
     */
    boolean imgZoomFlag = false;

    //インテント受け渡し
    int record_cnt = 0;

	/**
	 * onCreate only wires views and listeners and loads no photo; the thumbnail is first set by
	 * onActivityResult or onRestart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_record_insert);

        //リストから受け取り
        record_cnt = getIntent().getIntExtra("record_cnt", 0);

        //タイトルとアイコン設定
		topicsInfoSetting();

		//レイアウト取得
		LinearLayout insertLayout = (LinearLayout)findViewById(R.id.insert_layout);

		//キーボードを下げる
		insertLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent em) {
				// Hides the keyboard on any touch of the insert layout; returning true consumes
				// the touch.
				InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		        return true;
			}
		});

        topAttachedImg = (ImageView)findViewById(R.id.attached_img);
        enlargedImg = (ImageView)findViewById(R.id.enlarged_img);
        photoRecordLayout = (LinearLayout)findViewById(R.id.photo_record);
        photoRecordMidashi = (LinearLayout)findViewById(R.id.photo_record_midashi);
        articleLayout = (LinearLayout)findViewById(R.id.article_layout);

		//入力補助
		mainLayout = (LinearLayout)findViewById(R.id.main_layout);
		inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //リソースの画像サイズを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes only the bounds, so no pixels are allocated; the width and height become the
        // target box for thumbnails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default, options);
        photo_width = options.outWidth;
        photo_height = options.outHeight;

        memoImgPathStr = "";

		//添付画像を拡大表示する
		topAttachedImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// SharedPreferencesを取得
		    	SharedPreferences sharedPreferences = getSharedPreferences("Gallery", MODE_PRIVATE);
		        String photoGalleryStr = sharedPreferences.getString("photo_gallery", "");

		        // With no saved photo the placeholder is showing, so there is nothing to enlarge
		        // and the tap does nothing.
		        if(photoGalleryStr.equals("")) return;

		        // Measured at tap time, while the layout is on screen, and kept in fields so
		        // onRestart can decode the zoom again at the same size.
		        layout_width = articleLayout.getWidth();
		        layout_height = articleLayout.getHeight();

		        enlarged_img = setEnlargedBitmap(photoGalleryStr, layout_width, layout_height);

		        // Null means decoding failed, and the form stays as it was.
		        if(enlarged_img != null) {
		        	enlargedImg.setImageBitmap(enlarged_img);
		        	photoRecordLayout.setVisibility(View.GONE);
		        	photoRecordMidashi.setVisibility(View.GONE);
		        	// Dark backdrop behind the enlarged photo.
		        	articleLayout.setBackgroundColor(Color.parseColor("#333333"));
		        	enlargedImg.setVisibility(View.VISIBLE);
		        	imgZoomFlag = true;
		        }

			}
		});

		//拡大表示を閉じる
		enlargedImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				photoRecordLayout.setVisibility(View.VISIBLE);
	        	photoRecordMidashi.setVisibility(View.VISIBLE);
	        	// The 00 alpha makes this the fully transparent version of the zoom backdrop,
	        	// clearing the dark background.
	        	articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
	        	enlargedImg.setVisibility(View.GONE);
	        	imgZoomFlag = false;
			}
		});

		//写真マーク：カメラとフォトアルバムのどちらからか選択する
		ImageView save_btn = (ImageView)findViewById(R.id.save_btn);
		save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraStartup();
			}
		});

		//保存ボタン
		TextView imageInsertButton = (TextView)findViewById(R.id.edit);
		imageInsertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//写真タイトル取得
				String photoName = ((EditText) findViewById(R.id.photo_record_name)).getText().toString().trim();

				//空入力
				if (photoName.trim().equals("")) {
					// Only the title is required; the body text and the photo may both be empty.
					String errMsg = getString(R.string.no_photo_record_description_message);
					Toast.makeText(PhotoRecordInsertActivity.this, errMsg, Toast.LENGTH_LONG).show();
				//正常入力
				} else {
					// 確認ダイアログ
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoRecordInsertActivity.this);
					alertDialog.setTitle(getString(R.string.app_name));
					alertDialog.setMessage("入力した内容で登録しますか？");

					final String ok = getString(R.string.dialog_ok);
					final String ng = getString(R.string.dialog_ng);

					// OKボタン
					alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							String memo_title = ((EditText) findViewById(R.id.photo_record_name)).getText().toString().trim();

							// SharedPreferencesを取得
					    	SharedPreferences sharedPreferences = getSharedPreferences("Gallery", MODE_PRIVATE);
					        // With no photo chosen, an empty string is stored as memo_img_path.
					        String photoGalleryStr = sharedPreferences.getString("photo_gallery", "");

							String memo_text = ((EditText) findViewById(R.id.photo_record_text)).getText().toString().trim();

							Date todayDate = new Date();
							// The register date is stored as year.month.day text, formatted with
							// the device's default locale.
							SimpleDateFormat todayDateFormat = new SimpleDateFormat("yyyy.MM.dd");
							String memo_reg_date = todayDateFormat.format(todayDate);

							SQLiteDatabase db = SQLiteDBHelper.getInstance(PhotoRecordInsertActivity.this).getWritableDatabase();
							ContentValues values = new ContentValues();
							values.put("memo_title", memo_title);
							values.put("memo_img_path", photoGalleryStr);
							values.put("memo_text", memo_text);
							values.put("memo_register_date", memo_reg_date);

							db.insert("tblAppManasysMemo", null, values);

							//SharedPreferencesの削除処理開始
							sharedPreferences.edit().remove("photo_gallery").commit();

							//メモ記録を終了して保存一覧に戻る
							finish();
							// finish only schedules the close, so this toast and the start of the
							// list screen below still run in this handler.
							Toast.makeText(PhotoRecordInsertActivity.this, "登録しました", Toast.LENGTH_LONG).show();

							Intent intent = new Intent(PhotoRecordInsertActivity.this, PhotoRecordListActivity.class);
							startActivity(intent);
						}
					});

					// NGボタン
					alertDialog.setNegativeButton(ng, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//何もしない
						}
					});
					alertDialog.create().show();
				}
			}
		});

		//戻るボタン
		final TextView imageBackButton = (TextView)findViewById(R.id.back);
		imageBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While zoomed, back closes the enlarged view just as tapping it does, instead of
				// leaving the screen.
				if(imgZoomFlag) {
					photoRecordLayout.setVisibility(View.VISIBLE);
		        	photoRecordMidashi.setVisibility(View.VISIBLE);
		        	articleLayout.setBackgroundColor(Color.parseColor("#00333333"));
		        	enlargedImg.setVisibility(View.GONE);
		        	imgZoomFlag = false;
				} else {
					// inputDataClearDialog receives this intent but its buttons only call finish.
					Intent intent = new Intent(PhotoRecordInsertActivity.this, PhotoRecordListActivity.class);
					inputDataClearDialog(intent);
				}
			}
		});
	}

    /**
     * Rebuilds the thumbnail from the saved URI because onStop recycled the old bitmap. On return
     * from the chooser this runs before onActivityResult, so it first shows the previous photo or
     * the placeholder, and onActivityResult then replaces it.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();

		//タイトルとアイコン設定
		topicsInfoSetting();

        // SharedPreferencesを取得
    	SharedPreferences sharedPreferences = getSharedPreferences("Gallery", MODE_PRIVATE);
        String photoGalleryStr = sharedPreferences.getString("photo_gallery", "");

        img = setResizeBitmap(photoGalleryStr);

        // No saved photo, or a failed decode: the placeholder is shown and the tap-to-enlarge hint
        // is hidden.
        if(img == null) {
        	img = BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default);
        	TextView touchTxt = (TextView)findViewById(R.id.touch_enlarged);
        	touchTxt.setVisibility(View.INVISIBLE);
        } else {
        	TextView touchTxt = (TextView)findViewById(R.id.touch_enlarged);
        	touchTxt.setVisibility(View.VISIBLE);
        	// Once a photo is shown, the placeholder caption image is hidden.
        	ImageView photoTxtImg = (ImageView)findViewById(R.id.photo_record_txt_img);
        	photoTxtImg.setVisibility(View.GONE);
        }

        //画像を設定
        topAttachedImg.setImageBitmap(img);

        // onStop recycled the enlarged bitmap, so a zoomed view gets it decoded again.
        if(imgZoomFlag) {
        	enlarged_img = setEnlargedBitmap(photoGalleryStr, layout_width, layout_height);
        	enlargedImg.setImageBitmap(enlarged_img);
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Recycles both bitmaps while the screen is hidden and nulls the fields so the decoders treat
	 * them as absent; onRestart decodes them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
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
	 * Drops the saved photo URI so a new instance of this screen starts with no photo, also when
	 * the user leaves without saving.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//SharedPreferencesの保存値を削除
		getSharedPreferences("Gallery", MODE_PRIVATE).edit().remove("photo_gallery").commit();
	}

	/**
	 * Reached only by touches that no child view consumed; it hides the keyboard, moves focus to
	 * the main layout and returns false, leaving the event unhandled.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {

        //キーボードを下げる
        inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        //メインレイアウトにフォーカスを移動
        mainLayout.requestFocus();
        return false;
    }

	//カメラ起動メソッド
    private void CameraStartup() {
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // below is 0 only when both are granted; for example, granted plus denied gives -1 and
        // triggers the request.
        int permissionWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        //いづれかでも未許可の場合
        if (permissionWrite + permissionCamera != PackageManager.PERMISSION_GRANTED) {
            // Both permissions are asked for together; onRequestPermissionsResult calls
            // CameraStartup again when they are granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSON_REQUEST);

        //全てのパーミッションが許可されている場合
        } else {
        	// The photo folder sits directly under the external storage root and is named by a
        	// string resource.
        	String filederectory = Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.saving_photo_folder_name);

            //ファイルディレクトリ設定
            File dir = new File(filederectory);
            if(!dir.exists()) {
    			// mkdir creates only this last folder; a failure is only logged and the chooser
    			// still opens.
    			if(dir.mkdir() == false){
    				Log.e("Debug", "Make Dir Error");
    			}
            }

            //保存用ファイル名生成
            Calendar cal = Calendar.getInstance();
            // The name has one-second resolution, so two captures within the same second get the
            // same file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = sdf.format(cal.getTime());
            String fileName = date + ".jpg";

            //パスをフィールドに保存
            imgPath = filederectory + "/" + fileName;

            //インテント作成
            Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            //ファイルURI作成
            Uri outputFileUri = Uri.fromFile(new File(filederectory, fileName));
            // EXTRA_OUTPUT makes the camera write the full image to this file instead of returning
            // it in the result data.
            cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

            //撮影に対応するアプリを取得
            PackageManager packageManager  = getPackageManager();
            // Every activity that handles ACTION_IMAGE_CAPTURE is listed, so each can get its own
            // explicit entry in the chooser.
            List<ResolveInfo> list = packageManager.queryIntentActivities(cameraintent, 0);

            //イテント作成
            Intent[] cameraIntents = new Intent[list.size()];

            //インテントループ
            for(int i = 0; i < list.size(); i++){
                ResolveInfo resolveInfo = list.get(i);
                String packageName = resolveInfo.activityInfo.packageName;

                //インテント作成
                Intent secondIntent = new Intent();
                ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                secondIntent.setComponent(componentName);
                secondIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                secondIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // Each explicit intent carries the same output URI, so whichever camera is picked
                // writes to the same file.
                cameraIntents[i] = new Intent(secondIntent);
            }

            //ギャラリーインテント作成
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setType("image/*");

            //チューザー作成
            Intent chooserIntent = Intent.createChooser(galleryIntent, "画像の選択");

            // The gallery pick is the chooser's main intent and the camera intents are extra
            // initial entries, so one dialog offers both; with no camera app the array is empty
            // and only gallery apps appear.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
            // The output URI is stored before launching because a camera result may come back with
            // no data; onActivityResult falls back to this value.
            photopref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = photopref.edit();
            editor.putString("pictureUri", outputFileUri.toString());
            editor.commit();

            // Gallery and camera results both return with this one request code.
            startActivityForResult(chooserIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    //パーミッション結果を受け取るメソッド
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
	        case PERMISSON_REQUEST:
	            // Same sum test as CameraStartup: the two results add to 0 only when both were
	            // granted, and index 1 is the camera because of the request order.
	            if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
	                CameraStartup();
	            } else {
	            	// Any denial only shows a message; the user must tap the photo button again.
	            	Toast.makeText(PhotoRecordInsertActivity.this,  getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
	            }
	            return;
        }
    }

    //以下カメラ・ライブラリ選択後の処理
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {

            	try {
            		photopref = getPreferences(MODE_PRIVATE);
            		String filePath;

                    // No data URI means a camera wrote to EXTRA_OUTPUT, so the URI saved in
                    // CameraStartup is used; if decoding it fails, the placeholder is shown below.
                    if (data == null || data.getData() == null) {
                    	memoImgPathStr = Uri.parse(photopref.getString("pictureUri", "")).toString();
                    	filePath = Uri.parse(photopref.getString("pictureUri", "")).getPath();
                    }
                    else {
                    	// A gallery pick returns a URI whose string is what gets stored, while its
                    	// path is used only for the media scan.
                    	memoImgPathStr = data.getData().toString();
                    	filePath = data.getData().getPath();

                    	// GooglePhotoから選択した写真の場合
                        if (memoImgPathStr.startsWith("content://com.google.android.apps.photos.content")) {
                        	// URIs with this prefix carry another content URI inside their path,
                        	// percent-escaped; the %2F and %3A escapes are turned back into
                        	// slashes and colons first.
                        	String decodedPathStr = memoImgPathStr.replaceAll("%2F", "/").replaceAll("%3A", ":");

                        	// pathを読み込み
                        	int firstIndex = decodedPathStr.indexOf("/content://");
                        	int secondIndex = decodedPathStr.indexOf("/external");
                            int indexOriginal = decodedPathStr.indexOf("/ORIGINAL");

                            // 探した文字列を削除
                            // GooglePhotoから選択した写真は形式が変わるので、その変換処理
                            memoImgPathStr = decodedPathStr.substring(firstIndex, indexOriginal);
                            memoImgPathStr = memoImgPathStr.replaceAll("/content://", "content://");

                            // The scan path runs from /external up to /ORIGINAL.
                            filePath = decodedPathStr.substring(secondIndex, indexOriginal);
                        }
                    }

                    //画像を表示
                    ImageView attachedImg = (ImageView)findViewById(R.id.attached_img);
                    // A failed decode shows the placeholder, but the URI is still saved below.
                    img = setResizeBitmap(memoImgPathStr);
                    if(img == null) {
                    	img = BitmapFactory.decodeResource(getResources(), R.drawable.photo_record_default);
                    }
                    attachedImg.setImageBitmap(img);

                    TextView touchTxt = (TextView)findViewById(R.id.touch_enlarged);
                	touchTxt.setVisibility(View.VISIBLE);

                	ImageView photoTxtImg = (ImageView)findViewById(R.id.photo_record_txt_img);
                	photoTxtImg.setVisibility(View.GONE);

					// SharedPreferencesを取得
			    	SharedPreferences sharedPreferences = getSharedPreferences("Gallery", MODE_PRIVATE);
			    	// The saved URI is what the zoom, save and onRestart read later.
			    	sharedPreferences.edit().putString("photo_gallery", memoImgPathStr).commit();

	                //ギャラリ登録
	                MediaScannerConnection.scanFile(this, new String[] { filePath }, new String[] { "image/jpeg" }, null);
                    } catch(Exception e) {
                    	// Any failure above shows a generic error; a failure before the commit
                    	// leaves the saved URI unchanged.
                    	Toast.makeText(this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
                    }
            }
        }
    }

    /**
     * ビットマップと画像回転のデータを設定して返すメソッド
     * @param path 画像のパス
     * @return リサイズして回転させた画像
     */
    public Bitmap setResizeBitmap(String path){

    	// Any exception while reading the rotation, such as from a URI with no scheme, leaves it
    	// at 0, so the image is drawn as stored.
    	int rotation = 0;

    	try{
    		//回転を取得
    		rotation = rotationForImage(this, Uri.parse(path));
    	} catch(Exception e) { }

        //回転変数
        Matrix matrix = new Matrix();

        //回転設定
        matrix.postRotate(rotation);

        //ビットマップオプション作成
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size. It tries an app-private file of that name and falls
        // back to the content resolver when opening throws. openFileInput rejects names that
        // contain a path separator, so URI strings take the resolver route.
        options.inJustDecodeBounds = true;
        InputStream in = null;

        try {
        	in = this.openFileInput(path);
            BitmapFactory.decodeStream(in, null, options);
    	    try {
    	    	in.close();
    	    } catch (IOException e) {}
    	} catch(Exception e) {
    	     try {
    	    	 in = getContentResolver().openInputStream(Uri.parse(path));
    	    	 BitmapFactory.decodeStream(in, null, options);
    	    	 try {
    	    		 in.close();
    	    	 } catch(IOException e1) {}
    	    } catch(FileNotFoundException e2) {

    	    }

         }

         // 画像の幅
         int WidthSample = options.outWidth;

         // 画像の高さ
         int HeightSample = options.outHeight;

         //inPreferredConfig = ImageView の img
         options.inPreferredConfig = Bitmap.Config.RGB_565;

         //表示されているwindoeのサイズを取得
         Display display = this.getWindowManager().getDefaultDisplay();

       //windowのサイズ
         int vh, vw;

           //SDKバージョンで場合分け
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

               vw = display.getWidth();

               vh = display.getHeight();
           } else {

               Point size = new Point();

               display.getSize(size);

               vh = size.y;

               vw = size.x;

           }

         // The second pass decodes pixels in RGB_565, which uses half the memory of ARGB_8888 and
         // has no alpha.
         options.inJustDecodeBounds = false;

         // The old thumbnail is recycled before the new decode; the ImageView keeps pointing at it
         // until the caller sets the returned bitmap.
         if (this.img != null) {
             this.img.recycle();
             this.img = null;
         }

         try {

	     in = this.openFileInput(path);
         this.img= BitmapFactory.decodeStream(in, null, options);
             try {
                    in.close();
             } catch (IOException e) { }
         } catch (Exception e) {

             try {
                    in = getContentResolver().openInputStream(Uri.parse(path));
                    this.img = BitmapFactory.decodeStream(in, null, options);
                    try{
                        in.close();

                    } catch(IOException e1){}

             } catch(FileNotFoundException e2) {
            }

         }

         // 画像のサイズ
         float scw, sch;

         // Scale factors from the photo to the placeholder box, using the size from the bounds
         // pass.
         scw = photo_width/(float)WidthSample;
         sch = photo_height/(float)HeightSample;

           // A quarter turn swaps the photo's sides, so each box side is compared with the
           // opposite photo side.
           if(rotation == 90 || rotation == 270){

                   scw = photo_width/(float)HeightSample;

                   sch = photo_height/(float)WidthSample;
           }

           // 小さい方の倍率を採用
           if(!(scw < sch)){

                   // Worked case: box 300x200 and photo 1600x1200 with rotation 90 give scw =
                   // 300/1200 = 0.25 and sch = 200/1600 = 0.125, so 0.125 scales both axes and the
                   // rotated result is 150x200.
                   scw = sch;
           }
           // 縮小
           matrix.postScale(scw, scw); //横と縦の両方をこのｓｃｗにあわせて

           //bitmapの作成
           try {

                // Rotation and scale are applied to the full decode in one step. If decoding
                // failed, img is null and this call throws; the catch keeps null, which callers
                // replace with the placeholder.
                this.img = Bitmap.createBitmap(this.img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

           } catch (Exception e) { }

         return this.img;
    }

    /**
     * Returns the degrees to rotate the image upright: the ORIENTATION column for content URIs and
     * EXIF for file URIs. Any other scheme, an empty query or an EXIF read error gives 0.
     */
    public static int rotationForImage(Context context, Uri uri) {
    	    if(uri.getScheme().equals("content")) {
    	        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
    	        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
    	        try {
    	            // Only the first row is read; with no rows the method falls through to 0 after
    	            // finally closes the cursor.
    	            if (cursor.moveToFirst()) {
    	                return cursor.getInt(0);
    	            }
    	        } finally {
    	            cursor.close();
    	        }
    	    } else if(uri.getScheme().equals("file")) {
    	    	try {
    	    		ExifInterface exif = new ExifInterface(uri.getPath());
    	    		return exifOrientationToDegrees(
    	                exif.getAttributeInt(
    	                    ExifInterface.TAG_ORIENTATION,
    	                    ExifInterface.ORIENTATION_NORMAL
    	                )
    	            );
    	    	} catch(IOException e) {
    	    		Log.e("exif", "Error checking exif", e);
    	    	}
    	    }
    	    return 0;
    	}

    	/**
    	 * Maps the three rotation-only EXIF codes to degrees; mirrored, transposed, normal and
    	 * unknown codes all give 0.
    	 */
    	private static int exifOrientationToDegrees(int exifOrientation) {
    	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
    		    return 90;
    		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
    		    return 180;
    		} else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
    		    return 270;
    		}
    		    return 0;
    		}

    	private void registAndroidDB(String path) {
			// (1)Activityがもっているコンテレント・リゾルバの参照をとる
		    ContentResolver contentResolver = getContentResolver();
		    // (2)登録する画像の情報を準備する
		    //  ContentValuesのインスタンスを生成する
		    ContentValues values = new ContentValues();
		    //  以下の値を登録する
		    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		    //  登録する画像のパスを登録する ここでは指定のフォルダに画像が登録されている前提
		    values.put(MediaStore.Images.Media.DATA, path);
			// (3)コンテントプロバイダに登録する
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

    /**
     * Builds the zoom bitmap so that the long side of the upright image matches viewHeight. Images
     * that end up wider than tall, or square, get an extra 90-degree turn.
     */
    public Bitmap setEnlargedBitmap(String path, int viewWidth, int viewHeight){

    	int rotation = 0;

		try {
			//回転を取得
			rotation = rotationForImage(this, Uri.parse(path));
		} catch(Exception e) { }

        //回転変数
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        //ビットマップオプション作成
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;

        try {
            in = this.openFileInput(path);
            BitmapFactory.decodeStream(in, null, options);
             try {
                in.close();
             } catch (IOException e) {}
        } catch(Exception e) {
             try {
                 in = getContentResolver().openInputStream(Uri.parse(path));
                 BitmapFactory.decodeStream(in, null, options);
                 try {
                     in.close();
                 } catch(IOException e1) {}
             } catch(FileNotFoundException e2) {

             }

         }

         // 画像の幅
         int WidthSample = options.outWidth;

         // 画像の高さ
         int HeightSample = options.outHeight;

         // A photo turned by 90 or 270 degrees is shown with its width and height swapped.
         if(rotation == 90 || rotation == 270){
             WidthSample = options.outHeight;
             HeightSample = options.outWidth;
         }

         //inPreferredConfig = ImageView の img
         options.inPreferredConfig = Bitmap.Config.RGB_565;

         //表示されているwindoeのサイズを取得
         Display display = this.getWindowManager().getDefaultDisplay();

       //windowのサイズ
         int vh, vw;

           //SDKバージョンで場合分け
           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

               vw = display.getWidth();

               vh = display.getHeight();
           } else {

               Point size = new Point();

               display.getSize(size);

               vh = size.y;

               vw = size.x;

           }

         options.inJustDecodeBounds = false;

         if (this.enlarged_img != null) {
             this.enlarged_img.recycle();
             this.enlarged_img = null;
         }

         try {

             in = this.openFileInput(path);
             this.enlarged_img= BitmapFactory.decodeStream(in, null, options);
             try {
                    in.close();
             } catch (IOException e) { }
         } catch (Exception e) {

             try {
                    in = getContentResolver().openInputStream(Uri.parse(path));
                    this.enlarged_img = BitmapFactory.decodeStream(in, null, options);
                    try{
                        in.close();

                    } catch(IOException e1){}

             } catch(FileNotFoundException e2) {
            }

         }

         // 画像のサイズ
         float scw, sch;

         // After the swap, a taller-than-wide image is scaled so that its height equals
         // viewHeight.
         if(WidthSample < HeightSample) {

        	 scw = viewHeight/(float)HeightSample;
        	 matrix.postScale(scw, scw);
         }

         else {
        	 // Otherwise the width is the longer or equal side: it is scaled to viewHeight and
        	 // then turned 90 degrees so it runs vertically. Example: 4000x3000 at rotation 0 with
        	 // viewHeight 1600 gives 0.4, so a 1600x1200 image becomes 1200 wide by 1600 tall.
        	 sch = viewHeight/(float)WidthSample;
        	 matrix.postScale(sch, sch);
        	 matrix.postRotate(90);
         }

           //bitmapの作成
           try {
                // Rotation, scale and the extra turn are applied in one pass over the
                // full-resolution decode; a failed decode leaves null, which the zoom handler
                // treats as nothing to show.
                this.enlarged_img = Bitmap.createBitmap(this.enlarged_img, 0, 0, enlarged_img.getWidth(), enlarged_img.getHeight(), matrix, true);

           } catch (Exception e) { }

         return this.enlarged_img;
    }

    /** 写真を執筆した際の取り消し確認ダイアログ */
	private void inputDataClearDialog(final Intent intent) {

		//記事内容を取得
		String photoName = ((EditText)findViewById(R.id.photo_record_name)).getText().toString().trim();

    	// SharedPreferencesを取得
    	SharedPreferences sharedPreferences = getSharedPreferences("Gallery", MODE_PRIVATE);
        String photoGalleryStr = sharedPreferences.getString("photo_gallery", "");

		//入力が空の場合終了する
		if(photoName.equals("") && photoGalleryStr.equals("")) {
			// No title and no photo: the screen closes at once without asking, and the body text
			// is not checked.
			finish();
		//入力あり
		} else {
			// Otherwise the user is asked before discarding; OK closes the screen, and onDestroy
			// then drops the saved photo URI.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoRecordInsertActivity.this);
			// タイトル設定.
			alertDialog.setTitle(getString(R.string.app_name));
			// 内容設定
			alertDialog.setMessage(getString(R.string.photo_record_clear_dialog));
			//ボタンの文字
			final String ok = getString(R.string.dialog_ok);
			final String ng = getString(R.string.dialog_ng);
			// OKボタンの処理
			alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			// NGボタンの処理
			alertDialog.setNegativeButton(ng, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					//何もしない
				}
			});
			alertDialog.create().show();
		}
	}
}
