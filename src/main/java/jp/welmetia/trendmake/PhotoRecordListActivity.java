/*
 * Lists saved photo records from the tblAppManasysMemo table, newest first, and sends taps to the
 * detail, insert and bulk-delete screens. setPhotoRecordArray fills five parallel fields, one per
 * column, and index i in each of them describes the same row. photoRecordListSetting calls it and
 * builds the ListView from the name and date arrays in that order, so a list position is also an
 * index into photoRecordIdArray. onCreate and onRestart both reload before onResume runs, and
 * onResume leaves for the insert screen when no ids were loaded. A tap checks storage and camera
 * permissions before it opens the detail screen, and a long press deletes one record after
 * confirmation.
 */
package jp.welmetia.trendmake;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ----------------------------------------------------
// クラス名： PhotoRecordListActivity
// 内　用　： 画像付き記録リスト画面
// ----------------------------------------------------
@SuppressWarnings({ "unused", "deprecation" })
public class PhotoRecordListActivity extends AppBaseActivity implements OnItemClickListener, OnItemLongClickListener
{
	// 写メ記録のカードID配列
	String[] photoRecordIdArray;
	// 写メ記録の名前配列
	String[] photoRecordNameArray;
	// 写メ記録の画像配列
	String[] photoRecordPathArray;
	// 写メ記録のテキスト配列
	String[] photoRecordTextArray;
	// 写メ記録の日付配列
	String[] photoRecordDateArray;

	// 写メ記録のカードID
	String photo_record_id;


	// ----------------------------------------------------
	// メソッド名 : onCreate
	// 引数： savedInstanceState
	// 戻り値： なし
	// 内　用 ： 写メ記録リスト画面 画面初期化
	// ----------------------------------------------------
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_record_list);
		// トピックス情報表示
		topicsInfoSetting();

		// 写メ記録リスト表示
		photoRecordListSetting();

		// 新規登録ボタン
		TextView add;
		// The add button opens the insert screen without finishing this one, so coming back goes
		// through onRestart and reloads the list.
		add = (TextView)findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				Intent photoRecordInsertActivity = new Intent(PhotoRecordListActivity.this, PhotoRecordInsertActivity.class);
				startActivity(photoRecordInsertActivity);
			}
		});
     	//	DB削除ボタン
		TextView delete;
		delete = (TextView) findViewById(R.id.delete);
		// Rows removed on the bulk-delete screen disappear here on return, because onRestart
		// rebuilds the list; photoRecordListSetting controls whether this button is visible at
		// all.
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent photoRecordDeleteActivity = new Intent(PhotoRecordListActivity.this,PhotoRecordListDeleteActivity.class);
				startActivity(photoRecordDeleteActivity);
			}
		});
	}


	// ----------------------------------------------------
	// メソッド名 : onResume
	// 引数 : なし
	// 戻り値 : なし
	// 内　用 ： 再表示時処理
	// ----------------------------------------------------
	protected void onResume()
	{
		super.onResume();
		// This runs after onCreate or onRestart has reloaded the arrays, so it sees the current
		// row count. A null array (the query failed before assignment) and an empty one both send
		// the user to the insert screen and close this list, so the list is never left showing
		// nothing.
		if(photoRecordIdArray == null || photoRecordIdArray.length <= 0){
			Intent photoRecordInsertActivity = new Intent(PhotoRecordListActivity.this, PhotoRecordInsertActivity.class);
			startActivity(photoRecordInsertActivity);
			finish();
		}
	}


	// ----------------------------------------------------
	// メソッド名 : onRestart
	// 引数 : なし
	// 戻り値 : なし
	// 内　用 ： 再表示時処理
	// ----------------------------------------------------
	protected void onRestart()
	{
		super.onRestart();
		// トピックス情報表示
		topicsInfoSetting();
		// 写メ記録リスト表示
		photoRecordListSetting();
	}

	// Request code passed to requestPermissions in onItemClick and matched again in
	// onRequestPermissionsResult.
	public final int PERMISSON_REQUEST = 20;

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

		switch(requestCode){
			case PERMISSON_REQUEST:
				//許可されていない場合
				if(grantResults.length <= 0 || grantResults[0] + grantResults[1] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG).show();
				}else{	// 写メ記録情報詳細画面へ
					Intent next = new Intent(this, PhotoRecordDetailActivity.class);
					// onItemClick stored photo_record_id before the permission prompt, so the
					// detail screen opens for the row that was tapped.
					next.putExtra("card_id", photo_record_id);
					startActivity(next);
				}
				break;
		}
	}

	// ----------------------------------------------------
	// メソッド名 : setPhotoRecordArray
	// 引数 : なし
	// 戻り値 : なし
	// 内　用 ： DBから取得した写メ記録情報の配列作成
	// ----------------------------------------------------
	private void setPhotoRecordArray()
	{
		// SQLiteアクセス用オブジェクト（読み込み）
		SQLiteDatabase db = null;
		try {
			SQLiteDBHelper helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();
			// DBから取得した値をリストに追加する
			Cursor c = null;
			try
			{
				// ArrayList型を扱うため初期化
				List<String> photo_record_id = new ArrayList<String>();
				List<String> photo_record_name = new ArrayList<String>();
				List<String> photo_record_path = new ArrayList<String>();
				List<String> photo_record_text = new ArrayList<String>();
				List<String> photo_record_date = new ArrayList<String>();
				// 抽出
				c = db.query("tblAppManasysMemo",     	// テーブル名
						SQLiteDBHelper.COLUMN_LIST_MEMO,	// フィールド
						"",									// 行を選択
						null,
						null,
						null,
						"_id Desc");							// ソート順
				// Columns are read by position 0 to 4 as id, name, path, text and date, so they
				// rely on the column order in SQLiteDBHelper.COLUMN_LIST_MEMO. Each row appends to
				// all five lists, which keeps them the same length.
				while (c.moveToNext()) {
					photo_record_id.add(new String(c.getString(0)));
					photo_record_name.add(new String(c.getString(1)));
					photo_record_path.add(new String(c.getString(2)));
					photo_record_text.add(new String(c.getString(3)));
					photo_record_date.add(new String(c.getString(4)));
				}
				// photoのデータ配列に変換
				String photo_record_id_array[] = photo_record_id.toArray(new String[0]);
				String photo_record_name_array[] = photo_record_name.toArray(new String[0]);
				String photo_record_path_array[] = photo_record_path.toArray(new String[0]);
				String photo_record_text_array[] = photo_record_text.toArray(new String[0]);
				String photo_record_date_array[] = photo_record_date.toArray(new String[0]);
				// The fields are replaced only after every row has been read. If any step throws,
				// the exception is swallowed and the fields keep their previous values, which are
				// null on the first load.
				photoRecordIdArray = photo_record_id_array;
				photoRecordNameArray = photo_record_name_array;
				photoRecordPathArray = photo_record_path_array;
				photoRecordTextArray = photo_record_text_array;
				photoRecordDateArray = photo_record_date_array;
			} catch (Exception e) {}
			finally {
				if (c != null) {
					c.close();
				}
			}
		}
		catch (Exception e) {}
		finally {
			if (db != null) {
				db.close();
			}
		}
	}

	// ----------------------------------------------------
	// メソッド名 : onItemClick
	// 引数 ： parent、view、position、id
	// 戻り値 : なし
	// 内　用 ： リストアイテムクリック時処理
	// ----------------------------------------------------
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// クリックしたデータのIDを取得
		photo_record_id = photoRecordIdArray[position];

		// This uses the same arithmetic as onRequestPermissionsResult: the two checks sum to 0
		// only when both are granted. Otherwise the system prompt is shown, and navigation waits
		// for the callback.
		if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
				+ ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA )
				!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA }, PERMISSON_REQUEST);
		}else{
			// 写メ記録情報詳細画面へ
			Intent next = new Intent(this, PhotoRecordDetailActivity.class);
			next.putExtra("card_id", photo_record_id);
			startActivity(next);
		}


	}


	// ----------------------------------------------------
	// メソッド名 : onItemLongClick
	// 引数 ： parent、view、position、id
	// 戻り値 : true
	// 内　用 ： リストアイテムロングクリック時処理
	// ----------------------------------------------------
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{
		// 確認ダイアログに表示
		final String delete_id = photoRecordIdArray[position];
		// delete_id is captured as a final local before the dialog opens, so the confirmed delete
		// targets this row even if the arrays are later replaced.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoRecordListActivity.this);
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage("削除しますか？");
		final String ok = (getString(R.string.dialog_ok));
		final String ng = (getString(R.string.dialog_ng));
		alertDialog.setPositiveButton(
				ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 対象データを削除する
						SQLiteDBHelper helper = SQLiteDBHelper.getInstance(PhotoRecordListActivity.this);
						SQLiteDatabase writable_db = helper.getWritableDatabase();
						// Deletes the single row whose _id matches, then rebuilds the list from
						// the database so positions and arrays stay aligned.
						writable_db.delete("tblAppManasysMemo", "_id = ?", new String[]{delete_id});
						// 写メ記録リスト表示
						photoRecordListSetting();
						Toast.makeText(PhotoRecordListActivity.this, "削除しました", Toast.LENGTH_SHORT).show();
					}

				});
		alertDialog.setNegativeButton(
				ng,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.create().show();

		// Returning true marks the long press as consumed, so the ListView does not also deliver
		// it as an item click.
		return true;
	}


	// ----------------------------------------------------
	// メソッド名 : photoRecordListSetting
	// 引数 ： なし
	// 戻り値 : なし
	// 内　用 ： 写メ記録データリスト情報設定
	// ----------------------------------------------------
	private void photoRecordListSetting()
	{
		// リスト表示データを格納するためのリスト
		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();
		// 変数初期化
		Integer cnt = 0;

		// 写メ記録の配列取得
		setPhotoRecordArray();
		// 写メ記録が無い場合はメッセージを表示
		if(photoRecordNameArray == null){
			// Null here means the query failed before the arrays were set. An empty table gives a
			// zero-length array and cnt 0 without this message.
			Toast.makeText(this, getString(R.string.no_photo_record_message), Toast.LENGTH_LONG).show();
		} else {
			cnt = photoRecordNameArray.length;
		}

		// 写メ記録が０件の場合は削除ボタンを非表示
		if(cnt == 0){
			TextView delete;
			delete = (TextView)findViewById(R.id.delete);
			// With no rows the delete button is hidden, so the bulk-delete screen cannot be opened
			// on an empty table.
			delete.setVisibility(View.GONE);
		} else {
			findViewById(R.id.delete).setVisibility(View.VISIBLE);
		}

		// DBのデータ数分ループ
		for(int i=0;i<cnt;i++){
			Map<String, String>  item = new HashMap<String, String> ();
			// Maps are added in array order, so adapter item i matches photoRecordIdArray[i] used
			// by both click handlers. Example: with _ids 7, 5 and 2, the rows show in that order,
			// and tapping position 1 opens _id 5.
			item.put("key_name", photoRecordNameArray[i]);
			item.put("key_date", photoRecordDateArray[i]);
			resultData.add(item);

		}
		// アダプタのdata、row、keys、idsに値を設定
		CustomAdapter adapter = new CustomAdapter
				(this,
						resultData,
						R.layout.photo_record_list_rows,
						new String[] {"key_name","key_date"},
						new int[] {R.id.photo_record_name, R.id.topics_title});

		// リストビューにアダプタを設定
		ListView topics_list = (ListView)findViewById(R.id.listview);
		// Every reload sets a new adapter and registers the listeners again, which replaces the
		// ones set before.
		topics_list.setAdapter(adapter);
		topics_list.setOnItemClickListener(this);
		topics_list.setOnItemLongClickListener(this);
	}


	// ----------------------------------------------------
	// 内部クラス：CustomAdapterクラス
	// ----------------------------------------------------
	public class CustomAdapter extends SimpleAdapter
	{
		/**
		 * Fetched from the activity on each getView call. Each row is inflated anew rather than
		 * reusing convertView.
		 */
		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context con, List<? extends Map<String, ?>> data, int row, String[] keys, int[] ids)
		{
			super(con, data, row, keys, ids);
		}

		// 各行の子画面を設定
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//ListView取得
			ListView lv = (ListView)parent;
			//レイアウトインフレータ取得
			mLayoutInflater = getLayoutInflater();
			//表示するレイアウトを取得
			View view = mLayoutInflater.inflate(R.layout.photo_record_list_rows, parent, false);
			//データ取得
			Map<String, String> item = (Map<String, String>)lv.getItemAtPosition(position);
			//各種データを表示データにセット
			TextView photo_record_name = (TextView)view.findViewById(R.id.photo_record_name);
			// Only the name is written into the row. This override replaces SimpleAdapter's own
			// binding, so the key_date mapping given to the constructor is not applied here.
			photo_record_name.setText(item.get("key_name"));

			return view;
		}
	}

}
