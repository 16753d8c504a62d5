/*
 * Lists topic dates and titles from the arrays inherited from AppBaseActivity. Unread topics get a
 * separate row layout. Read state comes from the "read_info" preferences, keyed by post ID plus
 * post date, which TopicsDetailActivity writes when a topic is opened. A tap passes the row
 * position to TopicsDetailActivity, which reads the same arrays at that index. onRestart rebuilds
 * the list, so a topic just opened shows as read. Tapping the header logo checks connectivity and
 * starts ArticleReloadAsyncTask, or else shows a message and ends the activity.
 */
package jp.welmetia.trendmake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicsListActivity extends AppBaseActivity implements OnItemClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topics_list);

	    topicsInfoSetting();
  	    topicsListSetting();

	    // 選択ボタンの画像を切り替え
        ImageButton ib = (ImageButton)findViewById(R.id.top_footer_btn_topics);
        ib.setEnabled(false);
        ib.setImageResource(R.drawable.footer_btn_topics_on);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
  		topicsInfoSetting();
	    topicsListSetting();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent =new Intent(TopicsListActivity.this, TopicsDetailActivity.class);
        intent.putExtra("position", position);
		startActivity(intent);
	}

	protected void topicsListSetting() {
		// Stays 0 when there are no titles, so after the toast the list is set up empty.
		Integer rows = 0;
		if (topicsTitleArray == null) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		} else {
			rows = topicsTitleArray.length;
		}

	    ArrayList<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
		// One map per topic in array order. The clicked position is later used as an array index
		// in the detail screen, so this order must not change.
		for (int i = 0; i < rows; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("key_date", topicsPostDateArray[i]);
			map.put("key_title", topicsTitleArray[i]);
			map.put("key_slug", topicsSlugArray[i]);
			mapList.add(map);
		}

		// Row texts are set in CustomAdapter.getView, which overrides SimpleAdapter's own binding,
		// so the key-to-view arrays here do not fill the rows.
		CustomAdapter adapter = new CustomAdapter(this, mapList, R.layout.topics_list_rows, new String[]{"key_date", "key_title", "key_slug"}, new int[]{R.id.topics_date, R.id.topics_title});

		ListView lv = (ListView)findViewById(R.id.listview);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        
        // ヘッダーロゴで記事を再読み込み
        ImageView header_logo = (ImageView) findViewById(R.id.header_logo);
        // Runs on every call, including from onRestart, and each time it replaces the previous
        // click listener.
        header_logo.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
        		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        		String no_network_message = getString(R.string.no_network_message);
        		// All three failure paths finish the activity. A missing active network adds "!",
        		// a network that is present but not connected adds "!!", and any exception while
        		// starting the reload shows error_message.
        		if (networkInfo == null) {
        			Toast.makeText(TopicsListActivity.this, no_network_message + "!", Toast.LENGTH_LONG).show();
        			finish();
        			return;
        		} else if (networkInfo.isConnected()) {
        			try {
        				// The type_topics string resource must parse as an integer; a non-numeric
        				// value throws NumberFormatException, which lands in the catch below.
        				int url_type = Integer.parseInt(getString(R.string.type_topics));
        				new ArticleReloadAsyncTask(TopicsListActivity.this, url_type).execute();
        			} catch (Exception e) {
            			String error_message = getString(R.string.error_message);
            			Toast.makeText(TopicsListActivity.this, error_message, Toast.LENGTH_LONG).show();
            			finish();
            			return;
        			}
        		} else {
        			Toast.makeText(TopicsListActivity.this, no_network_message + "!!", Toast.LENGTH_LONG).show();
        			finish();
        			return;
        		}
            }
        });
	}


	// CustomAdapter配置した。
	// 第三引数にlistの一つ一つのレイアウトを指定することになっているが、listの一つ一つのレイアウトを見て振り分けたい。


	public class CustomAdapter extends SimpleAdapter {
		LayoutInflater mLayoutInflater;

		public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so a new row is inflated on every call; this is what lets
			// each row choose the read or unread layout freely.
			View row = null;
			mLayoutInflater = getLayoutInflater();

			SharedPreferences prefs = getSharedPreferences("read_info", Activity.MODE_PRIVATE);
		    // The same ID-plus-date key that TopicsDetailActivity sets to true. A topic never
		    // opened has no entry and defaults to false, giving the unread layout.
		    boolean readed_flag = prefs.getBoolean(topicsPostIdArray[position] + topicsPostDateArray[position], false);
			if(!readed_flag){
				row = mLayoutInflater.inflate(R.layout.topics_list_rows_unread, parent, false);
			} else {
				row = mLayoutInflater.inflate(R.layout.topics_list_rows, parent, false);
			}

			// Returns the map built for this row in topicsListSetting, so the date and title match
			// the row's array index.
			Map<String, String> map = (Map<String, String>) ((ListView) parent).getItemAtPosition(position);
			TextView topics_date = (TextView)row.findViewById(R.id.topics_date);
			topics_date.setText(map.get("key_date"));

			TextView topics_title = (TextView)row.findViewById(R.id.topics_title);
			topics_title.setText(map.get("key_title"));

			return row;
		}
	}

}
