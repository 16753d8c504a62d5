/*
 * Shows the user's stamp card as a grid of cells, five per row, read from the local SQLite stamp
 * table, with the current point total beside it, and sends each button to another screen. onCreate
 * loads the stamp fields into parallel arrays through setStampArray and the point through
 * setStampActivePoint, then walks the arrays by index, sorts each stamp into one of four states,
 * and has createLinear turn each state into a cell. The tameru button checks a stored preference,
 * the platform version and two runtime permissions, in that order, before opening
 * StampPutActivity. onRequestPermissionsResult finishes that permission path. The header logo
 * starts StampReloadAsyncTask only when a network is connected, and closes the screen otherwise.
 */
package jp.welmetia.trendmake;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class StampTableActivity extends AppBaseActivity {

	/**
	 * Parallel arrays where index i in every one refers to the same table row, in cursor order.
	 * They stay null if setStampArray never reaches its assignments. The get and use flags hold
	 * numeric text that onCreate parses with Integer.parseInt.
	 */
	String[] stampNoArray;
	String[] stampRowArray;
	String[] stampColumnArray;
	String[] stampGetFlagArray;
	String[] stampUseFlagArray;
	String[] stampUseDisplayArray;
	/**
	 * Holds the "check_flag" preferences, whose "isSet" boolean decides whether tameru goes toward
	 * stamping or to the customer attribute dialog.
	 */
	private SharedPreferences cheakPref;
	/**
	 * Keeps "0" when the point table has no rows or the read fails.
	 */
	String stampActivePoint = "0";
	public final int PERMISSON_REQUEST = 20;
	/**
	 * Static so that only one unsupported-version toast exists at a time, and it is set back to
	 * null when that toast's view detaches.
	 */
	private static Toast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_table);

		Integer stampCount = 0;

		cheakPref = getSharedPreferences("check_flag",Context.MODE_PRIVATE);

		// The stamp arrays and point must be loaded before the grid loop and the point text below
		// read them.
		this.topicsInfoSetting();
		this.setStampArray();
		this.setStampActivePoint();

		// Null means the database was unavailable or the read threw. An empty table gives a
		// zero-length array instead, which shows no toast and builds an empty grid.
		if (stampNoArray == null) {
			Toast.makeText(StampTableActivity.this,
					getString(R.string.no_topics_message), Toast.LENGTH_LONG)
					.show();
		}else{

			stampCount = stampNoArray.length;
		}

		TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		TableRow tableRow = null;
		LinearLayout stampLinear;
		Integer active = 0;
		Integer stampGet = 0;
		Integer stampUse = 0;
		// State per stamp: not yet got gives 0, got with empty display text gives 1, got and used
		// with display text gives 2, got and not used but with display text gives 3. For example
		// get=1, use=1, display "x" gives 2 with "x" as the label.
		for (int i = 0; i < stampCount; i++) {
			// A flag that is not numeric throws NumberFormatException here, and nothing in
			// onCreate catches it.
			stampGet = Integer.parseInt(stampGetFlagArray[i]);
			stampUse = Integer.parseInt(stampUseFlagArray[i]);
			String stampUseDisplay = "";
			if (stampGet == 1) {
				active = 1;
				if (stampUse == 1 && stampUseDisplayArray[i] != null && stampUseDisplayArray[i].length() != 0 ) {
					active = 2;
					stampUseDisplay = stampUseDisplayArray[i];
				} else {
					if (stampUseDisplayArray[i] != null && stampUseDisplayArray[i].length() != 0 ) {
						active = 3;
					}
				}
			} else {
				active = 0;
			}

		     // A new row starts at i=0, 5, 10 and so on, so stamps 0 to 4 share the first row.
		     // Because i=0 always creates a row, tableRow is never null when a cell is added.
		     if (i % 5 == 0) {
		    	 tableRow = new TableRow(this);
		         tableLayout.addView(tableRow);
			     tableRow.setGravity(Gravity.CENTER);
		     }

			stampLinear = createLinear(stampNoArray[i], active,stampUseDisplay);
			tableRow.addView(stampLinear);
		    }

		TextView currentPointText = (TextView) findViewById(R.id.genzai_pt);
		currentPointText.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		currentPointText.setText(stampActivePoint);

		// ためる＊＊＊＊ボタン
		ImageButton tameruButton = (ImageButton) findViewById(R.id.stamp_bn_tameru);
		tameruButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stamping is offered only after the "isSet" flag has been stored; otherwise the
				// dialog below is shown.
				if (cheakPref.getBoolean("isSet", false)) {

					// On API level 10 and below, tapping only shows a message.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
						// While a toast is still on screen, further taps show nothing.
						if (mToast == null) {
							String strMsg = getString(R.string.dialog_message_unsupported);
						    mToast = Toast.makeText(v.getContext(), strMsg, Toast.LENGTH_LONG);
							//　Toastの表示が終わったらmToastをクリア
							new FrameLayout(v.getContext()) {
								{
									addView(mToast.getView());
									mToast.setView(this);
								}

								@Override
								public void onDetachedFromWindow() {
									super.onDetachedFromWindow();
									mToast = null;
								}
							};
							mToast.show();
							}
					}else if (ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							+ ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

			            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the summed check
			            // is 0 only when both are granted. If either is denied, both are asked for
			            // again, and the answer arrives in onRequestPermissionsResult.
			            ActivityCompat.requestPermissions(
			                    StampTableActivity.this,
			                    new String[]{
			                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
			                            Manifest.permission.CAMERA},
			                    PERMISSON_REQUEST);

					}else{

						// Both permissions are already held, so stamping opens directly.
						Intent intent = new Intent(StampTableActivity.this,
								StampPutActivity.class);

						startActivity(intent);
					}

				} else {

					// Asks the user to enter customer attributes first. Cancelling only shows a
					// toast and leaves the flag unset.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							StampTableActivity.this);
					builder.setTitle(getString(R.string.app_name));
					builder.setMessage(getString(R.string.dialog_message_custom));

					String positiveString = getString(R.string.dialog_ok);
					String negativeString = getString(R.string.dialog_ng);
					builder.setPositiveButton(positiveString,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// OK button pressed

									Intent intent = new Intent(
											StampTableActivity.this,
											CustomerAttributeActivity.class);
									startActivityForResult(intent, 0);
								}
							});

					builder.setNegativeButton(negativeString,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel button pressed

									Toast toast = Toast.makeText(
											getApplicationContext(),
											getString(R.string.dialog_message_custom_toast), Toast.LENGTH_LONG);
											toast.show();
								}
							});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			}
		});

		// つかう＊＊＊＊ボタン
		ImageButton tsukauButton = (ImageButton) findViewById(R.id.stamp_bn_tsukau);
		tsukauButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(StampTableActivity.this,
						StampUseActivity.class);

				startActivity(intent);
			}
		});

		ImageButton footerStampButton = (ImageButton) findViewById(R.id.top_footer_btn_stamp);
		// Disabled and drawn in its "on" image because this screen is the stamp screen itself.
		footerStampButton.setEnabled(false);
		footerStampButton.setImageResource(R.drawable.footer_btn_stamp_on);

		// ロゴ*******ボタン
		ImageView headerLogo = (ImageView) findViewById(R.id.header_logo);
		headerLogo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String strMsg = "";

				// No active network and a disconnected network both show the no-network message
				// and close this screen. The trailing "!" or "!!" tells the two cases apart.
				ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();

				strMsg = getString(R.string.no_network_message);
				if (networkInfo == null) {
					Toast.makeText(StampTableActivity.this, strMsg + "!",
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					if (networkInfo.isConnected()) {
						try {
							// Any exception thrown while creating or starting the task shows the
							// error message and closes the screen.
							new StampReloadAsyncTask(StampTableActivity.this)
									.execute();
						} catch (Exception e) {
							strMsg = getString(R.string.error_message);
							Toast.makeText(StampTableActivity.this, strMsg,
									Toast.LENGTH_LONG).show();
							finish();
						}
					} else {
						Toast.makeText(StampTableActivity.this, strMsg + "!!",
								Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}
		});
	}

	/*
	 * (Activityの再スタートで呼び出される)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only topics info is reloaded on restart; the grid and point built in onCreate stay as
		// they were.
		this.topicsInfoSetting();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSON_REQUEST:
				// Results follow the order of the request, storage then camera, and the same sum
				// rule applies: 0 only when both are granted.
				if (grantResults.length > 0 && grantResults[0] + grantResults[1]
						== PackageManager.PERMISSION_GRANTED) {
					Intent intent = new Intent(this, StampPutActivity.class);
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(this, getString(R.string.enable_permission_msg), Toast.LENGTH_LONG);
					toast.show();
				}
		}
	}

	/**
	 * Builds one cell: state 0 shows the stamp number, state 2 shows the display text at size 20,
	 * and states 1 and 3 show an empty label at size 25. Any other value leaves the default
	 * background and an unset label.
	 */
	private LinearLayout createLinear(String number, Integer active,String display_date) {

		LinearLayout myLinearLayout = new LinearLayout(this);
		myLinearLayout.setOrientation(LinearLayout.VERTICAL);
		myLinearLayout.setGravity(Gravity.CENTER);

		if (active==0){
			myLinearLayout.setBackgroundResource(R.drawable.stamp_use_blank);
		}else if (active==1){
			myLinearLayout.setBackgroundResource(R.drawable.stamp_use_active);
		}else if (active==2){
			myLinearLayout.setBackgroundResource(R.drawable.stamp_use_date);
		}else if (active==3){
			myLinearLayout.setBackgroundResource(R.drawable.stamp_use_used);
		}

		TextView text = new TextView(this);
		if (active==0){
			text.setText(number);
		}else if (active==1){
			text.setText("");
		}else if (active==2){
			text.setText(display_date);
		}else if (active==3){
			text.setText("");
		}
		text.setGravity(Gravity.CENTER);
		if ( active==2 ){
			text.setTextColor(Color.parseColor("#a1a1a1"));
			text.setTextSize(20);
		}else{
			text.setTextColor(Color.parseColor("#a1a1a1"));
			text.setTextSize(25);
		}
		text.setPadding(2, 2, 2, 2);
		text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));

		myLinearLayout.addView(text);

		return myLinearLayout;
	}

	/**
	 * Reads every row of the stamp table, with no selection, and copies projection columns 1 to 6;
	 * column 0 is skipped. A null column makes new String throw, and the empty catch then leaves
	 * the arrays as they were.
	 */
	private void setStampArray() {

		SQLiteDatabase dbase = null;
		Cursor cursor = null;

		try {
			dbase = new SQLiteDBHelper(this).getReadableDatabase();

			if (dbase != null) {

				List<String> stampNo = new ArrayList<String>();
				List<String> stampRow = new ArrayList<String>();
				List<String> stampColumn = new ArrayList<String>();
				List<String> stampGetFlag = new ArrayList<String>();
				List<String> stampUseFlag = new ArrayList<String>();
				List<String> stampUseDisplay = new ArrayList<String>();

				cursor = dbase.query("tblAppManasysStampTable",
						SQLiteDBHelper.COLUMN_LIST_STAMP_TABLE, "", null, null,
						null, null);

				while (cursor.moveToNext()) {
					String no = new String(cursor.getString(1));
					stampNo.add(no);
					String row = new String(cursor.getString(2));
					stampRow.add(row);
					String column = new String(cursor.getString(3));
					stampColumn.add(column);
					String getFlag = new String(cursor.getString(4));
					stampGetFlag.add(getFlag);
					String useFlag = new String(cursor.getString(5));
					stampUseFlag.add(useFlag);

					String useDisply = new String(cursor.getString(6));
					stampUseDisplay.add(useDisply);
				}

				// The arrays are assigned only after the whole cursor has been read, so a failure
				// partway through never leaves them filled for only some rows.
				stampNoArray = stampNo.toArray(new String[0]);
				stampRowArray = stampRow.toArray(new String[0]);
				stampColumnArray = stampColumn.toArray(new String[0]);
				stampGetFlagArray = stampGetFlag.toArray(new String[0]);
				stampUseFlagArray = stampUseFlag.toArray(new String[0]);
				stampUseDisplayArray = stampUseDisplay.toArray(new String[0]);
			}
		} catch (Exception e) {

		} finally {

			// Closes the cursor before the database. Errors while closing are ignored so that they
			// cannot escape the method.
			try {
				if (cursor != null) {
					cursor.close();
				}
				if (dbase != null) {
					dbase.close();
				}
			} catch (Exception e) {

			}

		}

	}

	/**
	 * Reads the point table in the same way as setStampArray and keeps projection column 1 as
	 * text.
	 */
	private void setStampActivePoint() {

		SQLiteDatabase dbase = null;
		Cursor cursor = null;

		try {
			dbase = new SQLiteDBHelper(this).getReadableDatabase();

			if (dbase != null) {

				cursor = dbase.query("tblAppManasysStampPoint",
						SQLiteDBHelper.COLUMN_LIST_STAMP_POINT, "", null, null,
						null, null);

				// Each row overwrites the last, so the final row wins; for example, rows "10" and
				// "25" give "25".
				while (cursor.moveToNext()) {
					stampActivePoint = new String(cursor.getString(1));
				}

			}
		} catch (Exception e) {

		} finally {

			try {
				if (cursor != null) {
					cursor.close();
				}
				if (dbase != null) {
					dbase.close();
				}
			} catch (Exception e) {

			}

		}

	}
}
