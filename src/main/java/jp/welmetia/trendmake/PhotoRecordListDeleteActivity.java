/*
 * Shows the same tblAppManasysMemo rows as checkable items and deletes the checked ones in a
 * single step. setPhotoRecordArray loads parallel per-column arrays, newest first.
 * photoRecordListSetting rebuilds the list and resets cardCheckedArray to one false entry per row,
 * so index i of the ids, the list and the flags refers to the same record. onItemClick toggles a
 * flag and shows the delete button only while at least one flag is set, and getView redraws each
 * row from those flags. Confirming the deletion removes every checked id and closes the screen.
 */
package jp.welmetia.trendmake;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// ----------------------------------------------------
// クラス名： PhotoRecordListDeleteActivity
// 内　用 ： 画像付き記録リスト（DB削除操作）画面
// ----------------------------------------------------
@SuppressWarnings({ "unused", "deprecation" })
public class PhotoRecordListDeleteActivity extends AppBaseActivity implements OnItemClickListener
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

	// 項目のチェック状態
	List<Boolean> cardCheckedArray = new ArrayList<Boolean>();

	// ----------------------------------------------------
	// メソッド名 : onCreate
	// 引数 ：  savedInstanceState
	// 戻り値 : なし
	// 内　用 ： 画面初期化
	// ----------------------------------------------------
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_record_list_delete);

		// トピックス情報表示
		topicsInfoSetting();

		// 写メ記録リスト表示
		photoRecordListSetting();


		// キャンセルボタン押下時処理
		TextView back;
		back = (TextView)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				// Cancel closes the screen without touching the database. The list screen reloads
				// in its own onRestart.
				finish();
			}
		});


		// 削除ボタン押下時処理
		TextView delete;
		delete = (TextView)findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				// 確認ダイアログに表示
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhotoRecordListDeleteActivity.this);
				alertDialog.setTitle(getString(R.string.app_name));
				alertDialog.setMessage(getString(R.string.photo_record_delete_message));
				final String ok = (getString(R.string.dialog_ok));
				final String ng = (getString(R.string.dialog_ng));
				alertDialog.setPositiveButton(
						ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SQLiteDBHelper helper = SQLiteDBHelper.getInstance(PhotoRecordListDeleteActivity.this);
								SQLiteDatabase writable_db = helper.getWritableDatabase();
								// 選択したデータを削除する
								for(int i=0;i<photoRecordIdArray.length;i++){
									if(cardCheckedArray.get(i)){
										writable_db.delete("tblAppManasysMemo", "_id = ?", new String[]{photoRecordIdArray[i]});
									}
								}
								// 戻る
								finish();
								// By this point the screen is finishing. Returning to the list
								// screen triggers its onRestart, which reloads without the deleted
								// rows.
								Toast.makeText(PhotoRecordListDeleteActivity.this, "削除しました", Toast.LENGTH_SHORT).show();
							}

						});
				alertDialog.setNegativeButton(
						ng,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
				alertDialog.create().show();
			}
		});
	}


	// ----------------------------------------------------
	// メソッド名　： onRestart
	// 引数 :  なし
	// 戻り値： なし
	// 内　用 ： 再表示時処理
	// ----------------------------------------------------
	protected void onRestart()
	{
		// Reloading also clears every check, so selections made before the screen was left are not
		// kept.
		super.onRestart();
		// トピックス情報表示
		topicsInfoSetting();
		// 写メ記録リスト表示
		photoRecordListSetting();
	}


	// ----------------------------------------------------
	// メソッド名 : setPhotoRecordArray
	// 引数 : なし
	// 戻り値 : なし
	// 内　用　： DBから取得した写メ記録情報の配列作成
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
				c = db.query("tblAppManasysMemo",	// テーブル名
						SQLiteDBHelper.COLUMN_LIST_MEMO,	// フィールド
						"",									// 行を選択
						null,
						null,
						null,
						"_id Desc");							// ソート順
				while (c.moveToNext()) {
					// Columns are taken by position 0 to 4 as id, name, path, text and date. Each
					// row appends to every list, so the lists stay aligned.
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
				// The fields change only after the whole read succeeds. An exception is swallowed,
				// and the previous arrays stay in place.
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
	// 引数 ：  parent、view、position、id
	// 戻り値 : なし
	// 内　用 ： リストアイテムクリック時処理
	// ----------------------------------------------------
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
		// The row tap toggles the checkbox, and the new state is copied into cardCheckedArray at
		// the same position, so it survives when rows are redrawn.
		chk.setChecked(!chk.isChecked());
		if(chk.isChecked()){
			// A checked row gets an opaque highlight. "#00FFFFFF" has alpha 00, so an unchecked
			// row is transparent.
			view.setBackgroundColor(Color.parseColor("#FFEFBF"));
			cardCheckedArray.set(position, true);
		}else{
			view.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			cardCheckedArray.set(position, false);
		}

		TextView delete;
		delete = (TextView) findViewById(R.id.delete);

		// The loop stops at the first checked flag. Unchecked flags before it set GONE, but the
		// break leaves the button VISIBLE. Example: [false, true, false] sets GONE at 0, then
		// VISIBLE at 1, and stops; [false, false] ends GONE.
		for(int i=0;i<cardCheckedArray.size();i++){
			// １つでもチェックがあれば削除ボタン表示
			if(cardCheckedArray.get(i)){
				delete.setVisibility(View.VISIBLE);
				break;
			}else{
				delete.setVisibility(View.GONE);
			}
		}
	}


	// ----------------------------------------------------
	// メソッド名 :  photoRecordListSetting
	// 引数  なし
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
		// The checks start again with the reloaded rows, so nothing is selected for deletion.
		cardCheckedArray.clear();
		// The button stays hidden until onItemClick finds a checked row, which matches the
		// all-false flags added below.
		findViewById(R.id.delete).setVisibility(View.GONE);

		// 写メ記録が無い場合はメッセージを表示
		if(photoRecordNameArray == null){
			Toast.makeText(this, getString(R.string.no_photo_record_message), Toast.LENGTH_LONG).show();
		} else {
			cnt = photoRecordNameArray.length;
		}
		// DBのデータ数分ループ
		for(int i=0;i<cnt;i++){
			Map<String, String>  item = new HashMap<String, String> ();
			item.put("key_name", photoRecordNameArray[i]);
			item.put("key_date", photoRecordDateArray[i]);
			resultData.add(item);
			// One flag per row keeps cardCheckedArray the same length as photoRecordIdArray, which
			// the delete loop indexes in parallel.
			cardCheckedArray.add(false);	// 項目数分のチェック状態を追加
		}

		// アダプタのdata、row、keys、idsに値を設定
		CustomAdapter adapter = new CustomAdapter
				(this,
						resultData,
						R.layout.photo_record_list_rows_delete,
						new String[] {"key_name","key_date"},
						new int[] {R.id.photo_record_name, R.id.topics_title});

		// リストビューにアダプタを設定
		ListView topics_list = (ListView)findViewById(R.id.listview);
		topics_list.setAdapter(adapter);
		topics_list.setOnItemClickListener(this);
	}



	// ----------------------------------------------------
	// 内部クラス：CustomAdapterクラス
	// ----------------------------------------------------
	public class CustomAdapter extends SimpleAdapter
	{
		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context con, List<? extends Map<String, ?>> data, int row, String[] keys, int[] ids)
		{
			super(con, data, row, keys, ids);
		}

		//各行の子画面を設定
		public View getView(int position, View convertView, ViewGroup parent)
		{
			//ListView取得
			ListView lv = (ListView)parent;
			//レイアウトインフレータ取得
			mLayoutInflater = getLayoutInflater();
			//表示するレイアウトを取得
			View view = mLayoutInflater.inflate(R.layout.photo_record_list_rows_delete, parent, false);
			//データ取得
			Map<String, String> item = (Map<String, String>)lv.getItemAtPosition(position);
			//各種データを表示データにセット
			TextView photo_record_name = (TextView)view.findViewById(R.id.photo_record_name);
			photo_record_name.setText(item.get("key_name"));
			CheckBox chk = (CheckBox)view.findViewById(R.id.chk);
			// Each row view is inflated fresh, so its checkbox and background are restored from
			// cardCheckedArray. A row scrolled out and back keeps its selection.
			chk.setChecked(cardCheckedArray.get(position));
			if(chk.isChecked()){
				view.setBackgroundColor(Color.parseColor("#FFEFBF"));
				// Writes back the value that was just read, so the flags are left unchanged.
				cardCheckedArray.set(position, true);
			}else{
				view.setBackgroundColor(Color.parseColor("#00FFFFFF"));
				cardCheckedArray.set(position, false);
			}
			return view;
		}
	}

}
