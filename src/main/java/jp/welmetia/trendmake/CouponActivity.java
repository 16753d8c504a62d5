/*
 * Shows coupon flyers read from a local SQLite table in a swipeable pager, and lets the user
 * refresh them from a web API or share an app introduction through Twitter, Facebook, LINE or
 * mail. onCreate loads the topic rows (type 1) and the coupon rows into the activity's parallel
 * string arrays, and SectionsPagerAdapter reads those arrays by page position. Tapping the header
 * logo runs getArticle, which fetches coupon JSON in doInBackground and, when parsing succeeds,
 * replaces the stored coupon rows. It then finishes and restarts the activity so that onCreate
 * reads the table again. The adapter depends on every coupon array having the same length as
 * couponTitleArray, which holds because all of them are filled from the same cursor loop.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * クーポンチラシのアクティビティ
 */

public class CouponActivity extends Activity {
    /**
     * Created in onCreate once the coupon arrays are loaded, because its page count comes from
     * couponTitleArray.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    /**
     * Topic arrays are filled by setArticleArray(1), and only their titles and post dates are
     * kept. The coupon arrays below are filled by setArticleArray with any other category, all
     * from one cursor pass, so they share a length.
     */
    String[] topicsTitleArray = null;
    /**
     * Stays null only when the local query fails; an empty table gives a zero-length array
     * instead.
     */
    String[] couponTitleArray = null;
    String[] couponStartArray = null;
    String[] couponEndArray = null;
    String[] couponPostDateArray = null;
    String[] topicsPostDateArray = null;
    String[] couponContentArray = null;
    String[] couponUseArray = null;
    String[] couponSlugArray = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon);

        // トピックス表示及び確認済
        this.TopicsInfoSetting();

        // ローカルDBからの取得（クーポンチラシ）
        int couponType = Integer.parseInt(this.getString(R.string.type_coupon));
        // The loop repeats only if setArticleArray throws. That method catches the exceptions from
        // its own query, so one pass is the normal case.
        Boolean now_fetching = true;
        while (now_fetching) {
            try {
                now_fetching = false;
                setArticleArray(couponType);       // 配列をセット
            } catch (Exception e) {
                now_fetching = true;
            }
        }
        // Only a failed database read reaches this toast. With no coupon rows the array is empty
        // rather than null, so no message appears and the pager just has zero pages.
        if (couponTitleArray == null) {
            Toast.makeText(this, this.getString(R.string.no_coupon_message), Toast.LENGTH_LONG).show();   // エラーメッセージ
        }

        // ページャーセッティング
        mSectionsPagerAdapter = new SectionsPagerAdapter(this);
        // Sets the page count explicitly because the adapter's default of 10 would index past the
        // arrays. For example, three stored coupons give three pages, and null gives zero.
        if (couponTitleArray == null) {
            mSectionsPagerAdapter.setPagerTotal(0);
        } else {
            mSectionsPagerAdapter.setPagerTotal(couponTitleArray.length);
        }
        mViewPager = (ViewPager)findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // With zero or one page there is nowhere to move, so both arrows are hidden from the
        // start; later changes come only from onPageSelected.
        if (mSectionsPagerAdapter.getCount() <= 1) {
            ImageButton prev = (ImageButton) findViewById(R.id.prev);
            ImageButton next = (ImageButton) findViewById(R.id.next);
            prev.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
        mViewPager.setOnPageChangeListener(
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The last index is count minus one. With 3 pages, position 0 hides prev and
                    // shows next, position 2 shows prev and hides next, and position 1 shows both.
                    int last = mSectionsPagerAdapter.getCount();
                    last--;
                    ImageButton prev = (ImageButton) findViewById(R.id.prev);
                    ImageButton next = (ImageButton) findViewById(R.id.next);
                    if (position == 0) {
                        prev.setVisibility(View.INVISIBLE);
                        next.setVisibility(View.VISIBLE);
                    } else if(position == last) {
                        prev.setVisibility(View.VISIBLE);
                        next.setVisibility(View.INVISIBLE);
                    } else {
                        prev.setVisibility(View.VISIBLE);
                        next.setVisibility(View.VISIBLE);
                    }
                }
            }
        );

        // 更新ボタン
        ImageView header_logo = (ImageView)findViewById(R.id.header_logo);
        // Acts as the refresh button. It only starts the download when the active network reports
        // connected; otherwise it shows a message and closes the activity.
        header_logo.setOnClickListener(
            new ImageView.OnClickListener() {
                public void onClick(View v) {
                    ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    String no_internet_html = getString(R.string.no_network_message);
                    // A null NetworkInfo means there is no active network at all. The single "!"
                    // distinguishes this toast from the "!!" used for a network that exists but is
                    // not connected.
                    if (ni == null) {
                        Toast.makeText(CouponActivity.this, no_internet_html + "!", Toast.LENGTH_LONG).show();   // エラーメッセージ
                        CouponActivity.this.finish();
                    } else {
                        if (ni.isConnected()) {
                            try {
                                // getArticle restarts this activity in onPostExecute, so nothing
                                // after execute needs to refresh the pager.
                                new CouponActivity.getArticle(CouponActivity.this).execute();
                            } catch (Exception e) {
                                String error_html = getString(R.string.error_message);
                                Toast.makeText(CouponActivity.this, error_html, Toast.LENGTH_LONG).show();   // エラーメッセージ
                                CouponActivity.this.finish();
                            }
                        } else {
                            Toast.makeText(CouponActivity.this, no_internet_html + "!!", Toast.LENGTH_LONG).show();   // エラーメッセージ
                            CouponActivity.this.finish();
                        }
                    }
                }
            }
        );

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        prev.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    // arrowScroll moves the pager one page in the given direction. The arrow
                    // visibility is then updated by the page-change listener.
                    mViewPager.arrowScroll(View.FOCUS_LEFT);
                }
            }
        );
        ImageButton next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    mViewPager.arrowScroll(View.FOCUS_RIGHT);
                }
            }
        );

        // Twitter ボタン
        ImageButton bn_twitter = (ImageButton) findViewById(R.id.friend_bn_twitter);
        bn_twitter.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    // Checks the package first, so the dialog is offered only when the Twitter app
                    // is present.
                    if(!appInstalledOrNot("com.twitter.android")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
                    } else {
                        // ダイアログの表示
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CouponActivity.this);
                        // ダイアログのセット
                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                        String twitter_str = getString(R.string.dialog_message_twitter);
                        alertDialogBuilder.setMessage(twitter_str);
                        String button_ok = getString(R.string.dialog_ok);
                        String button_ng = getString(R.string.dialog_ng);
                        alertDialogBuilder.setPositiveButton(
                            button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The shared text joins the introduction, the Android link and
                                    // the iOS link, with CRLF blank lines between the parts.
                                    String text = getString(R.string.introduction_str) + "\r\n\r\n" + getString(R.string.introduction_str_android);
                                    text += getString(R.string.introduction_url) + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                                    text += getString(R.string.introduction_url_ios);
			            			Intent intent = new Intent(Intent.ACTION_SEND);
			            			intent.setType("text/plain");
			            			intent.putExtra(Intent.EXTRA_TEXT, text);
			            			intent.setPackage("com.twitter.android");
			            			// If the Twitter app cannot take ACTION_SEND, the code opens
			            			// its store page through the market scheme, and falls back to
			            			// the web store URL when no store app handles that scheme.
			            			try{
			            				startActivity(intent);
			            			} catch (ActivityNotFoundException e) {
			            				try{
			            					startActivity ( new Intent( Intent.ACTION_VIEW,
			                                    Uri.parse("market://details?id=" + "com.twitter.android")));
			            				} catch (android.content.ActivityNotFoundException anfe) {
			            					startActivity(new Intent(Intent.ACTION_VIEW,
			            							Uri.parse("https://play.google.com/store/apps/details?id=" + "com.twitter.android")));
			            				}
			            			}
                                }
                            }
                        )
                        .setNegativeButton(
                            button_ng,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ダイアログを閉じる
                                }
                            }
                        );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // ダイアログの表示
                        alertDialog.show();
                    }
                }
            }
        );

        // FaceBook ボタン
        ImageButton bn_facebook = (ImageButton) findViewById(R.id.friend_bn_facebook);
        bn_facebook.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    if(!appInstalledOrNot("com.facebook.katana")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
                    } else {
                        // ダイアログの表示
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CouponActivity.this);
                        // ダイアログのセット
                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                        String facebook_str = getString(R.string.dialog_message_facebook);
                        alertDialogBuilder.setMessage(facebook_str);
                        String button_ok = getString(R.string.dialog_ok);
                        String button_ng = getString(R.string.dialog_ng);
                        alertDialogBuilder.setPositiveButton(
                            button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike the other share targets, Facebook receives only the
                                    // introduction URL, with none of the surrounding text.
                                    String text = getString(R.string.introduction_url);
			            			Intent intent = new Intent(Intent.ACTION_SEND);
			            			intent.setType("text/plain");
			            			intent.putExtra(Intent.EXTRA_TEXT, text);
			            			intent.setPackage("com.facebook.katana");
			            			try{
			            				startActivity(intent);
			            			} catch (ActivityNotFoundException e) {
			            				try{
			            					startActivity ( new Intent( Intent.ACTION_VIEW,
			                                    Uri.parse("market://details?id=" + "com.facebook.katana")));
			            				} catch (android.content.ActivityNotFoundException anfe) {
			            					startActivity(new Intent(Intent.ACTION_VIEW,
			            							Uri.parse("https://play.google.com/store/apps/details?id=" + "com.facebook.katana")));
			            				}
			            			}
                                }
                            }
                        )
                        .setNegativeButton(
                            button_ng,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ダイアログを閉じる
                                }
                            }
                        );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // ダイアログの表示
                        alertDialog.show();
                    }
                }
            }
        );

        // LINE ボタン
        ImageButton bn_line = (ImageButton) findViewById(R.id.friend_bn_line);
        bn_line.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    if(!appInstalledOrNot("jp.naver.line.android")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
                    } else {
                        // ダイアログの表示
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CouponActivity.this);
                        // ダイアログのセット
                        alertDialogBuilder.setTitle(getString(R.string.app_name));
                        String line_str = getString(R.string.dialog_message_line);
                        alertDialogBuilder.setMessage(line_str);
                        String button_ok = getString(R.string.dialog_ok);
                        String button_ng = getString(R.string.dialog_ng);
                        alertDialogBuilder.setPositiveButton(
                            button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String text = getString(R.string.introduction_str) + "\r\n\r\n" + getString(R.string.introduction_str_android);
                                        text += getString(R.string.introduction_url) + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                                        text += getString(R.string.introduction_url_ios);
                                        try {
                                            // LINE takes the message inside a URI path, so the
                                            // text is percent-encoded first. If encoding throws,
                                            // the raw text is sent instead.
                                            text = URLEncoder.encode(text, "utf-8");
                                        } catch (UnsupportedEncodingException e) {
                                        }
			                            // getApplicationInfo throws NameNotFoundException when
			                            // LINE is not installed. That exception skips the intent
			                            // and opens the store page instead, with the same web
			                            // fallback as the other buttons.
			                            getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);

									    Intent intent = new Intent();
									    intent.setAction(Intent.ACTION_VIEW);
									    intent.setData(Uri.parse("line://msg/text/" + text));
									    startActivity(intent);

                                    } catch (PackageManager.NameNotFoundException e) {
    	            					try{
    	            						startActivity ( new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "jp.naver.line.android")));

    	            					} catch (android.content.ActivityNotFoundException anfe) {
    	            						startActivity(new Intent(Intent.ACTION_VIEW,
    	            								Uri.parse("https://play.google.com/store/apps/details?id=" + "jp.naver.line.android")));
    	            					}
                                    }
                                }
                            }
                        )
                        .setNegativeButton(
                            button_ng,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ダイアログを閉じる
                                }
                            }
                        );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // ダイアログの表示
                        alertDialog.show();
                    }
                }
            }
        );

        // メールボタン
        ImageButton bn_mail = (ImageButton) findViewById(R.id.friend_bn_mail);
        bn_mail.setOnClickListener(
            new ImageButton.OnClickListener() {
                public void onClick(View v) {
                    // ダイアログの表示
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CouponActivity.this);
                    // ダイアログのセット
                    alertDialogBuilder.setTitle(getString(R.string.app_name));
                    String mail_str = getString(R.string.dialog_message_mail);
                    alertDialogBuilder.setMessage(mail_str);
                    String button_ok = getString(R.string.dialog_ok);
                    String button_ng = getString(R.string.dialog_ng);
                    alertDialogBuilder.setPositiveButton(
                        button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String title = getString(R.string.mail_title);
                                String text = getString(R.string.introduction_str) + "\r\n\r\n" + getString(R.string.introduction_str_android);
                                text += getString(R.string.introduction_url) + "\r\n\r\n" + getString(R.string.introduction_str_ios);
                                text += getString(R.string.introduction_url_ios);
            			        // The mailto URI carries no address, so the mail app opens with an
            			        // empty recipient and the subject and body pre-filled. No fallback
            			        // is given if no mail app handles it.
            			        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ""));
            			        intent.putExtra(Intent.EXTRA_SUBJECT,title);
            			        intent.putExtra(Intent.EXTRA_TEXT,text);
            			        startActivity(intent);
                            }
                        }
                    )
                    .setNegativeButton(
                        button_ng,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ダイアログを閉じる
                            }
                        }
                    );
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // ダイアログの表示
                    alertDialog.show();
                }
            }
        );
    }

    // 同じパッケージ名のアプリをインストールしているか調べる
    private boolean appInstalledOrNot(String uri) {
      // Looks up the package in the PackageManager. A NameNotFoundException means the package is
      // not installed, and any successful lookup counts as installed.
      PackageManager pm = getPackageManager();
      boolean app_installed = false;
      try {
        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        app_installed = true;
      } catch (PackageManager.NameNotFoundException e) {
        app_installed = false;
      }
      return app_installed;
    }

    /**
     * 非同期処理でAPIからデータを取得
     * 
     */
    public class getArticle extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute or onCancelled. The arrays below
         * are assigned only by this task's setArticleArray after a successful parse.
         */
        public ProgressDialog m_ProgressDialog = null;
        private String errorMessage = "";
        private String registerUri = "";
        private CouponActivity activity = null;
        private String[] TitleArray = null;
        private String[] ContentArray = null;
        private String[] UseArray = null;
        private String[] SlugArray = null;
        private String[] ImageArray = null;
        private String[] IdArray = null;
        private String[] PostDateArray = null;
        private String[] StartArray = null;
        private String[] EndArray = null;

        public getArticle(CouponActivity _activity) {
            activity = _activity;
        }

        /**
         * バックグラウンドで行う処理
         */
        protected String doInBackground(String... params) {
            // The coupon type resource is used both as the number for the fetch call and, as a
            // string, for the stored type column and the delete filter.
            String type_coupon = getString(R.string.type_coupon);
            int couponInt = Integer.parseInt(type_coupon);
            // ローカルDBからの取得
            SQLiteDBHelper helper = SQLiteDBHelper.getInstance(CouponActivity.this);
            SQLiteDatabase db = null;
            Boolean now_fetching = true;
            // Inside this inner class, the unqualified setArticleArray resolves to the task's own
            // network version, not the activity's database version. JSON errors are caught inside
            // it and end the loop; only an exception that escapes it repeats the fetch.
            while (now_fetching) {
                try {
                    now_fetching = false;
                    setArticleArray(couponInt);       // 配列をセット

                } catch (Exception e) {
                    now_fetching = true;
                }
            }
            // Writing happens on the background thread, so the download and the database update
            // both stay off the UI thread.
            db = helper.getWritableDatabase();
            // Same value as the type column written below, so the delete removes exactly the
            // coupon rows that the insert loop will replace.
            String sql = "type = " + type_coupon;
            // 使用するテーブルを指定 (a failed fetch leaves TitleArray null and the stored coupons)
            if (TitleArray != null) {
                db.delete("tblAppManasys", sql, null);
            }

            // 値セットを作成

            if (TitleArray != null) {
                // The nine arrays always have equal length: a JSONException sets none of them. UTF-8
                // is always supported, so the decode block never stops partway through an item.
                for (int i=0;i<TitleArray.length;i++) {
                    // Maps JSON keys to table columns; for example, the JSON key "use" is stored
                    // as post_use and "slug" as post_slug.
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("type", type_coupon);
                    updateValues.put("post_id", IdArray[i]);
                    updateValues.put("post_title", TitleArray[i]);
                    updateValues.put("post_content", ContentArray[i]);
                    updateValues.put("post_use", UseArray[i]);
                    updateValues.put("post_slug", SlugArray[i]);
                    updateValues.put("post_image", ImageArray[i]);
                    updateValues.put("post_date", PostDateArray[i]);
                    updateValues.put("start", StartArray[i]);
                    updateValues.put("end", EndArray[i]);
                    // 更新を行う
                    db.insert("tblAppManasys", null, updateValues);
                }
            }
            // The result is not used; onPostExecute restarts the activity whatever the download
            // produced.
            return null;
        }

        /**
         * APIからのデータを表示する配列にセット
         * 
         */
        private boolean setArticleArray(int _category) {
            // The request URI is built from resources as scheme, authority and path, followed by
            // the query parameters shop_id and module.
            String scheme = getString(R.string.http_scheme);
            String authority = getString(R.string.jm_api_domain);
            String path = getString(R.string.jm_api_path);
            String ajshop = getString(R.string.shop_id);
            String module = getString(R.string.module_coupon);

            /** URI作成 */
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(scheme);
            builder.authority(authority);
            builder.path(path);
            builder.appendQueryParameter("shop_id", ajshop);
            builder.appendQueryParameter("module", module);

            // Uri.Builder percent-encodes the query values, so a shop id with a space or ampersand
            // still produces a valid query.
            String uriStr = builder.toString();
            URL url = null;
            HttpGetObject object = null;
            String buff = "";
            
            try {
                url = new URL(uriStr);
                object = new HttpGetObject(url);
                        
                // If the connection fails or the URL is malformed, buff stays empty, the parse
                // fails and no array is set.
                if(object.connect()) {
                    // Reads the whole response body as one string, which is then parsed as JSON
                    // below.
                    buff = object.getString();
                } else{
                    Log.d("http_connection_error", "接続エラーURL: " + url);
                }
            } catch (MalformedURLException e) {
            }
            List<String> titles = new ArrayList<String>();
            List<String> contents = new ArrayList<String>();
            List<String> uses = new ArrayList<String>();
            List<String> slugs = new ArrayList<String>();
            List<String> images = new ArrayList<String>();
            List<String> postdates = new ArrayList<String>();
            List<String> starts = new ArrayList<String>();
            List<String> ends = new ArrayList<String>();
            List<String> ids = new ArrayList<String>();
            try {
                // The expected shape is an object with "response", which holds a "data" array of
                // coupon objects. Any missing level or missing key throws JSONException and aborts
                // the whole parse.
                JSONObject json = new JSONObject(buff);
                JSONArray response = json.getJSONObject("response").getJSONArray("data");
                // Every element is fetched as an object before any field is read, so a non-object
                // entry fails the parse before any item is added.
                JSONObject[] jObjs = new JSONObject[response.length()];
                for (int i=0; i<jObjs.length; i++) {
                    jObjs[i] = response.getJSONObject(i);
                }
                for (int i=0; i<jObjs.length; i++) {
                    String id = jObjs[i].getString("post_id");
                    String title = jObjs[i].getString("post_title");
                    String content = jObjs[i].getString("post_content");
                    // getString throws if a key is absent, so one incomplete coupon discards the
                    // entire response rather than only that item.
                    String use = jObjs[i].getString("use");
                    String slug = jObjs[i].getString("slug");
                    String image = jObjs[i].getString("post_image");
                    String postdate = jObjs[i].getString("post_date");
                    String start = jObjs[i].getString("start");
                    String end = jObjs[i].getString("end");
                    // Each field is URL-decoded, so "a+b%21" becomes "a b!", with plus signs
                    // turned into spaces. A malformed escape throws IllegalArgumentException,
                    // which is not caught here.
                    try {
                        ids.add(new String(URLDecoder.decode(id, "utf-8")));
                        titles.add(new String(URLDecoder.decode(title, "utf-8")));
                        contents.add(new String(URLDecoder.decode(content, "utf-8")));
                        uses.add(new String(URLDecoder.decode(use, "utf-8")));
                        slugs.add(new String(URLDecoder.decode(slug, "utf-8")));
                        images.add(new String(URLDecoder.decode(image, "utf-8")));
                        postdates.add(new String(URLDecoder.decode(postdate, "utf-8")));
                        starts.add(new String(URLDecoder.decode(start, "utf-8")));
                        ends.add(new String(URLDecoder.decode(end, "utf-8")));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                // Returning here leaves every array field untouched, so TitleArray stays null and
                // doInBackground keeps the stored rows.
                return false;
            }
            String[] idarray = ids.toArray(new String[]{});
            String[] titlearray = titles.toArray(new String[]{});
            String[] contentarray = contents.toArray(new String[]{});
            String[] usearray = uses.toArray(new String[]{});
            String[] slugarray = slugs.toArray(new String[]{});
            String[] imagearray = images.toArray(new String[]{});
            String[] postdatearray = postdates.toArray(new String[]{});
            String[] startarray = starts.toArray(new String[]{});
            String[] endarray = ends.toArray(new String[]{});

            // All nine fields are assigned together only after the loop finishes, so
            // doInBackground never sees a partial set.
            IdArray = idarray;
            TitleArray = titlearray;
            ContentArray = contentarray;
            UseArray = usearray;
            SlugArray = slugarray;
            ImageArray = imagearray;
            PostDateArray = postdatearray;
            StartArray = startarray;
            EndArray = endarray;

            // Only a parsed answer reaches this point.
            return true;
        }

        /**
         * 非同期処理の前に呼び込まれるメソッド
         */
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and shows a loading message for the
            // duration of the download.
            m_ProgressDialog = new ProgressDialog(CouponActivity.this);
            String loading_html = CouponActivity.this.getString(R.string.loading_message);
            m_ProgressDialog.setMessage(loading_html);
            m_ProgressDialog.show();
        }


        /**
         * 非同期処理の後のメソッド
         */
        protected void onPostExecute(String str) {
            // ダイアログを閉じる
            if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
                // Dismisses the dialog first, because finishing the activity with the dialog still
                // showing would leave it attached to a closing window.
                m_ProgressDialog.dismiss();
            }
            // アクティビティを再起動する
            CouponActivity.this.finish();
            // Restarting the activity makes onCreate re-read the coupon rows, so the pager shows
            // whatever doInBackground stored, or the previous rows if the fetch failed.
            Intent i = new Intent(CouponActivity.this, CouponActivity.class);
            startActivity(i);
        }

        /**
         * キャンセルされたときに呼び込まれるメソッド
         */
        protected void onCancelled() {
            // Only dismisses the dialog; no restart happens, so the current pages stay as they
            // were.
            super.onCancelled();
            // ダイアログを閉じる
            if(m_ProgressDialog != null && m_ProgressDialog.isShowing()){
                m_ProgressDialog.dismiss();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    /**
     * ローカルDBから表示する配列をセット
     * 
     */
    private void setArticleArray(int category) {
        // Reads every row of the given type from tblAppManasys into local lists, then publishes
        // them as arrays: category 1 goes to the topic fields, and any other category goes to the
        // coupon fields.
        String sql = null;
        SQLiteDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            // クーポンチラシの配列
            List<String> titles = new ArrayList<String>();
            List<String> contents = new ArrayList<String>();
            List<String> uses = new ArrayList<String>();
            List<String> slugs = new ArrayList<String>();
            List<String> postdates = new ArrayList<String>();
            List<String> starts = new ArrayList<String>();
            List<String> ends = new ArrayList<String>();
            String[] titlearray = null;
            String[] contentarray = null;
            String[] usearray = null;
            String[] slugarray = null;
            String[] postdatearray = null;
            String[] startarray = null;
            String[] endarray = null;
            try {
                // A new helper is created here, while the download task uses
                // SQLiteDBHelper.getInstance. This method closes the database it opened in its
                // outer finally block.
                helper = new SQLiteDBHelper(this);
                db = helper.getReadableDatabase();

                // The type is passed as a bound argument rather than joined into the SQL text.
                sql = "type=?";
                String[] selectionArgs = { String.valueOf(category) };
                c = db.query(
                        "tblAppManasys"
                      , SQLiteDBHelper.COLUMN_LIST, sql
                      , selectionArgs, null, null, null);
                // Cursor columns follow the order of SQLiteDBHelper.COLUMN_LIST, so indexes 3 to 6
                // and 8 to 10 must match that list's order. A null column value makes new String
                // throw, which skips the assignments below and leaves the previous arrays in
                // place.
                while (c.moveToNext()) {
                    // 各カラムの値を取得
                    titles.add(new String(c.getString(3)));
                    contents.add(new String(c.getString(4)));
                    uses.add(new String(c.getString(5)));
                    slugs.add(new String(c.getString(6)));
                    postdates.add(new String(c.getString(8)));
                    starts.add(new String(c.getString(9)));
                    ends.add(new String(c.getString(10)));
                }
                titlearray = titles.toArray(new String[]{});
                contentarray = contents.toArray(new String[]{});
                usearray = uses.toArray(new String[]{});
                slugarray = slugs.toArray(new String[]{});
                postdatearray = postdates.toArray(new String[]{});
                startarray = starts.toArray(new String[]{});
                endarray = ends.toArray(new String[]{});
                // Only titles and post dates are published for topics. Every coupon array is
                // published together so they always keep equal lengths.
                if (category == 1) {
                   // トピックスの配列
                   topicsTitleArray = titlearray;
                   topicsPostDateArray = postdatearray;

                } else {
                    couponTitleArray = titlearray;
                    couponContentArray = contentarray;
                    couponUseArray = usearray;
                    couponSlugArray = slugarray;
                    couponPostDateArray = postdatearray;
                    couponStartArray = startarray;
                    couponEndArray = endarray;
                }
            } catch (Exception e) {
            } finally {
                // The inner finally closes the cursor and the outer finally closes the database,
                // so both are released even when the inner catch swallows a failure.
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e) {
        } finally {
            if (db != null ) {
                db.close();
            }
        }
    }

    @Override
    protected void onRestart() {
        // Reloads topic data when the user returns to this activity, without reloading coupons.
        super.onRestart();
        TopicsInfoSetting();
    }

    /**
     * ローカルDBから取得した情報をセット
     * 
     */
    private void TopicsInfoSetting() {
        // ローカルDBからの取得　トピックス
        Boolean now_fetching = true;
        // Loads the topic rows (category 1) into topicsTitleArray and topicsPostDateArray. The
        // loop repeats only if setArticleArray throws.
        while (now_fetching) {
            try {
                now_fetching = false;
                setArticleArray(1);       // 配列をセット
            } catch (Exception e) {
                now_fetching = true;
            }
        }
        // Stays 0 when the topic read failed and the array is null, so the loop below does
        // nothing.
        Integer topics_size = 0;
        if (topicsTitleArray != null) {
            topics_size = topicsTitleArray.length;
        }
        // ローカルDBからの取得　トピックス既読情報
        SharedPreferences data = getSharedPreferences("read_info", Activity.MODE_PRIVATE);
        // These footer views belong to the coupon layout, so this method must run after
        // setContentView.
        ImageView topics_new_icon = (ImageView) findViewById(R.id.footer_topics_newicon);
        TextView topics_new_cnt_label = (TextView) findViewById(R.id.footer_topics_new_cnt_label);
        // The read-state key is the title followed directly by the post date, with no separator;
        // title "A" with date "B" gives key "AB". Both arrays come from the same cursor pass, so
        // index i is valid in each.
        for (int i=0; i<topics_size; i++) {
            String check_key = topicsTitleArray[i] + topicsPostDateArray[i];
            data.getBoolean(check_key, false);
        }
        // 新着表示は常に隠す
        topics_new_icon.setVisibility(View.GONE);
        // Both footer views are hidden on every call, whatever the preferences hold.
        topics_new_cnt_label.setVisibility(View.GONE);
    }

    /**
     * Turns each page position into one inflated coupon_page view filled from the activity's
     * coupon arrays. The inflated view itself serves as the page key.
     */
    public class SectionsPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater = null;
        /**
         * Default of 10 until setPagerTotal is called; onCreate always sets it before attaching
         * the adapter.
         */
        private Integer pagerTotal = 10;

        public SectionsPagerAdapter(Context context) {
            // Only the inflater is kept; page content is read directly from the outer activity's
            // arrays.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Must equal couponTitleArray's length; a larger value would make instantiateItem index
         * past the end of the arrays.
         */
        public void setPagerTotal(Integer cnt) {
            pagerTotal = cnt;
        }

        @Override
        public int getCount() {
            return pagerTotal;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout view = null;
            // Inflated without a parent and then added by hand, so the container holds the view
            // that isViewFromObject later matches.
            view = (LinearLayout) inflater.inflate(R.layout.coupon_page, null);
            container.addView(view);
            TextView title_text = (TextView) view.findViewById(R.id.coupon_title);
            // position is always below pagerTotal, which equals couponTitleArray's length, and
            // every coupon array has that length.
            title_text.setText(couponTitleArray[position]);

            TextView start_text = (TextView) view.findViewById(R.id.start);
            start_text.setText(couponStartArray[position]);
            TextView kara_text = (TextView) view.findViewById(R.id.kara);
            kara_text.setText(R.string.kara);
            TextView end_text = (TextView) view.findViewById(R.id.end);
            end_text.setText(couponEndArray[position]);

            TextView content_text = (TextView) view.findViewById(R.id.coupon_content);
            content_text.setText(couponContentArray[position]);
            TextView use_text = (TextView) view.findViewById(R.id.use);
            use_text.setText(couponUseArray[position]);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object) {
            // The object is the view returned by instantiateItem, so removing it undoes that
            // addView.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Page keys are the views themselves, so equality identifies the page.
            return view.equals(object);
        }
    }

}
