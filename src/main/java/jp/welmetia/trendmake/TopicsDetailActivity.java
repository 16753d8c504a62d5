/*
 * Shows one topic in full, chosen by the "position" extra as an index into the topic arrays
 * inherited from AppBaseActivity. Opening it marks the topic read in the "read_info" preferences
 * under the post ID followed by the post date. TopicsListActivity's adapter checks that same key
 * to pick its row layout. The body text is wrapped in an HTML page with inline CSS and an optional
 * header image, then loaded into the WebView.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class TopicsDetailActivity extends AppBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.topics_detail);

        // With no extra the index is 0. It is used directly as an index into every topic array, so
        // those arrays must share one order and length.
        Integer position = getIntent().getIntExtra("position", 0);
		topicsInfoSetting();

        if (topicsTitleArray == null) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		} else {
			String postId = topicsPostIdArray[position];
			String postDate = topicsPostDateArray[position];
			String title = topicsTitleArray[position];
			String content = topicsContentArray[position];
			String url = topicsImageArray[position];
			
			((TextView) findViewById(R.id.topics_date)).setText(postDate);
			((TextView) findViewById(R.id.topics_title)).setText(title);

            //記事を既読にして、リストを再描画
            SharedPreferences prefs = getSharedPreferences("read_info", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // For post ID "12" the key is "12" followed by the date text, matching what the list
            // adapter looks up; commit() writes it synchronously.
            editor.putBoolean(postId + postDate, true);
            editor.commit();
			topicsInfoSetting();

			// <br> 対策、改行対策
			content = content.replaceAll("\r\n", "<br />").replaceAll("\n\n", "<br />");
			
			// 画像の大きさ指定
			String imgReg1 = "<img(.|\\s)*?>";
			// Each img tag, matched lazily up to its first ">", is wrapped whole ($0) in a div
			// whose negative side margins cancel the 25px body margin, so images reach the screen
			// edges.
			String imgRegRep1 = "<div style='margin: 0px -25px -15px -25px;'>$0</div>";
			content = content.replaceAll(imgReg1, imgRegRep1);

			String data = "<html style='background-color:transparent; background-size:100% 100%;'><head><meta http-equiv='content-type' content='text/html;charset=UTF-8'>";	//ヘッダーここから

			//CSS設定 ここから
			data = data + "<style>";
			data = data + "body {";
			data = data + "color:#342925;";
			data = data + "margin:10px 25px 30px 25px;";		//↑↓ ←→のマージン
			data = data + "}";

			data = data + ".content-img img {";
			data = data + "max-width:100% !important;";
			data = data + "height:auto !important;";
			data = data + "line-height:140%;";
			data = data + "letter-spacing: 1px;";
			data = data + "font-size: 16px;";
			data = data + "}";


			data = data + "</style>";
			//CSS設定 ここまで
			data = data + "</head><body >";	// ヘッダーここまで

			data = data + "<div width='100%' cellspacing='0' cellpadding='0'>";	//データここから

			// 画像が設定されていたら記事の上部に画像を表示する。
			if (url.length() >4) {
				data = data + "<div class='content-img' align='center' style='padding:0px 0px 0px;margin:0px -25px 5px -25px;'>";
				
				data = data + "<img class='flame' src='" + TextUtils.htmlEncode(url) + "' width='100%'>";
				data = data + "</div>";
			}

			data = data + "<div class='content-img' align='left' style='padding:10px 0px 10px 0px;' >";
			data = data + content;
			data = data + "</div>";
			data = data + "</div>";
			data = data + "</td></tr></table>";
			data = data + "</body></html>";

			WebView wv = (WebView)findViewById(R.id.webview);
			wv.setBackgroundColor(Color.TRANSPARENT);
			// The base URL makes relative src paths resolve against the app's drawable resources.
			wv.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "utf-8", null);
		}

	    // 選択ボタンの画像を切り替え
        ImageButton ib = (ImageButton)findViewById(R.id.top_footer_btn_topics);
        // The topics footer button is disabled and shown selected to mark the current screen.
        ib.setEnabled(false);
        ib.setImageResource(R.drawable.footer_btn_topics_on);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
  		topicsInfoSetting();
	}
}
