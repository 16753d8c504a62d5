package jp.welmetia.trendmake;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the article list for one module type, replaces that type's rows in tblAppManasys with
 * the result, then restarts the calling activity so it shows them.
 */
public class ArticleReloadAsyncTask extends AsyncTask<String, Void, String> {
    private Activity activity;
    public ProgressDialog m_ProgressDialog;
    private int module_type;
    private String errorMessage = "";
    private String[] idArray, titleArray, contentArray, useArray, slugArray, imageArray,
            postDateArray,
            startArray, endArray, postTitleArray, repletionArray;

    public ArticleReloadAsyncTask(Activity setActivity, int param1) {
        activity = setActivity;
        module_type = param1;
    }

    @Override
    protected void onPreExecute() {
        m_ProgressDialog = new ProgressDialog(activity);
        String message = activity.getString(R.string.loading_message);
        m_ProgressDialog.setMessage(message);
        m_ProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... urlList) {

        // Always returned as null, so onPostExecute gets no data from here and reads the result
        // from the database.
        String result = null;
        boolean flag = true;

        // 例外が発生した場合は取得をやり直す
        while (flag) {
            // The fetch is repeated until setArticleArray returns without throwing. An exception
            // leaves flag true and sends a whole new request.
            try {
                flag = false;
                setArticleArray(this.module_type);
            } catch (Exception ex) {
                flag = true;
            }
        }

        SQLiteDatabase db = SQLiteDBHelper.getInstance(activity).getWritableDatabase();
        String param1 = Integer.toString(this.module_type);
        // All rows of this type are removed before inserting. When the fetch yielded no items, the
        // type is left with no rows; when it failed, the stored rows stay.
        if (idArray != null) {
            db.delete("tblAppManasys", "type = " + param1, null);
        }

        // The eleven arrays are parallel: index i in each belongs to the same item.
        // setArticleArray assigns them together from lists of equal length.
        if (idArray != null) {
            for (int i = 0; i < idArray.length; i++) {
                ContentValues values = new ContentValues();
                values.put("type", param1);
                values.put("post_id", idArray[i]);
                values.put("post_title", titleArray[i]);
                values.put("post_content", contentArray[i]);
                values.put("post_use", useArray[i]);
                values.put("post_slug", slugArray[i]);
                values.put("post_image", imageArray[i]);
                values.put("post_date", postDateArray[i]);
                values.put("start", startArray[i]);
                values.put("end", endArray[i]);
                values.put("list_title", postTitleArray[i]);
                values.put("repletion", repletionArray[i]);

                db.insert("tblAppManasys", null, values);
            }
        }

        return result;
    }

    /**
     * Builds the request URL and parses response.data into the eleven array fields. If the
     * connection fails, param2 stays empty; a failed parse returns false and leaves the fields
     * unset.
     */
    private boolean setArticleArray(int param1) {
        String param2 = "";

        // スキーム
        String strScheme = activity.getString(R.string.http_scheme);
        // ドメイン
        String strDomain = activity.getString(R.string.jm_api_domain);
        // パス
        String strPath = activity.getString(R.string.jm_api_path);
        // ショップID
        String strShopId = activity.getString(R.string.shop_id);
        // coupon module
        String strModuleCoupon = activity.getString(R.string.module_coupon);
        // topics module
        String strModuleTopics = activity.getString(R.string.module_topics);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(strScheme);
        builder.authority(strDomain);
        builder.path(strPath);
        builder.appendQueryParameter("shop_id", strShopId);

        // The type ids are parsed from string resources, so those must hold integer text;
        // otherwise NumberFormatException reaches doInBackground. Other types send only shop_id.
        if (param1 == Integer.parseInt(activity.getString(R.string.type_coupon))) {
            builder.appendQueryParameter("module", strModuleCoupon);
        } else if (param1 == Integer.parseInt(activity.getString(R.string.type_topics))) {
            builder.appendQueryParameter("module", strModuleTopics);
        }

        String strReqUrl = builder.toString();

        URL url;
        try {
            url = new URL(strReqUrl);
            HttpGetObject obj = new HttpGetObject(url);
            if (obj.connect()) {
                param2 = obj.getString();
            }else{
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        } catch (MalformedURLException e1) {
        }

        List<String> reference01 = new ArrayList<String>();
        List<String> reference02 = new ArrayList<String>();
        List<String> reference03 = new ArrayList<String>();
        List<String> reference04 = new ArrayList<String>();
        List<String> reference05 = new ArrayList<String>();
        List<String> reference06 = new ArrayList<String>();
        List<String> reference07 = new ArrayList<String>();
        List<String> reference08 = new ArrayList<String>();
        List<String> reference09 = new ArrayList<String>();
        List<String> reference10 = new ArrayList<String>();
        List<String> reference11 = new ArrayList<String>();

        try {
            // A JSONException, such as a key missing from any item, drops the whole answer.
            JSONObject jsonObj = new JSONObject(param2);// JSONObjectを作成
            JSONObject jsonObj2 = jsonObj.getJSONObject("response");// JSONObjectを作成
            JSONArray jsonObj3 = jsonObj2.getJSONArray("data");
            int lengths = jsonObj3.length();
            JSONObject[] refItems = new JSONObject[lengths];
            for (int i = 0; i < lengths; ++i) {
                JSONObject json = jsonObj3.getJSONObject(i);
                refItems[i] = json;
            }
            for (int i = 0; i < lengths; ++i) {
                String post_id = refItems[i].getString("post_id");
                String post_title = refItems[i].getString("post_title");
                String post_content = refItems[i].getString("post_content");
                String use = refItems[i].getString("use");
                String slug = refItems[i].getString("slug");
                String post_image = refItems[i].getString("post_image");
                String post_date = refItems[i].getString("post_date");
                String start = refItems[i].getString("start");
                String end = refItems[i].getString("end");
                // The item's coupon_post_title is stored as list_title.
                String post_title2 = refItems[i].getString("coupon_post_title");
                String repletion = refItems[i].getString("repletion");

                // All eleven values are decoded before any is added, so a failing item adds
                // nothing and the lists stay the same length. URLDecoder turns '+' into a space:
                // "a+b%20c" becomes "a b c".
                try {
                    String id_rs = new String(URLDecoder.decode(post_id, "utf-8"));
                    String title_rs = new String(URLDecoder.decode(post_title, "utf-8"));
                    String content_rs = new String(URLDecoder.decode(post_content, "utf-8"));
                    String use_rs = new String(URLDecoder.decode(use, "utf-8"));
                    String slug_rs = new String(URLDecoder.decode(slug, "utf-8"));
                    String image_rs = new String(URLDecoder.decode(post_image, "utf-8"));
                    String post_date_rs = new String(URLDecoder.decode(post_date, "utf-8"));
                    String start_rs = new String(URLDecoder.decode(start, "utf-8"));
                    String end_rs = new String(URLDecoder.decode(end, "utf-8"));
                    String post_title2_rs = new String(URLDecoder.decode(post_title2, "utf-8"));
                    String repletion_rs = new String(URLDecoder.decode(repletion, "utf-8"));

                    reference01.add(id_rs);
                    reference02.add(title_rs);
                    reference03.add(content_rs);
                    reference04.add(use_rs);
                    reference05.add(slug_rs);
                    reference06.add(image_rs);
                    reference07.add(post_date_rs);
                    reference08.add(start_rs);
                    reference09.add(end_rs);
                    reference10.add(post_title2_rs);
                    reference11.add(repletion_rs);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            return false;
        }

        String[] referenceArray01 = reference01.toArray(new String[0]);
        String[] referenceArray02 = reference02.toArray(new String[0]);
        String[] referenceArray03 = reference03.toArray(new String[0]);
        String[] referenceArray04 = reference04.toArray(new String[0]);
        String[] referenceArray05 = reference05.toArray(new String[0]);
        String[] referenceArray06 = reference06.toArray(new String[0]);
        String[] referenceArray07 = reference07.toArray(new String[0]);
        String[] referenceArray08 = reference08.toArray(new String[0]);
        String[] referenceArray09 = reference09.toArray(new String[0]);
        String[] referenceArray10 = reference10.toArray(new String[0]);
        String[] referenceArray11 = reference11.toArray(new String[0]);

        // The fields are replaced only after parsing ends.
        idArray = referenceArray01;
        titleArray = referenceArray02;
        contentArray = referenceArray03;
        useArray = referenceArray04;
        slugArray = referenceArray05;
        imageArray = referenceArray06;
        postDateArray = referenceArray07;
        startArray = referenceArray08;
        endArray = referenceArray09;
        postTitleArray = referenceArray10;
        repletionArray = referenceArray11;

        return true;
    }

    @Override
    protected void onPostExecute(String result) {
        // The dialog may already be gone, for example when the window was closed.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }

        // Finishing and restarting with the same intent recreates the screen, so it reads the rows
        // just written.
        activity.finish();
        activity.startActivity(activity.getIntent());
    }

    @Override
    protected void onCancelled() {
        // On cancel only the dialog is closed; the activity is not restarted.
        super.onCancelled();

        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
}
