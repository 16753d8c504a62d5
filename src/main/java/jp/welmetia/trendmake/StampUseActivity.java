/*
 * Runs a numeric keypad screen where the user keys in how many stamp points to spend. After two
 * confirmation dialogs and a network check, a background task does the spending. The task fetches
 * the server balance and refuses amounts above it. Otherwise it asks the server to consume the
 * points; on success it fetches the stamp table and balance again and overwrites both local tables
 * with them. The activity finishes when the task ends, opening the stamp table screen on success
 * or showing a toast for the failure kind.
 */
package jp.welmetia.trendmake;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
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
 * Keypad buttons are found by position: a pressed view is matched against mButton, and its index
 * doubles as the key code and, for indexes 0 to 9, as the digit appended to the display.
 */
public class StampUseActivity extends AppBaseActivity implements View.OnClickListener {
    TextView mTextView;
    ImageButton[] mButton;
    /**
     * Order is load-bearing: index 0 to 9 must be the digit buttons in value order, 10 equals and
     * 11 clear, because onClick appends the index itself as the digit and compares it with the
     * KEY_ constants below.
     */
    int[] mId = new int[]{
            R.id.button0,R.id.button1,R.id.button2,R.id.button3,
            R.id.button4,R.id.button5,R.id.button6,R.id.button7,
            R.id.button8,R.id.button9,R.id.buttonEqual,R.id.buttonClear
    };
    /**
     * Each constant equals the position of its button id in mId.
     */
    private final int KEY_0 = 0;
    private final int KEY_1 = 1;
    private final int KEY_2 = 2;
    private final int KEY_3 = 3;
    private final int KEY_4 = 4;
    private final int KEY_5 = 5;
    private final int KEY_6 = 6;
    private final int KEY_7 = 7;
    private final int KEY_8 = 8;
    private final int KEY_9 = 9;
    private final int KEY_EQUAL = 10;
    private final int KEY_CLEAR = 11;
    int beforeStatus = 0; // 直前の計算状態
    int total = 0; // 計算結果格納用
    /**
     * Amount accepted by the last equals press, kept in a field so the second dialog's OK handler
     * can read it after onClick has returned.
     */
    String equalValue = "0";
    /**
     * Balance read from the local point table, shown only. The background task has its own field
     * of the same name, so its server values never reach this one.
     */
    String stampActivePoint = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStampActivePoint must run before the label text is built below, otherwise the label
        // shows the default "0".
        super.onCreate(savedInstanceState);
        //-----Viewはこのレイアウトが背景になります-----
        setContentView(R.layout.stamp_use);

        topicsInfoSetting();

        setStampActivePoint();

        mTextView = (TextView)findViewById(R.id.display);
        mButton = new ImageButton[mId.length];

        // Every keypad button reports to this activity's onClick; mButton[i] stays aligned with
        // mId[i].
        for(int i=0; i<mId.length; i++) {
            mButton[i] = (ImageButton)findViewById(mId[i]);
            mButton[i].setOnClickListener(this);
        }

        TextView textView = (TextView)findViewById(R.id.current_point);
        // For a stored balance of "120" the label reads "pt / 120pt".
        String dispStr = "pt / " + this.stampActivePoint + "pt";

        Typeface font = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        textView.setTypeface(font);
        textView.setText(dispStr);

        // While this screen is open the footer stamp button is disabled and given its "on" image.
        ImageButton topFooterBtnStamp = (ImageButton)findViewById(R.id.top_footer_btn_stamp);
        topFooterBtnStamp.setEnabled(false);
        topFooterBtnStamp.setImageResource(R.drawable.footer_btn_stamp_on);

    }

    /**
     * 初期基本情報取得＋表示
     */
    @Override
    protected void onRestart() {
        // Only topicsInfoSetting is re-run on return; the balance label keeps the value read in
        // onCreate.
        super.onRestart();
        topicsInfoSetting();
    }

    /**
     * テンキー入力処理
     */
    @Override
    public void onClick(View v) {
        // Linear search for the pressed button; break stops at the first match, so each press is
        // handled once.
        for (int i = 0; i < mId.length; i++) {
            if (v.equals(mButton[i])) {
                // Clear resets the display to "0", which the digit branch treats as empty.
                if (i == KEY_CLEAR) {
                    mTextView.setText("0");
                    total = 0;
                    beforeStatus = KEY_CLEAR;
                } else if (i == KEY_EQUAL) {
                    // Equals checks in order: empty text gives ng_3, more than nine characters
                    // gives ng_2, a parsed value of zero or less gives ng_3, and only then are the
                    // confirmation dialogs shown. For example, "0" fails with ng_3, while "50"
                    // opens a dialog reading "50" followed by dialog_message_1.
                    String dispStr = mTextView.getText().toString();
                    beforeStatus = KEY_EQUAL;
                    if (dispStr == null || dispStr.length() == 0) {
                        String errorMessage = getString(R.string.stamp_use_ng_3);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else if (dispStr.length() > 9) {
                        // Ten or more digits may not fit an int, and no balance covers that many points.
                        String errorMessage = getString(R.string.stamp_use_ng_2);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        int usePoint = Integer.parseInt(dispStr);
                        if (usePoint <= 0) {
                            String errorMessage = getString(R.string.stamp_use_ng_3);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // Because digit presses replace a lone "0", the display has no leading
                            // zeros, so this stored text equals the parsed value.
                            this.equalValue = dispStr;
                            int totalInt = Integer.parseInt(dispStr);
                            String total = String.valueOf(Integer.valueOf(totalInt));

                            // Two-step confirmation: OK on this dialog opens a second one, and
                            // only OK on the second starts the network check and the task; either
                            // negative button just closes its dialog.
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                            dlgAlert.setTitle(getString(R.string.app_name));
                            dlgAlert.setMessage(total + getString(R.string.dialog_message_1));

                            String ok = getString(R.string.dialog_ok);
                            String ng = getString(R.string.dialog_ng);

                            dlgAlert.setPositiveButton(ok, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    AlertDialog.Builder dlgAlert2 = new AlertDialog.Builder(StampUseActivity.this);
                                    dlgAlert2.setTitle(getString(R.string.app_name));
                                    dlgAlert2.setMessage(getString(R.string.dialog_message_2));

                                    String ok2 = getString(R.string.dialog_ok);
                                    String ng2 = getString(R.string.dialog_ng);

                                    dlgAlert2.setPositiveButton(ok2, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Three outcomes: no active network gives the
                                            // no-network toast with "!" and finishes; a connected
                                            // network starts the task; a network that exists but
                                            // is not connected gives the same toast with "!!" and
                                            // finishes.
                                            ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                                            NetworkInfo networkInfo = manager.getActiveNetworkInfo();

                                            String errorMessage = getString(R.string.no_network_message);

                                            if (networkInfo == null) {
                                                Toast toast = Toast.makeText(StampUseActivity.this, errorMessage + "!", Toast.LENGTH_LONG);
                                                toast.show();
                                                finish();
                                            } else if(networkInfo.isConnected()){
                                                try {
                                                    // The amount is parsed again from equalValue; any
                                                    // exception while parsing or starting the task shows
                                                    // the generic error and finishes the screen.
                                                    int totalInt = Integer.parseInt(equalValue);
                                                    String total = String.valueOf(Integer.valueOf(totalInt));
                                                    // The amount travels through the constructor, not
                                                    // execute(), so doInBackground ignores its params.
                                                    executePutUse putUseTmp = new executePutUse(total); // ネットワークアクセスなのでAsyncTaskを使う
                                                    putUseTmp.execute();
                                                } catch (Exception exception) {
                                                    String errorMessage2 = getString(R.string.error_message);
                                                    Toast toast2 = Toast.makeText(StampUseActivity.this, errorMessage2, Toast.LENGTH_LONG);
                                                    toast2.show();
                                                    finish();
                                                }
                                            }else{
                                                Toast toast = Toast.makeText(StampUseActivity.this, errorMessage + "!!" , Toast.LENGTH_LONG);
                                                toast.show();
                                                finish();
                                            }
                                        }
                                    });
                                    dlgAlert2.setNegativeButton(ng2, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // キャンセル
                                        }
                                    });
                                    dlgAlert2.create().show();
                                }
                            });
                            dlgAlert.setNegativeButton(ng, new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int which) {
                                    // キャンセル
                                }
                            });
                            dlgAlert.create().show();
                        }
                    }
                } else if (i < KEY_EQUAL) {
                    // Digit press: a display of "0" is treated as empty, so pressing 5 on "0"
                    // gives "5" and pressing 0 gives "0". No length cap here; the nine-character
                    // limit is only checked at equals.
                    String dispStr = mTextView.getText().toString();
                    if (dispStr.equals("0")) {
                        dispStr = "";
                    }
                    String setStr = dispStr + i;
                    mTextView.setText(setStr);

                    // The serif font is set again on every digit press.
                    Typeface font = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
                    mTextView.setTypeface(font);
                    beforeStatus = i;
                }
                break;
            }
        }
    }

    /**
     * スタンプポイント取得
     */
    private void setStampActivePoint() {
        // Reads every row of the point table and keeps column 1 of the last row, which is the
        // second column of SQLiteDBHelper.COLUMN_LIST_STAMP_POINT. On an empty table or any
        // exception the field keeps its value, "0" on first load, and the cursor and database are
        // closed in finally either way.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            SQLiteDBHelper helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();
            if(db != null) {
                cursor = db.query("tblAppManasysStampPoint", SQLiteDBHelper.COLUMN_LIST_STAMP_POINT, "", null, null, null, null);
                while(cursor.moveToNext()) {
                    this.stampActivePoint = new String(cursor.getString(1));
                }
            }
        } catch (Exception e) {
        } finally {
            if(cursor != null) {
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * スタンプ利用
     */
    public class executePutUse extends AsyncTask<String, Void, String> {
        public ProgressDialog m_ProgressDialog = null;
        private String errorMessage = "";
        private String stampUsePoint = "0";
        private String stampNoArray[];
        private String stampRowArray[];
        private String stampColumnArray[];
        private String stampGetFlagArray[];
        private String stampUseFlagArray[];
        private String stampUseDisplayArray[];
        /**
         * Stays "ng" unless the consume response parses with a status; onPostExecute treats only
         * "ok" as success.
         */
        private String stampStatus = "ng";
        /**
         * Set only when the amount exceeds the server balance; this chooses the ng_2 message.
         */
        private Boolean lackFlag = false;
        /**
         * Server balance, filled by setStampPoint; separate from the activity field of the same
         * name.
         */
        private String stampActivePoint = "0";

        /**
         * Takes the amount as a decimal string, later sent as the "point" parameter and shown in
         * the success toast.
         */
        public executePutUse(String stampUsePoint) {
            this.stampUsePoint = stampUsePoint;
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog is visible for the
         * whole request sequence.
         */
        protected void onPreExecute(){
            m_ProgressDialog = new ProgressDialog(StampUseActivity.this);
            String loadingMessage = getString(R.string.loading_message);
            m_ProgressDialog.setMessage(loadingMessage);
            m_ProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // スタンプアクティブ取得 (a failed request ends with the failure message)
            if (!setStampPoint()) {
                return null;
            }

            // Compares the requested amount with the server balance just fetched. With a balance
            // of 120, a request of 50 proceeds, while 150 sets lackFlag and nothing is sent to the
            // consume module.
            Integer usePoint = Integer.parseInt(this.stampUsePoint);
            Integer activePoint = Integer.parseInt(this.stampActivePoint);

            if (usePoint <= activePoint) {
                // The return value is ignored; the outcome is read only from stampStatus.
                useStamp();

                if ("ok".equals(this.stampStatus)) {
                    // スタンプ配列セッティング
                    setStampArray();

                    // スタンプアクティブセッティング
                    setStampPoint();

                    // ローカルに保存
                    SQLiteDatabase db = null;
                    // All writes below run on the background thread through the shared helper
                    // instance.
                    SQLiteDBHelper helper = SQLiteDBHelper.getInstance( StampUseActivity.this );
                    db = helper.getWritableDatabase();
                    // The local stamp table is a full mirror of the server list. Every row is
                    // deleted, then the server list is re-inserted, and all rows share one
                    // register_date taken once before the loop. A failed list keeps the old rows.
                    if (stampNoArray != null) {
                        db.delete("tblAppManasysStampTable", "", null);
                    }
                    Date rightNow = new Date();
                    // The timestamp uses the device's default time zone and a 24-hour clock.
                    SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    String registerDate = fmt.format(rightNow);

                    String stampNo = "";
                    String stampRow = "";
                    String stampColumn = "";
                    String getFlag = "";
                    String useFlag = "";
                    String useDisplay = "";
                    // The six arrays are parallel: index i of each comes from the same entry of
                    // the server's data list.
                    for (int i = 0; stampNoArray != null && i < stampNoArray.length; i++) {
                        ContentValues val = new ContentValues();
                        stampNo = stampNoArray[i];
                        stampRow = stampRowArray[i];
                        stampColumn = stampColumnArray[i];
                        getFlag = stampGetFlagArray[i];
                        useFlag = stampUseFlagArray[i];
                        useDisplay = stampUseDisplayArray[i];
                        val.put("stamp_no", stampNo);
                        val.put("table_row", stampRow);
                        val.put("table_column", stampColumn);
                        val.put("get_flag", getFlag);
                        val.put("use_flag", useFlag);
                        val.put("use_display", useDisplay);
                        val.put("register_date", registerDate);

                        db.insert("tblAppManasysStampTable", null, val);
                    }
                    // スタンプポイントセーブ
                    db.delete("tblAppManasysStampPoint", "", null);
                    ContentValues val = new ContentValues();
                    val.put("stamp_point", this.stampActivePoint);
                    val.put("register_date", registerDate);
                    db.insert("tblAppManasysStampPoint", null, val);
                }
            } else {
                this.lackFlag = true;
            }
            return null;
        }

        /**
         * スタンプ利用
         */
        private boolean useStamp()
        {
            // Builds a GET URL of scheme, domain and path, with shop_id, module, device_token,
            // device_type and point as query parameters. When the connection fails the body stays
            // "", JSONObject throws, the catch swallows it, and stampStatus keeps "ng". The method
            // returns true in every case.
            String scheme			= getString(R.string.http_scheme);
            String domain			= getString(R.string.jm_api_domain);
            String path				= getString(R.string.jm_api_path);
            String shopId			= getString(R.string.shop_id);
            String deviceType		= getString(R.string.device_type);
            // Empty when the local user table has no row, and sent as an empty parameter then.
            String deviceToken		= getUserDeviceToken();
            String module			= getString(R.string.module_stamp_consume);

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(scheme).authority(domain).path(path);

            uriBuilder.appendQueryParameter("shop_id", shopId);
            uriBuilder.appendQueryParameter("module", module);
            uriBuilder.appendQueryParameter("device_token", deviceToken);
            uriBuilder.appendQueryParameter("device_type", deviceType);
            uriBuilder.appendQueryParameter("point", this.stampUsePoint);

            String apiURLString = uriBuilder.toString();

            String jsonString = "";
            try {
                URL url = new URL(apiURLString);
                HttpGetObject httpConnect = new HttpGetObject(url);
                if (httpConnect.connect() == true) {
                    jsonString = httpConnect.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject response = json.getJSONObject("response");
                this.stampStatus = response.getString("status");
            } catch (JSONException e) {
            }
            return true;
        }

        /**
         * ユーザーデバイストークン
         */
        private String getUserDeviceToken() {
            // Keeps column 1 of the last row of the user table; an empty table or any exception
            // leaves "".
            String userDeviceToken = "";
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                SQLiteDBHelper helper = new SQLiteDBHelper(StampUseActivity.this);
                db = helper.getReadableDatabase();
                if(db != null) {
                    cursor = db.query("tblAppManasysUser", SQLiteDBHelper.COLUMN_LIST_USER, "", null, null, null, null);
                    while(cursor.moveToNext()) {
                        userDeviceToken = new String(cursor.getString(1));
                    }
                }
            } catch (Exception e) {
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
                if(db != null) {
                    db.close();
                }
            }
            return userDeviceToken;
        }

        /**
         * スタンプ配列セッティング
         */
        private boolean setStampArray() {
            // Same request pattern as useStamp, with the table module plus column, row and
            // order=asc parameters.
            String scheme			= getString(R.string.http_scheme);
            String domain			= getString(R.string.jm_api_domain);
            String path				= getString(R.string.jm_api_path);
            String shopId			= getString(R.string.shop_id);
            String deviceType		= getString(R.string.device_type);
            String deviceToken		= getUserDeviceToken();
            String tableColumn = getString(R.string.stamp_table_column);
            String tableRow	= getString(R.string.stamp_table_row);
            String module = getString(R.string.module_stamp_table);

            //スタンプテーブルデータ取得
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(scheme).authority(domain).path(path);

            uriBuilder.appendQueryParameter("shop_id", shopId);
            uriBuilder.appendQueryParameter("module", module);
            uriBuilder.appendQueryParameter("device_token", deviceToken);
            uriBuilder.appendQueryParameter("device_type", deviceType);
            uriBuilder.appendQueryParameter("column", tableColumn);
            uriBuilder.appendQueryParameter("row", tableRow);

            uriBuilder.appendQueryParameter("order", "asc");

            String apiURLString = uriBuilder.toString();

            String jsonString = "";
            try {
                URL url = new URL(apiURLString);
                HttpGetObject httpConnect = new HttpGetObject(url);
                if (httpConnect.connect() == true) {
                    jsonString = httpConnect.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            // JSON
            List<String> stampNoTmp = new ArrayList<String>();
            List<String> stampRowTmp = new ArrayList<String>();
            List<String> stampColumnTmp = new ArrayList<String>();
            List<String> stampGetFlagTmp = new ArrayList<String>();
            List<String> stampUseFlagTmp = new ArrayList<String>();
            List<String> stampUseDisplayTmp = new ArrayList<String>();

            // Any JSON failure returns false: a connection failure's empty body, a missing
            // response or data key, a non-object entry, or an entry without one of the six keys.
            // The lists are then discarded.
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject response = json.getJSONObject("response");
                JSONArray dataArray = response.getJSONArray("data");
                int length  = dataArray.length();

                JSONObject[] dataObjects = new JSONObject[length];

                for(int i = 0; i < length; i++){
                    dataObjects[i] = dataArray.getJSONObject(i);
                }

                String stampNo = "";
                String stampRow = "";
                String stampColumn = "";
                String stampGetFlag = "";
                String stampUseFlag = "";
                String stampUseDisplay = "";
                for(int i = 0; i < length; i++){
                    stampNo = dataObjects[i].getString("stamp_no");
                    stampRow = dataObjects[i].getString("row");
                    stampColumn = dataObjects[i].getString("column");
                    stampGetFlag = dataObjects[i].getString("get_flag");
                    stampUseFlag = dataObjects[i].getString("use_flag");
                    stampUseDisplay = dataObjects[i].getString("use_display");

                    String encodeText = "";
                    try {
                        // Each field is URL-decoded as UTF-8, so "%20" and "+" both become a
                        // space.
                        encodeText = URLDecoder.decode(stampNo, "utf-8");
                        stampNoTmp.add(new String(encodeText));

                        encodeText = URLDecoder.decode(stampRow, "utf-8");
                        stampRowTmp.add(new String(encodeText));

                        encodeText = URLDecoder.decode(stampColumn, "utf-8");
                        stampColumnTmp.add(new String(encodeText));

                        encodeText = URLDecoder.decode(stampGetFlag, "utf-8");
                        stampGetFlagTmp.add(new String(encodeText));

                        encodeText = URLDecoder.decode(stampUseFlag, "utf-8");
                        stampUseFlagTmp.add(new String(encodeText));

                        encodeText = URLDecoder.decode(stampUseDisplay, "utf-8");
                        stampUseDisplayTmp.add(new String(encodeText));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {
                return false;
            }
            // The arrays are rebuilt from the lists only when the response parses.
            this.stampNoArray = stampNoTmp.toArray(new String[0]);
            this.stampRowArray = stampRowTmp.toArray(new String[0]);
            this.stampColumnArray = stampColumnTmp.toArray(new String[0]);
            this.stampGetFlagArray = stampGetFlagTmp.toArray(new String[0]);
            this.stampUseFlagArray = stampUseFlagTmp.toArray(new String[0]);
            this.stampUseDisplayArray = stampUseDisplayTmp.toArray(new String[0]);

            return true;
        }

        /**
         * スタンプアクティブ設定
         */
        private boolean setStampPoint()
        {
            // Same request pattern with the points module and no extra parameters; it is called
            // both before and after consuming.
            String scheme			= getString(R.string.http_scheme);
            String domain			= getString(R.string.jm_api_domain);
            String path				= getString(R.string.jm_api_path);
            String shopId			= getString(R.string.shop_id);
            String deviceType		= getString(R.string.device_type);
            String deviceToken		= getUserDeviceToken();
            String module			= getString(R.string.module_stamp_points);

            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(scheme).authority(domain).path(path);

            uriBuilder.appendQueryParameter("shop_id", shopId);
            uriBuilder.appendQueryParameter("module", module);
            uriBuilder.appendQueryParameter("device_token", deviceToken);
            uriBuilder.appendQueryParameter("device_type", deviceType);

            String apiURLString = uriBuilder.toString();

            String jsonString = "";
            try {
                URL url = new URL(apiURLString);
                HttpGetObject httpConnect = new HttpGetObject(url);
                if (httpConnect.connect() == true) {
                    jsonString = httpConnect.getString();
                } else {
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }

            try {
                JSONObject json = new JSONObject(jsonString);
                JSONObject response = json.getJSONObject("response");
                // A data list with no entries still returns true and leaves stampActivePoint as it
                // was.
                JSONArray dataArray = response.getJSONArray("data");
                int length  = dataArray.length();

                JSONObject[] dataObjects = new JSONObject[length];
                for(int i = 0; i < length; i++){
                    dataObjects[i] = dataArray.getJSONObject(i);
                }

                String stampPoint = "";
                // If data holds several entries, the last stamp_points wins. On a failed or
                // unparsable response, stampActivePoint keeps its previous value and false is
                // returned.
                for(int i = 0; i < length; i++){
                    stampPoint = dataObjects[i].getString("stamp_points");
                    try {
                        this.stampActivePoint = URLDecoder.decode(stampPoint, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

            } catch (JSONException e) {
                return false;
            }
            return true;
        }

        /**
         * Runs on the UI thread after the background work. It always closes the progress dialog
         * and finishes this screen, then picks one message. "ok" shows the amount plus
         * stamp_use_ok, for example "50" followed by that text, and opens the stamp table.
         * lackFlag shows ng_2, the same text used for an over-long entry. Anything else, including
         * a failed balance fetch or a failed consume, shows ng_1.
         */
        protected void onPostExecute(final String result ){
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
            // finish() only schedules the close, so the toast and startActivity below still use
            // this activity as their context.
            finish();

            if ("ok".equals(this.stampStatus)) {
                String stampUseOk = getString(R.string.stamp_use_ok);
                Toast toast = Toast.makeText(StampUseActivity.this, this.stampUsePoint + stampUseOk, Toast.LENGTH_LONG);
                toast.show();

                // スタンプテーブルへ画面遷移
                Intent intent = new Intent(StampUseActivity.this, StampTableActivity.class);
                startActivity(intent);

            } else if (this.lackFlag) {
                String stampUseNg2 = getString(R.string.stamp_use_ng_2);
                Toast toast = Toast.makeText(StampUseActivity.this, stampUseNg2, Toast.LENGTH_LONG);
                toast.show();
            } else {
                String stampUseNg1 = getString(R.string.stamp_use_ng_1);
                Toast toast = Toast.makeText(StampUseActivity.this, stampUseNg1, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * Only the progress dialog is closed here; the screen stays open and no message is shown.
         */
        protected void onCancelled() {
            super.onCancelled();
            if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
                m_ProgressDialog.dismiss();
            }
        }
    }

}
