/*
 * Base activity holding the behaviour the app's screens share. Whenever a layout is set it wires
 * the footer buttons, and it loads rows of one article type from the local tblAppManasys table
 * into parallel field arrays. It also shows confirmation dialogs that hand off to the dialer, a
 * maps app, a browser, share targets or mail. topicsInfoSetting relies on setArticleArray filling
 * the topics arrays first, then counts topics missing from the read_info preferences to drive the
 * footer badge. Each share action first goes through shareDialog, which checks that the target
 * package is installed, and then through share, which falls back to the store page when no app
 * handles the intent.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 共通画面処理: ローカルDBの記事、フッター、トピックス新着数、電話・地図・Web・紹介のダイアログ
 */
public class AppBaseActivity extends Activity {
    /**
     * Parallel arrays for the topics type: index i in every array refers to the same row, in
     * cursor order. They stay null until setArticleArray has loaded that type successfully.
     */
    String[] topicsTitleArray, topicsPostIdArray, topicsPostDateArray, topicsContentArray, topicsImageArray, topicsSlugArray;
    /**
     * Ids and image values of top-image rows, parallel in the same way and set only when
     * setArticleArray is called with the top-image type.
     */
    String[] imageIdArray, imageImageArray;

    /**
     * フッターのボタンに各画面への遷移をセット（フッターのない画面では何もしない）
     */
    @Override
    public void onContentChanged() {
        // Runs after each setContentView, so a newly set layout gets fresh listeners on its own
        // button views; any button the layout lacks is skipped.
        super.onContentChanged();
        setFooterButton(R.id.top_footer_btn_home, HomeTopActivity.class);
        setFooterButton(R.id.top_footer_btn_topics, TopicsListActivity.class);
        setFooterButton(R.id.top_footer_btn_stamp, StampTableActivity.class);
        setFooterButton(R.id.top_footer_btn_homepage, HomePageActivity.class);
        setFooterButton(R.id.top_footer_btn_photo_record, PhotoRecordListActivity.class);
    }

    /**
     * Starts the given screen from this activity on click; a null lookup means the current layout
     * has no such button.
     */
    private void setFooterButton(int id, final Class<?> screen) {
        View button = findViewById(id);
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AppBaseActivity.this, screen);
                // Only the homepage screen gets extras: the url from home_page_domain_real and
                // active set to "0", both of which FooterTest checks.
                if (screen == HomePageActivity.class) {
                    intent.putExtra("url", getString(R.string.home_page_domain_real));
                    intent.putExtra("active", "0");
                }
                startActivity(intent);
            }
        });
    }

    /**
     * ローカルDBから記事の配列をセット（トピックス、トップ画像）
     */
    protected void setArticleArray(int type) {
        // Declared outside the try so that finally can close whatever was opened even when a later
        // step throws.
        SQLiteDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();
            String[] whereArgs = {String.valueOf(type)};
            // Selects all COLUMN_LIST columns of rows whose type equals the number bound as text;
            // for example, type 0 binds "0", matching the TEXT column that createTable makes.
            c = db.query("tblAppManasys", SQLiteDBHelper.COLUMN_LIST, "type=?", whereArgs, null, null, null);
            List<String> postIds = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            List<String> contents = new ArrayList<String>();
            List<String> slugs = new ArrayList<String>();
            List<String> images = new ArrayList<String>();
            List<String> postDates = new ArrayList<String>();
            // Reads by position in COLUMN_LIST: 2 post_id, 3 post_title, 4 post_content, 6
            // post_slug, 7 post_image, 8 post_date. Reordering COLUMN_LIST would shift every one
            // of these.
            while (c.moveToNext()) {
                postIds.add(c.getString(2));
                titles.add(c.getString(3));
                contents.add(c.getString(4));
                slugs.add(c.getString(6));
                images.add(c.getString(7));
                postDates.add(c.getString(8));
            }
            // The type resources are parsed to ints and compared. A type that matches neither
            // resource is read from the database, but nothing is stored.
            if (type == Integer.parseInt(getString(R.string.type_topics))) {
                topicsPostIdArray = postIds.toArray(new String[0]);
                topicsTitleArray = titles.toArray(new String[0]);
                topicsContentArray = contents.toArray(new String[0]);
                topicsSlugArray = slugs.toArray(new String[0]);
                topicsImageArray = images.toArray(new String[0]);
                topicsPostDateArray = postDates.toArray(new String[0]);
            } else if (type == Integer.parseInt(getString(R.string.type_top_image))) {
                imageIdArray = postIds.toArray(new String[0]);
                // Only ids and images are kept for top images; the title, content, slug and date
                // lists are dropped.
                imageImageArray = images.toArray(new String[0]);
            }
        } catch (Exception e) {
        } finally {
            // The cursor and then the database are closed whether or not the query succeeded. An
            // exception caught above leaves the previous arrays in place.
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * トピックスを読み込み、未読数をフッターに表示
     */
    protected void topicsInfoSetting() {
        // Reloads the topics on every call, so the badge reflects rows stored since this screen
        // last checked.
        setArticleArray(Integer.parseInt(getString(R.string.type_topics)));
        int unread = 0;
        if (topicsTitleArray != null) {
            SharedPreferences prefs = getSharedPreferences("read_info", MODE_PRIVATE);
            for (int i = 0; i < topicsTitleArray.length; i++) {
                // A topic counts as read when read_info holds true under its post id joined
                // directly to its post date, so a topic whose date changes becomes unread again
                // under the new key.
                if (!prefs.getBoolean(topicsPostIdArray[i] + topicsPostDateArray[i], false)) {
                    unread++;
                }
            }
        }
        ImageView topics_new_icon = (ImageView) findViewById(R.id.footer_topics_newicon);
        TextView topics_new_cnt_label = (TextView) findViewById(R.id.footer_topics_new_cnt_label);
        // The icon and the count show or hide together. With 3 topics of which 1 is read, both
        // show and the label reads 2; with none unread, both are GONE.
        int visibility = unread > 0 ? View.VISIBLE : View.GONE;
        topics_new_icon.setVisibility(visibility);
        topics_new_cnt_label.setVisibility(visibility);
        topics_new_cnt_label.setText(String.valueOf(unread));
    }

    /**
     * 電話をかけるか確認
     * 
     */
    protected void telDialog() {
        // ダイアログの表示
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppBaseActivity.this);
        // ダイアログのセット
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        String tel_str = getString(R.string.dialog_message_tell);
        // The number is shown above the question, separated by CRLF.
        alertDialogBuilder.setMessage(getString(R.string.tel_no) + "\r\n" + tel_str);
        String button_ok = getString(R.string.dialog_ok);
        String button_ng = getString(R.string.dialog_ng);
        alertDialogBuilder.setPositiveButton(
            button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // ACTION_DIAL only opens the dialer with the number filled in, and the user
                    // must still place the call. The same tel_no resource is shown in the message
                    // above.
                    Uri uri = Uri.parse("tel:" + getString(R.string.tel_no));
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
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


    /**
     * 地図を表示するか確認
     * 
     */
    protected void accessDialog() {
        // ダイアログの表示
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppBaseActivity.this);
        // ダイアログのセット
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        String access_str = getString(R.string.dialog_message_map);
        alertDialogBuilder.setMessage(access_str);
        String button_ok = getString(R.string.dialog_ok);
        String button_ng = getString(R.string.dialog_ng);
        alertDialogBuilder.setPositiveButton(
            button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The search text comes straight from the address resource and is appended
                        // to the geo URI unencoded.
                        String address = getString(R.string.address);
                        // This throws NameNotFoundException when Google Maps is absent, which
                        // leads to its store page.
                        getPackageManager().getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
    				    Intent intent = new Intent();
    				    intent.setAction(Intent.ACTION_VIEW);
    				    // "geo:0,0?q=" asks the maps app to search for the address text rather
    				    // than open a fixed coordinate.
    				    intent.setData(Uri.parse("geo:0,0?q=" + address));
    				    startActivity(intent);

                    } catch (PackageManager.NameNotFoundException e) {
    					try{
    						// Fallback chain: the market: scheme opens the store app, and if
    						// nothing handles it, the https store page opens in whatever handles
    						// web links.
    						startActivity ( new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.apps.maps")));

    					} catch (android.content.ActivityNotFoundException anfe) {
    						startActivity(new Intent(Intent.ACTION_VIEW,
    								Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.apps.maps")));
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

    /**
     * ホームページを表示するか確認
     * 
     */
    protected void openWeb(final String url) {
        // ダイアログの表示
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AppBaseActivity.this);
        // ダイアログのセット
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        String web_str = getString(R.string.dialog_message_web);
        alertDialogBuilder.setMessage(web_str);
        String button_ok = getString(R.string.dialog_ok);
        String button_ng = getString(R.string.dialog_ng);
        alertDialogBuilder.setPositiveButton(
            button_ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String domain = getString(R.string.home_page_domain_real);
                    // Opens the caller's url with ACTION_VIEW, so an http link goes to whichever
                    // app handles web pages.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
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

    /**
     * LINE で紹介
     */
    protected void shareOnLine() {
        // LINE takes the message in the URL path, so the introduction is URL-encoded first; if
        // encoding fails, the raw text is sent.
        shareDialog("jp.naver.line.android", R.string.dialog_message_line, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = introductionText();
                try {
                    // URLEncoder does form encoding, so spaces become + and line breaks become
                    // %0D%0A.
                    text = URLEncoder.encode(text, "utf-8");
                } catch (UnsupportedEncodingException e) {
                }
                share(new Intent(Intent.ACTION_VIEW, Uri.parse("line://msg/text/" + text)), "jp.naver.line.android");
            }
        });
    }

    /**
     * Facebook で紹介
     */
    protected void shareOnFacebook() {
        shareDialog("com.facebook.katana", R.string.dialog_message_facebook, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Facebook receives only the introduction URL, not the full introduction text.
                share(sendIntent(getString(R.string.introduction_url), "com.facebook.katana"), "com.facebook.katana");
            }
        });
    }

    /**
     * Twitter で紹介
     */
    protected void shareOnTwitter() {
        shareDialog("com.twitter.android", R.string.dialog_message_twitter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Twitter receives the full introduction text as a plain-text send limited to its
                // package.
                share(sendIntent(introductionText(), "com.twitter.android"), "com.twitter.android");
            }
        });
    }

    /**
     * メールで紹介
     */
    protected void shareOnMail() {
        // Mail is not tied to one app, so null skips the installed-package check in shareDialog.
        shareDialog(null, R.string.dialog_message_mail, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // mailto: with no address leaves the recipient for the user to fill in.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ""));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_title));
                intent.putExtra(Intent.EXTRA_TEXT, introductionText());
                startActivity(intent);
            }
        });
    }

    private String introductionText() {
        // Builds the intro, a blank line, the Android label plus URL, a blank line, then the iOS
        // label plus URL. Each label is joined to its URL with nothing between them, so any
        // separator must live in the resource strings.
        String text = getString(R.string.introduction_str) + "\r\n\r\n" + getString(R.string.introduction_str_android);
        text += getString(R.string.introduction_url) + "\r\n\r\n" + getString(R.string.introduction_str_ios);
        return text + getString(R.string.introduction_url_ios);
    }

    /**
     * setPackage limits the send to that app, so startActivity throws ActivityNotFoundException
     * when it cannot take it, and share turns that into the store fallback.
     */
    private Intent sendIntent(String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        return intent;
    }

    // 紹介先アプリを開けなければストアのページを開く
    private void share(Intent intent, String packageName) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // The market: scheme opens the store app; the https page below is tried only when
                // no store app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        }
    }

    // 紹介先アプリがなければトースト、あれば確認ダイアログ
    private void shareDialog(String packageName, int messageId, DialogInterface.OnClickListener ok) {
        // getPackageInfo throws NameNotFoundException for an absent package; the toast then
        // replaces the dialog, and ok never runs.
        if (packageName != null) {
            try {
                getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(getApplicationContext(), getString(R.string.not_install_package), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The null negative listener lets that button just dismiss the dialog.
        new AlertDialog.Builder(AppBaseActivity.this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(messageId))
                .setPositiveButton(getString(R.string.dialog_ok), ok)
                .setNegativeButton(getString(R.string.dialog_ng), null)
                .create().show();
    }
}
