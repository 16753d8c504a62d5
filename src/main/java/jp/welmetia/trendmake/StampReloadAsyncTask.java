/*
 * Refreshes the locally stored stamp card from the server in the background while a progress
 * dialog is shown, then restarts the calling activity. doInBackground first calls setStampArray,
 * which sends a GET request built from string resources and fills seven parallel array fields from
 * the JSON response. It then calls setStampPoint, which stores the point value in
 * stampActivePoint; both requests carry the device token that getUserDeviceToken reads from the
 * user table. Only after those calls does it replace the rows of the stamp table and the stamp
 * point table, and only when the stamp arrays were set. onPostExecute then closes the dialog and
 * relaunches the activity with its own intent.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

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

///////////////////////////////////////////////
// ロイヤル機能　スタンプ強制リロード　非同期処理
///////////////////////////////////////////////
public class StampReloadAsyncTask extends AsyncTask<String, Void, String> {
    //Progress
    public ProgressDialog m_ProgressDialog;
    /**
     * Supplies the string resources, the database context, the dialog's context and the intent
     * used for the restart; it is held for the whole life of the task.
     */
    private Activity activity;

    /**
     * Decoded stamp_points value of the last data element read by setStampPoint. It stays "0" when
     * that request yields nothing, and that value is still written to the point table.
     */
    private String stampActivePoint = "0";
    private String errorMessage = "";
    private String registerUri = "";

    /**
     * The seven arrays below are parallel: index i of each describes the same stamp, in the order
     * of the response's data array. All stay null until setStampArray parses a response, and
     * doInBackground takes a null stampNoArray as the sign that the fetch failed.
     */
    private String[] stampNoArray;

    private String[] stampRowArray;

    private String[] stampColumnArray;

    private String[] stampGetFlagArray;

    private String[] stampUseFlagArray;

    private String[] stampUseDisplayArray;

    private String[] stampShopNoArray;

    public StampReloadAsyncTask(Activity activity){
        this.activity = activity;
    }

    /**
     * 前処理
     */
    @Override
    protected void onPreExecute(){

        // Runs on the UI thread before doInBackground. The dialog is kept in a field so that
        // onPostExecute and onCancelled can dismiss it.
        m_ProgressDialog = new ProgressDialog(activity);
        String loading_msg = activity.getString(R.string.loading_message);
        m_ProgressDialog.setMessage(loading_msg);
        m_ProgressDialog.show();
    }

    /**
     * 計算やローカルＤＢ操作する際は、非同期処理推奨
     */
    @Override
    protected String doInBackground(String... params) {
        // 失敗したらリトライするためWhileで対応します
        Boolean whileJudge = true;

        // スタンプの配列を持ってくる
        while (whileJudge) {
            // Only an exception that escapes setStampArray repeats this loop, and it repeats at
            // once with no count limit. JSON and URL failures are caught inside the method, so a
            // failed request ends the loop with the arrays unset.
            try {
                // Cleared before the call so that a normal return ends the loop whatever boolean
                // it gives; the return value of setStampArray is never read.
                whileJudge = false;

                this.setStampArray();
            } catch (Exception e) {
                whileJudge = true;
                continue;
            }
        }

        // スタンプポイントを取得します
        whileJudge = true;
        while (whileJudge) {
            try {
                whileJudge = false;

                // setStampPoint catches its JSON and URL failures itself and returns true on every
                // path, so, like the first loop, this one ends after one pass unless something
                // else is thrown.
                this.setStampPoint();
            } catch (Exception e) {
                whileJudge = true;
                continue;
            }
        }


        // すでにＤＢにあるスタンプ情報を削除 ※必ずスタンプの情報は更新されるので、
        SQLiteDatabase db = SQLiteDBHelper.getInstance(activity).getWritableDatabase();
        // 現在あるスタンプのデータを一度削除
        String where = "";
        String[] args = null;
        // With no where clause, SQLiteDatabase.delete removes every row, so the table ends up
        // holding only this response's stamps. A failed fetch keeps the stored ones.
        if (stampNoArray != null) {
            // A response with an empty data array still reaches this line: the arrays are non-null
            // with length 0, so every stored stamp is deleted and none is inserted.
            db.delete("tblAppManasysStampTable", where, args);
        }

        // 登録用処理
        ContentValues values;
        String registerDate;
        // 現在日付の取得
        Date nowTime = new Date();
        SimpleDateFormat nowDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // One timestamp, in the device's default time zone, is shared by every row written in this
        // run, so all stamps and the point carry the same register_date.
        registerDate = nowDateFormat.format(nowTime);

        // スタンプが存在しない場合もあるので、nullチェック
        if (stampNoArray != null) {
            // スタンプ情報を登録
            for (int i = 0; i < stampNoArray.length; i++) {
                // Indexing all seven arrays with i relies on setStampArray having appended to
                // every list once per element, so their lengths match stampNoArray.
                values = new ContentValues();
                values.put("stamp_no", stampNoArray[i]);
                values.put("table_row", stampRowArray[i]);
                values.put("table_column", stampColumnArray[i]);
                values.put("get_flag", stampGetFlagArray[i]);
                values.put("use_flag", stampUseFlagArray[i]);
                values.put("use_display", stampUseDisplayArray[i]);
                values.put("shop_no", stampShopNoArray[i]);
                values.put("register_date", registerDate);
                db.insert("tblAppManasysStampTable", null, values);
            }

            // 現在あるスタンプポイントのデータを一度削除
            db.delete("tblAppManasysStampPoint", "", null);
            // 現在のスタンプポイント登録
            values = new ContentValues();
            // The point is replaced only inside this branch, so a failed stamp fetch also leaves
            // the stored point untouched, even when setStampPoint succeeded.
            values.put("stamp_point", stampActivePoint);
            values.put("register_date", registerDate);
            db.insert("tblAppManasysStampPoint", null, values);
        }


        // The result is always null; onPostExecute ignores it and restarts the activity whether or
        // not either request succeeded.
        return null;
    }

    ///////////////////////////////////
    // スタンプの種類を取得し、配列にセットする
    //////////////////////////////////
    private boolean setStampArray(){
        String http_scheme = activity.getString(R.string.http_scheme);
        String jm_api_domain = activity.getString(R.string.jm_api_domain);
        String jm_api_path = activity.getString(R.string.jm_api_path);
        String shop_id = activity.getString(R.string.shop_id);
        String device_type = activity.getString(R.string.device_type);
        // The token is read from the database on every call, so doInBackground reads it twice,
        // once per request.
        String device_token = this.getUserDeviceToken();
        String column = activity.getString(R.string.stamp_table_column);
        String row = activity.getString(R.string.stamp_table_row);
        String module = activity.getString(R.string.module_stamp_table);

        // URI Builderで、URIを作成する
        Uri.Builder builder = new Uri.Builder();
        // Uri.Builder encodes each query parameter value, so a token or resource string that
        // contains reserved characters is sent escaped.
        builder.scheme(http_scheme);
        builder.authority(jm_api_domain);
        builder.path(jm_api_path);
        // 店舗idを設定
        builder.appendQueryParameter("shop_id", shop_id);
        // 問い合わせるテーブルを選択します
        builder.appendQueryParameter("module", module);
        // ユーザーデバイストークン(適切なもの)を送信する
        builder.appendQueryParameter("device_token", device_token);
        // デバイスタイプを入力
        builder.appendQueryParameter("device_type", device_type);


        // Column = 横
        builder.appendQueryParameter("column", column);
        // Row = 縦
        builder.appendQueryParameter("row", row);
        // 昇順・降順の設定
        builder.appendQueryParameter("order", "asc");


        String builderUrl = builder.toString();

        //####GETでJSON配列オブジェクトを返す start
        HttpGetObject httpGetObject = null;
        String result = "";
        // When the URL is malformed or the connection fails, result stays empty and is still passed
        // to the JSON parsing below.
        URL tmpUrl = null;
        try{
            tmpUrl = new URL(builderUrl);
            httpGetObject = new HttpGetObject(tmpUrl);
            if(httpGetObject.connect()){
                result = httpGetObject.getString();
            }else{
                Log.d("http_connection_error", "接続エラーURL: " + tmpUrl);
            }
        }catch(MalformedURLException malformedURLException){
        }
        //####GETでJSON配列オブジェクトを返す end


        //####JSON配列のデコード start
        JSONObject json_object;
        JSONArray json_array;
        JSONObject[] array_obj;
        List<String> stampNoList = new ArrayList<String>();
        List<String> stampRowList = new ArrayList<String>();
        List<String> stampColumnList = new ArrayList<String>();
        List<String> getFlagList = new ArrayList<String>();
        List<String> useFlagList = new ArrayList<String>();
        List<String> useDisplayList = new ArrayList<String>();
        List<String> shopNoList = new ArrayList<String>();
        try {
            // An empty result, left by a failed connection, makes this constructor throw, and the
            // method then returns false before any field is assigned.
            json_object = new JSONObject(result);
            json_object = json_object.getJSONObject("response");
            json_array = json_object.getJSONArray("data");

            int array_len = json_array.length();
            // Each element is copied out first; an element that is not an object throws here and
            // is handled like any other parse failure.
            array_obj = new JSONObject[array_len];
            for(int i=0; i<array_len; i++){
                array_obj[i] = json_array.getJSONObject(i);
            }

            // One try covers all elements, so a missing key in any element drops the whole answer.
            for (int i = 0; i < array_len; i++) {
                String stampNoJson = array_obj[i].getString("stamp_no");

                String rowJson = array_obj[i].getString("row");

                String columnJson = array_obj[i].getString("column");

                String getFlagJson = array_obj[i].getString("get_flag");

                String useFlagJson = array_obj[i].getString("use_flag");

                String useDisplayJson = array_obj[i].getString("use_display");

                String shopNoJson = array_obj[i].getString("shop_no");
                try {
                    // Each value is URL-decoded as UTF-8, so for example "A%20B" becomes "A B" and
                    // a plus sign becomes a space.
                    String stampNo = URLDecoder.decode(stampNoJson, "utf-8");
                    stampNoList.add(new String(stampNo));
                    String rowNo = URLDecoder.decode(rowJson, "utf-8");
                    stampRowList.add(new String(rowNo));
                    String columnNo = URLDecoder.decode(columnJson, "utf-8");
                    stampColumnList.add(new String(columnNo));
                    String getFlag = URLDecoder.decode(getFlagJson, "utf-8");
                    getFlagList.add(new String(getFlag));
                    String useFlag = URLDecoder.decode(useFlagJson, "utf-8");
                    useFlagList.add(new String(useFlag));
                    String useDisplay = URLDecoder.decode(useDisplayJson, "utf-8");
                    useDisplayList.add(new String(useDisplay));
                    String shopNo = URLDecoder.decode(shopNoJson, "utf-8");
                    shopNoList.add(new String(shopNo));
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            return false;
        }

        // These fields are assigned only after the loop completes, so they are replaced together
        // and never hold a partly parsed response.
        stampNoArray = stampNoList.toArray(new String[0]);
        stampRowArray = stampRowList.toArray(new String[0]);
        stampColumnArray = stampColumnList.toArray(new String[0]);
        stampGetFlagArray = getFlagList.toArray(new String[0]);
        stampUseFlagArray = useFlagList.toArray(new String[0]);
        stampUseDisplayArray = useDisplayList.toArray(new String[0]);
        stampShopNoArray = shopNoList.toArray(new String[0]);

        return true;
    }

    /**
     * Reads the rows of the user table and returns column 1 of the last row, so with several rows
     * the last one wins. An empty table or any database error gives an empty string, which is then
     * sent as device_token.
     */
    private String getUserDeviceToken(){
        String device_token = "";
        // デバイストークンを入れる
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try{
            // Opens its own helper instance rather than the shared one used in doInBackground, and
            // closes this database in the outer finally.
            db = new SQLiteDBHelper(this.activity).getReadableDatabase();
            try{
                cursor = db.query(
                        "tblAppManasysUser",
                        SQLiteDBHelper.COLUMN_LIST_USER,
                        "",
                        null,
                        null,
                        null,
                        null
                );
                while(cursor.moveToNext()){
                    device_token = new String(cursor.getString(1));
                }

            }catch (Exception e){
            }finally {
                if(cursor!=null){
                    cursor.close();

                }
            }
        }catch (Exception e){
        }finally {
            if(db!=null){
                db.close();
            }
        }

        return device_token;
    }


    /**
     * Sends the same kind of request as setStampArray, with a different module and no grid
     * parameters, and keeps the decoded stamp_points of the last data element. With data
     * [{"stamp_points":"3"},{"stamp_points":"5"}] the field ends as "5". A parse failure is
     * swallowed and the field keeps its previous value.
     */
    private boolean setStampPoint(){
        String http_scheme = activity.getString(R.string.http_scheme);
        String jm_api_domain = activity.getString(R.string.jm_api_domain);
        String jm_api_path = activity.getString(R.string.jm_api_path);
        String shop_id = activity.getString(R.string.shop_id);
        String device_type = activity.getString(R.string.device_type);
        String device_token = this.getUserDeviceToken();
        String module = activity.getString(R.string.module_stamp_points);

        // URI Builderで、URIを作成する
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(http_scheme);
        builder.authority(jm_api_domain);
        builder.path(jm_api_path);
        // 店舗idを設定
        builder.appendQueryParameter("shop_id", shop_id);
        // 問い合わせるテーブルを選択します
        builder.appendQueryParameter("module", module);
        // ユーザーデバイストークン(適切なもの)を送信する
        builder.appendQueryParameter("device_token", device_token);
        // デバイスタイプを入力
        builder.appendQueryParameter("device_type", device_type);

        String builderUrl = builder.toString();

        //####GETでJSON配列オブジェクトを返す start
        HttpGetObject httpGetObject = null;
        String result = "";
        URL tmpUrl = null;
        try{
            tmpUrl = new URL(builderUrl);
            httpGetObject = new HttpGetObject(tmpUrl);
            if(httpGetObject.connect()){
                result = httpGetObject.getString();
            }else{
                Log.d("http_connection_error", "接続エラーURL: " + tmpUrl);
            }
        }catch(MalformedURLException malformedURLException){
        }
        //####GETでJSON配列オブジェクトを返す end

        JSONObject json_object;
        JSONArray json_array;
        JSONObject[] array_obj;
        try {

            json_object = new JSONObject(result);
            json_object = json_object.getJSONObject("response");
            json_array = json_object.getJSONArray("data");

            int array_len = json_array.length();
            array_obj = new JSONObject[array_len];
            for(int i=0; i<array_len; i++){
                array_obj[i] = json_array.getJSONObject(i);
            }

            for (int i = 0; i < array_len; i++) {
                String stampPoint = array_obj[i].getString("stamp_points");

                try {
                    stampActivePoint = URLDecoder.decode(stampPoint, "utf-8");
                }catch(UnsupportedEncodingException e){
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
        }
        // Returns true on every path, so a caller cannot tell success from failure through this
        // value.
        return true;
    }

    /**
     * 非同期処理終了後の処理
     */
    @Override
    protected void onPostExecute(String result){
        // Runs on the UI thread after doInBackground. The null and isShowing checks let it run
        // safely when the dialog was never created or is already gone.
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
            m_ProgressDialog.dismiss();
        }

        // アクティビティーの再起動を行う・・・
        activity.finish();
        // Finishing the activity and starting its own intent relaunches the screen after the
        // database has been rewritten.
        activity.startActivity(activity.getIntent());

    }

    /**
     * 非同期処理キャンセルが処理された場合
     */
    @Override
    protected void onCancelled() {
        // Only the dialog is closed here. Nothing in doInBackground checks isCancelled, so its
        // database writes are not stopped by cancelling, but the restart done by onPostExecute
        // does not happen.
        super.onCancelled();
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
            m_ProgressDialog.dismiss();
        }
    }

}
