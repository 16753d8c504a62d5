/*
 * Refreshes one module's stored articles from a remote JSON API while a progress dialog covers the
 * screen. onPreExecute shows the dialog, and doInBackground calls setArticleArray to fetch and
 * parse the items into eleven array fields. It then replaces the tblAppManasys rows for the module
 * type with one row per item. onPostExecute closes the dialog and recreates the activity from its
 * own intent. The array fields are the only state that passes from parsing to the database step,
 * and both run on the worker thread.
 */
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

public class ArticleReloadAsyncTask extends AsyncTask<String, Void, String> {
    /**
     * Supplies string resources and the database context, and is finished and restarted in
     * onPostExecute.
     */
    private Activity activity;
    public ProgressDialog m_ProgressDialog;
    /**
     * Written as the type column of every inserted row, and compared against the type_coupon and
     * type_topics resources to pick the module query parameter.
     */
    private int module_type;
    private String errorMessage = "";
    /**
     * Parallel arrays with one slot per parsed item: index i of every array belongs to the same
     * item, because all eleven lists grow together in one block. They stay null until a parse
     * succeeds.
     */
    private String[] idArray, titleArray, contentArray, useArray, slugArray, imageArray,
            postDateArray,
            startArray, endArray, postTitleArray, repletionArray;

    public ArticleReloadAsyncTask(Activity activity, int moduleType) {
        this.activity = activity;
        module_type = moduleType;
    }

    @Override
    protected void onPreExecute() {
        // Created here on the UI thread so that onPostExecute or onCancelled can dismiss it later.
        m_ProgressDialog = new ProgressDialog(activity);
        String message = activity.getString(R.string.loading_message);
        m_ProgressDialog.setMessage(message);
        m_ProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... urlList) {

        String result = null;
        boolean flag = true;

        // 例外が発生した場合は取得をやり直す
        while (flag) {
            try {
                // The flag is cleared before the call, so a normal return ends the loop whether it
                // is true or false; only a thrown exception sets it again. The boolean result is
                // not read, so a JSON failure shows only through idArray.
                flag = false;
                setArticleArray(this.module_type);
            } catch (Exception ex) {
                flag = true;
            }
        }

        // A moduleType of 2 becomes the string "2", used both in the delete clause and as each
        // row's type value.
        SQLiteDatabase db = SQLiteDBHelper.getInstance(activity).getWritableDatabase();
        String type = Integer.toString(this.module_type);
        // All rows of this type are removed before inserting. When the fetch yielded no items, the
        // type is left with no rows; when it failed, the stored rows stay.
        if (idArray != null) {
            db.delete("tblAppManasys", "type = " + type, null);
        }

        if (idArray != null) {
            // One insert per item; the index is valid for every array because all of them were
            // built to the same length.
            for (int i = 0; i < idArray.length; i++) {
                ContentValues values = new ContentValues();
                values.put("type", type);
                values.put("post_id", idArray[i]);
                values.put("post_title", titleArray[i]);
                values.put("post_content", contentArray[i]);
                values.put("post_use", useArray[i]);
                values.put("post_slug", slugArray[i]);
                values.put("post_image", imageArray[i]);
                values.put("post_date", postDateArray[i]);
                values.put("start", startArray[i]);
                values.put("end", endArray[i]);
                // list_title takes coupon_post_title from the JSON, for both module types.
                values.put("list_title", postTitleArray[i]);
                values.put("repletion", repletionArray[i]);

                db.insert("tblAppManasys", null, values);
            }
        }

        // Always null, because nothing assigns result; onPostExecute does not use its argument.
        return result;
    }

    /**
     * Builds the request URL and parses response.data into the eleven array fields. If the
     * connection fails, responseText stays empty; a failed parse returns false and leaves the fields
     * unset.
     */
    private boolean setArticleArray(int moduleType) {
        String responseText = "";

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

        // A moduleType that matches neither resource sends only shop_id, with no module parameter.
        if (moduleType == Integer.parseInt(activity.getString(R.string.type_coupon))) {
            builder.appendQueryParameter("module", strModuleCoupon);
        } else if (moduleType == Integer.parseInt(activity.getString(R.string.type_topics))) {
            builder.appendQueryParameter("module", strModuleTopics);
        }

        String strReqUrl = builder.toString();

        URL url;
        try {
            // A malformed URL is swallowed here, so it leads to the same empty responseText as a
            // failed connection.
            url = new URL(strReqUrl);
            HttpGetObject obj = new HttpGetObject(url);
            if (obj.connect()) {
                responseText = obj.getString();
            }else{
                Log.d("http_connection_error", "接続エラーURL: " + url);
            }
        } catch (MalformedURLException e) {
        }

        List<String> idList = new ArrayList<String>();
        List<String> titleList = new ArrayList<String>();
        List<String> contentList = new ArrayList<String>();
        List<String> useList = new ArrayList<String>();
        List<String> slugList = new ArrayList<String>();
        List<String> imageList = new ArrayList<String>();
        List<String> postDateList = new ArrayList<String>();
        List<String> startList = new ArrayList<String>();
        List<String> endList = new ArrayList<String>();
        List<String> postTitleList = new ArrayList<String>();
        List<String> repletionList = new ArrayList<String>();

        try {
            // A JSONException, such as a key missing from any item, drops the whole answer.
            JSONObject jsonObj = new JSONObject(responseText);// JSONObjectを作成
            JSONObject responseObj = jsonObj.getJSONObject("response");// JSONObjectを作成
            JSONArray dataArray = responseObj.getJSONArray("data");
            int length = dataArray.length();
            JSONObject[] refItems = new JSONObject[length];
            // All items are fetched as objects first, so a non-object entry fails the whole parse
            // before any field is read.
            for (int i = 0; i < length; ++i) {
                refItems[i] = dataArray.getJSONObject(i);
            }
            for (int i = 0; i < length; ++i) {
                String post_id = refItems[i].getString("post_id");
                String post_title = refItems[i].getString("post_title");
                String post_content = refItems[i].getString("post_content");
                String use = refItems[i].getString("use");
                String slug = refItems[i].getString("slug");
                String post_image = refItems[i].getString("post_image");
                String post_date = refItems[i].getString("post_date");
                String start = refItems[i].getString("start");
                String end = refItems[i].getString("end");
                String coupon_post_title = refItems[i].getString("coupon_post_title");
                String repletion = refItems[i].getString("repletion");

                try {
                    // Each value is URL-decoded as UTF-8; for example, "a+b%21" becomes "a b!",
                    // since a plus turns into a space and each %xx into a byte.
                    String id_rs = new String(URLDecoder.decode(post_id, "utf-8"));
                    String title_rs = new String(URLDecoder.decode(post_title, "utf-8"));
                    String content_rs = new String(URLDecoder.decode(post_content, "utf-8"));
                    String use_rs = new String(URLDecoder.decode(use, "utf-8"));
                    String slug_rs = new String(URLDecoder.decode(slug, "utf-8"));
                    String image_rs = new String(URLDecoder.decode(post_image, "utf-8"));
                    String post_date_rs = new String(URLDecoder.decode(post_date, "utf-8"));
                    String start_rs = new String(URLDecoder.decode(start, "utf-8"));
                    String end_rs = new String(URLDecoder.decode(end, "utf-8"));
                    String coupon_post_title_rs = new String(URLDecoder.decode(coupon_post_title, "utf-8"));
                    String repletion_rs = new String(URLDecoder.decode(repletion, "utf-8"));

                    // The eleven adds run together only after every decode has succeeded, which
                    // keeps the lists the same length; an item whose decoding throws
                    // UnsupportedEncodingException is left out of all of them.
                    idList.add(id_rs);
                    titleList.add(title_rs);
                    contentList.add(content_rs);
                    useList.add(use_rs);
                    slugList.add(slug_rs);
                    imageList.add(image_rs);
                    postDateList.add(post_date_rs);
                    startList.add(start_rs);
                    endList.add(end_rs);
                    postTitleList.add(coupon_post_title_rs);
                    repletionList.add(repletion_rs);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            return false;
        }

        // The fields are replaced only after parsing ends.
        idArray = idList.toArray(new String[0]);
        titleArray = titleList.toArray(new String[0]);
        contentArray = contentList.toArray(new String[0]);
        useArray = useList.toArray(new String[0]);
        slugArray = slugList.toArray(new String[0]);
        imageArray = imageList.toArray(new String[0]);
        postDateArray = postDateList.toArray(new String[0]);
        startArray = startList.toArray(new String[0]);
        endArray = endList.toArray(new String[0]);
        postTitleArray = postTitleList.toArray(new String[0]);
        repletionArray = repletionList.toArray(new String[0]);

        return true;
    }

    @Override
    protected void onPostExecute(String result) {
        // The check covers a dialog that was never shown or is already closed.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }

        // Finishing and then starting the same intent recreates the screen after the database
        // update.
        activity.finish();
        activity.startActivity(activity.getIntent());
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        // Cancelling only closes the dialog: the activity is not restarted, and rows already
        // deleted or inserted are not restored.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }
    }
}
