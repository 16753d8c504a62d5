/*
 * Runs the app's home screen: a paged image slider with indicator dots that advances by itself
 * every ten seconds, the stored customer ID, and buttons that open other screens, dialogs, share
 * actions or web pages. initSetting builds the slider state in onCreate and again in onRestart,
 * choosing between bitmaps decoded from app-private files and numbered local images. The adapter,
 * the auto-advance runnable and the page-change listener all read the shared intImageArray and
 * imageBitmapArray fields. onStop recycles those bitmaps and cancels the pending slide, so
 * initSetting has to run again before the slider is used.
 */
package jp.welmetia.trendmake;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeTopActivity extends AppBaseActivity {
	/**
	 * Created on the thread that builds the activity, so the slide runnable posted here runs on
	 * the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Numbers 1..local_image_cnt, one per local slide; the adapter and the slide timer use its
	 * length whenever no bitmap was loaded.
	 */
	Integer[] intImageArray;
	/**
	 * Bitmaps decoded from local files; while this is non-null and non-empty, it decides both the
	 * page count and each page's image.
	 */
	Bitmap[] imageBitmapArray;
	/**
	 * Holds only the ImageView of the page the adapter instantiated last, not one per page.
	 */
	ImageView topMain;
	WrapContentViewPager mViewPager;
	SectionsPagerAdapter mSectionsPagerAdapter;
	private Runnable updateSlider;
	/**
	 * Delay between automatic slides, in milliseconds (10 seconds).
	 */
	final int sliderInterval = 10000;
	/**
	 * Assigned by the SectionsPagerAdapter constructor and used by instantiateItem to inflate
	 * pages.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Indicator dots, one per page in page order, rebuilt by addPageControls and recoloured by the
	 * page-change listener.
	 */
	List<ImageView> pageControl = new ArrayList<ImageView>();
	/**
	 * Parallel arrays: index i in each holds a column of the same row of the customer query.
	 */
	String[] customerTitleArray,customerContentArray,customerImageArray,customerPostDateArray,customerStartArray,customerEndArray;
	String stampActivePoint = "0";

    /**
     * True during the two seconds after a first back press on the task root; a second press in
     * that window exits.
     */
    boolean doubleBackToExitPressedOnce = false;

    // ライブラリ関係
    private DrawerLayout mDrawerLayout;

	/**
	 * Builds the slider first, then reads the customer row and wires every button; the listeners
	 * only start activities, dialogs or shares.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_top);
		
		initSetting();

		// customerTitleArray is null when the lookup threw and empty when no member number is
		// stored. Otherwise its first entry is shown as the user ID.
		setArticleCustomerArray(Integer.parseInt(getString(R.string.type_customer)));
        if (customerTitleArray == null || customerTitleArray.length == 0){
            Toast.makeText(this,getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
        } else {
            TextView customer_id = (TextView) findViewById(R.id.customer_id);
            customer_id.setText("ユーザーID：" + customerTitleArray[0]);
        }

		ImageButton top_middle_btn_coupon = (ImageButton) findViewById(R.id.top_middle_btn_coupon);
		top_middle_btn_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(HomeTopActivity.this, CouponActivity.class);
				startActivity(mainIntent); 
			}
		});

		ImageButton top_middle_btn_instagram = (ImageButton) findViewById(R.id.top_middle_btn_instagram);
		top_middle_btn_instagram.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Instagram, Facebook and blog buttons each open HomePageActivity with a
				// different URL resource and the same "active" value "3".
				Intent mainIntent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				mainIntent.putExtra("url", getString(R.string.webview_url_instagram));
				mainIntent.putExtra("active", "3");
				startActivity(mainIntent); 
			}
		});

		ImageButton top_middle_btn_facebook = (ImageButton) findViewById(R.id.top_middle_btn_facebook);
		top_middle_btn_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				mainIntent.putExtra("url", getString(R.string.webview_url_facebook));
				mainIntent.putExtra("active", "3");
				startActivity(mainIntent); 
			}
		});

		ImageButton top_middle_btn_blog = (ImageButton) findViewById(R.id.top_middle_btn_blog);
		top_middle_btn_blog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(HomeTopActivity.this, HomePageActivity.class);
				mainIntent.putExtra("url", getString(R.string.webview_url_blog));
				mainIntent.putExtra("active", "3");
				startActivity(mainIntent); 
			}
		});

		ImageButton top_middle_btn_tel = (ImageButton) findViewById(R.id.top_middle_btn_tel);
		top_middle_btn_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				telDialog();
			}
		});

		ImageView top_middle_btn_map = (ImageView) findViewById(R.id.top_middle_btn_map);
		top_middle_btn_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accessDialog();
			}
		});

		Button customer_attribute = (Button) findViewById(R.id.customer_attribute);
		customer_attribute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(HomeTopActivity.this, CustomerAttributeActivity.class);
				startActivity(mainIntent); 
             }
		});
		
		TextView privacy_link = (TextView) findViewById(R.id.privacy_link);
		privacy_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String shop_id = getString(R.string.shop_id);
				String pivacy_url = "";
				// With the flag resource set to "1" the shop id is appended as an "&id=" query
				// parameter; otherwise the bare policy URL is opened.
				if (getString(R.string.privacy_shop_id_flag).equals("1")){
					pivacy_url = getString(R.string.privacy_policy_url) + "&id=" + shop_id;
				}else{
					pivacy_url = getString(R.string.privacy_policy_url);
				}
				openWeb(pivacy_url);
             }
		});
		
		ImageButton friend_bn_line = (ImageButton) findViewById(R.id.friend_bn_line);
		friend_bn_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnLine();
             }
		});
		
		ImageButton friend_bn_facebook = (ImageButton) findViewById(R.id.friend_bn_facebook);
		friend_bn_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnFacebook();
             }
		});
		
		ImageButton friend_bn_twitter = (ImageButton) findViewById(R.id.friend_bn_twitter);
		friend_bn_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnTwitter();
             }
		});
		
		ImageButton friend_bn_mail = (ImageButton) findViewById(R.id.friend_bn_mail);
		friend_bn_mail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOnMail();
             }
		});
		
		ImageButton top_footer_btn_home = (ImageButton) findViewById(R.id.top_footer_btn_home);
		// The home footer button is disabled and shown in its "on" state because this screen is
		// the home screen.
		top_footer_btn_home.setEnabled(false);
		top_footer_btn_home.setImageResource(R.drawable.footer_btn_home_on );

		final Button user_menu_btn = (Button) findViewById(R.id.user_menu_btn);
		user_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout user_menu_layout = (LinearLayout)findViewById(R.id.user_menu_layout);/*表示・非表示にしたいレイアウト*/
				// Toggles the user menu and flips the arrow image to match its state.
				if(user_menu_layout.isShown()){
					user_menu_layout.setVisibility(View.GONE);
					ImageView yajirushi = (ImageView) findViewById(R.id.yajirushi);
					yajirushi.setImageResource(R.drawable.yajirushi_mark_shita );
				}else{
					user_menu_layout.setVisibility(View.VISIBLE);
					ImageView yajirushi = (ImageView) findViewById(R.id.yajirushi);
					yajirushi.setImageResource(R.drawable.yajirushi_mark_ue );
					final ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview));
					// The scroll is posted so it runs after the newly visible menu has been laid
					// out; scrolling at once would stop short of the menu.
					scrollview.post(new Runnable() {
						public void run() {
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});

				}
			}
		});
	}

    /**
     * At the task root, the first press only shows a toast and arms the flag. A second press
     * within 2000 ms performs the normal back action. Any other activity simply finishes.
     */
    @Override
    public void onBackPressed() {
        if (isTaskRoot()){
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.app_close_message), Toast.LENGTH_SHORT).show();

            // Clears the flag after 2000 ms, so two presses further apart each count as a first
            // press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }else{
            finish();
        }
    }

	/* リスタート時のイベント */
	@Override
	protected void onRestart() {
		super.onRestart();

		// The bitmaps were recycled in onStop, so the slider, its adapter and its timer are
		// rebuilt here.
		initSetting();
	}

	/**
	 * Frees slider memory when the screen is hidden. Any exception inside the try is swallowed,
	 * for example when imageBitmapArray is null because only local images are shown.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Only the last instantiated page's view is cleared; its drawable is detached before
			// the bitmaps are recycled.
			topMain.setImageDrawable(null);
			topMain = null;
			if (imageBitmapArray.length > 0) {
				for (int i = 0; i < imageBitmapArray.length; i++) {
					imageBitmapArray[i].recycle();
				}
			}
			imageBitmapArray = null;
		} catch (Exception e) {
		}
		// This sits outside the try, so the auto-slide timer is cancelled even when the bitmap
		// cleanup threw.
		this.mHandler.removeCallbacks(updateSlider);
	}

	/**
	 * Reads every tblAppManasys row whose type matches and stores six of its columns in the
	 * customer arrays, one entry per row in cursor order.
	 */
	private void setArticleCustomerArray(int type){

		SQLiteDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();

            List<String> tempTitleList = new ArrayList<String>();
            List<String> tempContentList = new ArrayList<String>();
            List<String> tempImageList = new ArrayList<String>();
            List<String> tempPostDateList = new ArrayList<String>();
            List<String> tempStart = new ArrayList<String>();
            List<String> tempEndList = new ArrayList<String>();

            String[] whereArgs = {String.valueOf(type)};
            // COLUMN_LIST defines the column positions; the indices 3, 4, 7, 8, 9 and 10 read
            // below depend on its order.
            c = db.query("tblAppManasys", SQLiteDBHelper.COLUMN_LIST, "type=?", whereArgs, null, null, null);

            while (c.moveToNext()) {
                // A NULL column makes new String throw; the exception is swallowed, and the fields
                // keep their previous values (null on first use).
                tempTitleList.add(new String(c.getString(3)));
                tempContentList.add(new String(c.getString(4)));
                tempImageList.add(new String(c.getString(7)));
                tempPostDateList.add(new String(c.getString(8)));
                tempStart.add(new String(c.getString(9)));
                tempEndList.add(new String(c.getString(10)));
            }
            String[] titleArray = tempTitleList.toArray(new String[0]);
            String[] contentArray = tempContentList.toArray(new String[0]);
            String[] imageArray = tempImageList.toArray(new String[0]);
            String[] postDateArray = tempPostDateList.toArray(new String[0]);
            String[] start = tempStart.toArray(new String[0]);
            String[] endArray = tempEndList.toArray(new String[0]);

            // The fields are assigned only after every row was read, so a failed read never leaves
            // them partly filled.
            customerTitleArray = titleArray;
            customerContentArray = contentArray;
            customerImageArray = imageArray;
            customerPostDateArray = postDateArray;
            customerStartArray = start;
            customerEndArray = endArray;

        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
	}

	private void setStampActivePoint() {

		SQLiteDBHelper helper = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            helper = new SQLiteDBHelper(this);
            db = helper.getReadableDatabase();

            c = db.query("tblAppManasysStampPoint", SQLiteDBHelper.COLUMN_LIST_STAMP_POINT, "", null, null, null, null);

            while (c.moveToNext()) {
            	stampActivePoint = new String(c.getString(1));
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
	}
	
	/**
	 * Decodes a bitmap from a file in the app's private storage. A missing file throws
	 * FileNotFoundException to the caller; a file that cannot be decoded yields null from
	 * BitmapFactory.
	 */
	public static final Bitmap loadBitmapLocalStorage(String key, Context context) throws IOException,
			FileNotFoundException {
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(context.openFileInput(key));
            return BitmapFactory.decodeStream(in);
		} finally {
			// When openFileInput threw, in is still null; the resulting exception is swallowed so
			// the original error propagates.
			try {
				in.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * スクロールの速度をコントロールする
	 */
	private class FixedSpeedScroller extends Scroller {

	    /**
	     * Every scroll lasts 300 ms, whatever duration the ViewPager requests.
	     */
	    private static final int mDuration = 300;

	    public FixedSpeedScroller(Context context) {
	        super(context);
	    }

	    public FixedSpeedScroller(Context context, Interpolator interpolator) {
	        super(context, interpolator);
	    }

	    /**
	     * Both startScroll overloads use the fixed duration, so swipes and programmatic page
	     * changes animate at the same speed.
	     */
	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
	        //スライド中はスライドにかかる時間を300ミリ秒に固定する
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }

	    @Override
	    public void startScroll(int startX, int startY, int dx, int dy) {
	        super.startScroll(startX, startY, dx, dy, mDuration);
	    }
	}
	
	/**
	 * Starts the ten-second auto-advance and, through reflection, swaps the ViewPager's private
	 * scroller for the fixed-speed one.
	 */
	private void setAutoSlider(){
		// This is the runnable that will be used as a timer
		updateSlider = new Runnable() {
			// Runs on the UI thread through mHandler, moves to the next page and schedules itself
			// again.
			public void run() {

				// The page count follows the same rule as initSetting: the bitmaps when there are
				// any, otherwise the local images.
				int tempLength = 0;
				if (imageBitmapArray != null && imageBitmapArray.length > 0) {
					tempLength = imageBitmapArray.length;
				}else{
					tempLength = intImageArray.length;
				}

				int currentPage = mViewPager.getCurrentItem();
				int nextPage = currentPage + 1;
				// Wraps around; with 3 pages, current page 2 gives nextPage 3, which becomes 0.
				if (nextPage >= tempLength) {
					nextPage = 0;
				}
				mViewPager.setCurrentItem(nextPage, true);
				// Removing first guarantees at most one pending slide, even after a manual call to
				// run.
				mHandler.removeCallbacks(updateSlider);
				mHandler.postDelayed(updateSlider, sliderInterval);
			}
		};

		mHandler.postDelayed(updateSlider, sliderInterval);

		// If the field is missing or inaccessible, the exception is ignored and the ViewPager
		// keeps its default scroll speed.
		try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new AccelerateInterpolator();
			
			// スクロールスピードをコントロールするクラスをインスタンス化
			FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);

			// スクロール時間を設定するデフォルトメソッドがないのでリフレクションで設定
			mScroller.set(mViewPager, scroller);
		} catch (NoSuchFieldException e) 
		{
		}
		catch (IllegalArgumentException e) 
		{
		}
		catch (IllegalAccessException e) 
		{
		}
	}
	
	/**
	 * Works out the slide count, builds the adapter and indicator dots, starts the timer and keeps
	 * the dots in step with the selected page.
	 */
	private void initSetting(){
		topicsInfoSetting();
		setArticleArray(2);

		Integer pagerTotal = 0;

		// With local_image_cnt "3", the loop below yields intImageArray {1, 2, 3}.
		int image_cnt = Integer.parseInt(getString(R.string.local_image_cnt));
		
		int tempCount = 0;
		List<Integer> intImageList = new ArrayList<Integer>();
		while(tempCount < image_cnt) {
			tempCount++;
			intImageList.add(tempCount);
		}

		intImageArray = intImageList.toArray(new Integer[0]);

		// Remote images are used only when wp_image_enable is "1". If imageIdArray is null, a
		// toast is shown and pagerTotal stays 0, so the slider has no pages and no dots.
		if (getString(R.string.wp_image_enable).equals("1")){

			if (imageIdArray == null){
				Toast.makeText(this,getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
			} else {

				Integer imageIdArrayCnt = imageIdArray.length;
				if (imageIdArrayCnt > 0) {
					// ローカルストレージからロードして画像表示
					try {
						List<Bitmap> bitmapList = new ArrayList<Bitmap>();
						for (int i = 0; i < imageIdArrayCnt; i++) {
							// Entries whose image value is empty or the text "null" are skipped,
							// so the bitmap count can be smaller than imageIdArrayCnt.
							if (!imageImageArray[i].equals("null") && imageImageArray[i].length() !=0 ){
								// Each file is named from its id; id 42 is read from "42.jpg".
								Bitmap bm = loadBitmapLocalStorage(imageIdArray[i] + ".jpg", HomeTopActivity.this);
								bitmapList.add(bm);
							}
						}
						Bitmap[] bitmapArray  = bitmapList.toArray(new Bitmap[0]);
						imageBitmapArray = bitmapArray;
						// With no remote image the slider shows the local images, as the adapter does.
						pagerTotal = imageBitmapArray.length > 0 ? imageBitmapArray.length : intImageArray.length;
					} catch (Exception e) {
						// ローカル画像を取得するエラーが起きたらローカル画像を表示
						imageBitmapArray = null;
						// Any load failure discards all bitmaps and falls back to the local
						// images.
						pagerTotal = intImageArray.length;
					}
					
				} else {
					pagerTotal = intImageArray.length;
				}
			}
			
		} else {
			pagerTotal = intImageArray.length;
		}

		// pagerTotal must match the array the adapter indexes, otherwise instantiateItem would
		// read past its end.
		mSectionsPagerAdapter = new SectionsPagerAdapter(this);
		mSectionsPagerAdapter.setPagerTotal(pagerTotal);
		addPageControls(pagerTotal);
        mViewPager = (WrapContentViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		setAutoSlider();
		
		// Marks the dot whose index equals the selected page as active and every other dot as
		// passive.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			public void onPageScrollStateChanged(int state) {}
			public void onPageSelected(int position) {
				for(int i=0 ; i< pageControl.size() ; i++){
					ImageView image = pageControl.get(i);
					if( i == position ) {
						image.setImageResource(R.drawable.top_ctl_active);
					} else {
						image.setImageResource(R.drawable.top_ctl_passive);
					}
				}
			}
		});
	}
	
	/**
	 * Rebuilds the indicator dots: the old ones are removed, and the first new dot starts active.
	 */
	private void addPageControls(int pagerTotal){
		
		LinearLayout pager = (LinearLayout)findViewById(R.id.pagecontrol);
		pager.removeAllViews();

		pager.setVisibility(View.VISIBLE);
		
		pageControl.clear();
		// A single page gets no dots; with zero pages the loop below adds none either.
		if(( pagerTotal == 1 )){
			return;
		}

		for(int i = 0 ;i < pagerTotal ; i++){
			ImageView image = new ImageView(this);

			Resources r = getResources();
			int margin = r.getDimensionPixelSize(R.dimen.pagenation_margin);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, margin, margin, margin);

			image.setLayoutParams(params);

			if(0== i){
				image.setImageResource(R.drawable.top_ctl_active);
			}else{
				image.setImageResource(R.drawable.top_ctl_passive);
			}

			pageControl.add(image);
			pager.addView(image);
		}
	}

	/**
	 * Supplies one inflated home_top_page layout per slide, filled from the outer activity's image
	 * arrays.
	 */
	public class SectionsPagerAdapter extends PagerAdapter {
		/**
		 * Defaults to 10 pages until setPagerTotal is called; initSetting always calls it before
		 * attaching the adapter.
		 */
		private Integer pagerTotal = 10;
		
		/**
		 * Sets the outer activity's inflater field rather than one of its own.
		 */
		public SectionsPagerAdapter(Context context){
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
        public int getCount() {
            return pagerTotal;
        }
		
		public void setPagerTotal(Integer num){
			pagerTotal = num;
		}

		@Override
        public Object instantiateItem(ViewGroup container, final int countNum) {
			// The page is added to the container here, and the same layout is returned as the key
			// that destroyItem removes.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.home_top_page, null);
         	container.addView(layout);
         	
         	topMain = (ImageView) layout.findViewById(R.id.top_main);
         	// With bitmaps, countNum indexes imageBitmapArray directly, so it must stay below the
         	// bitmap count set as pagerTotal.
         	if ( imageBitmapArray != null  && imageBitmapArray.length > 0){
         		topMain.setImageBitmap(imageBitmapArray[countNum]);
         	} else {
         		// For local images, only the value 1 is given a drawable; pages holding other
         		// numbers keep the layout's own image.
         		if (intImageArray != null && intImageArray[countNum] == 1){
             		topMain.setImageResource(R.drawable.top_main_01);
         		}
         	}
			
            return layout;
        }

		@Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

		@Override
        public boolean isViewFromObject(View view, Object object) {
            // A page view matches its key only when it is that same layout object, since
            // instantiateItem returns the view itself.
            return view.equals(object);
        }
	}
}
