/*
 * Shows one web page in an in-app browser screen with back, forward, reload and open-in-browser
 * buttons. onCreate reads the starting address from the url extra, sets up the WebView and its
 * client, wires the toolbar buttons, and uses the active extra to mark the footer home button as
 * the current tab. The WebViewClient sends mail, phone, map, store and iTunes links to other apps.
 * Both the client and the back and forward buttons keep the arrow icons in step with the WebView's
 * history. The Android back key walks that history before it leaves the screen.
 */
package jp.welmetia.trendmake;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

public class HomePageActivity extends AppBaseActivity {
    private WebView webview;
    /**
     * The starting address from the launching intent; the open-in-browser dialog opens this
     * address, not the page currently shown.
     */
    String url;
    Integer webviewvalue;
    /**
     * Stays null unless the intent carries extras; a value of 0 marks this screen's footer tab as
     * selected.
     */
    Integer active = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homepage);

        url = this.getIntent().getStringExtra("url");

        topicsInfoSetting();

        String domain_url = getString(R.string.home_page_domain_real);

        // webviewの設定
        webview = (WebView) findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 最初の7文字にmailto:を含んでいたら
                Intent intent;
                // The checks compare the prefixes "mailto:" and "tel:", whatever the URL's length.
                if (url.startsWith("mailto:")){
                    // メーラーを起動
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                }
                // 最初の4文字にtelをを含んでいたら
                else if (url.startsWith("tel:")){
                    // 電話アプリを起動
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                }
                else if(url.contains("map") && url.contains("google")){
                    // GooglMapアプリを起動
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                else if(url.contains("play") && url.contains("google")){
                    // Google Playストアを起動
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                else if(url.contains("itunes")){
                    // App Storeを起動
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
                else {
                    intent = null;
                }

                // Returning true tells the WebView not to load the link itself after the other app
                // has been started; returning false lets it navigate as usual.
                if (intent != null) {
                    startActivity(intent);
                    // The current page is reloaded after the link has been handed off.
                    view.reload();
                    return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each icon switches to its _on variant only while there is history in that
                // direction, and is refreshed after every finished load.
                if(webview.canGoBack()) {
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
                }
                if(webview.canGoForward()) {
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
                }
            }
        });

        // A wide viewport with overview mode scales the page to the screen width; JavaScript and
        // DOM storage are turned on for pages that use them.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.loadUrl(url);

        // 戻るボタン
        ((ImageButton) findViewById(R.id.webview_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icons are recomputed right after the move with the same rule as
                // onPageFinished, which updates them again once the page has loaded.
                webview.goBack();
                if(webview.canGoBack()) {
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
                }
                if(webview.canGoForward()) {
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
                }
            }
        });

        // リロードボタン
        ((ImageButton) findViewById(R.id.webview_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.reload();
            }
        });

        // ブラウザでみるボタン
        ((ImageButton) findViewById(R.id.webview_browser)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before leaving the app; the negative button only closes
                // the dialog.
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomePageActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder.setMessage(getString(R.string.dialog_message_web));
                String btn_ok = getString(R.string.dialog_ok);
                String btn_ng = getString(R.string.dialog_ng);
                alertDialogBuilder.setPositiveButton(btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String domain_url = getString(R.string.home_page_domain_real);
                        Uri uri = Uri.parse(url);
                        // The system picks which app handles the ACTION_VIEW intent for the
                        // starting address.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }).setNegativeButton(btn_ng, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        // 進むボタン
        ((ImageButton) findViewById(R.id.webview_forward)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webview.goForward();
                if(webview.canGoBack()) {
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_back)).setImageResource(R.drawable.webview_back);
                }
                if(webview.canGoForward()) {
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward_on);
                }else{
                    ((ImageView)findViewById(R.id.webview_forward)).setImageResource(R.drawable.webview_forward);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // The active extra arrives as a string, so "0" becomes 0 here.
            active = Integer.parseInt(extras.getString("active"));
        }
        ImageButton home = (ImageButton) findViewById(R.id.top_footer_btn_homepage);
        // When active is 0, the home footer button is disabled and shown in its on state, so
        // tapping the tab for the current screen does nothing.
        if(active == 0){
            home.setEnabled(false);
            home.setImageResource(R.drawable.footer_btn_homepage_on);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Repeats the setup from onCreate each time the activity comes back after being stopped.
        topicsInfoSetting();
    }

    // Androidの戻るボタン処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first steps back through the WebView's history; only when there is no
        // history left does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
