/*
 * Shows a web page in a full-screen WebView and picks which page to load each time the activity
 * resumes. onResume reads the "CR" and "TW" intent extras; if neither yields a URL, it falls back
 * to the selected ground's wikipediaURL from the shared GroundhopperApplication. onCreate sets up
 * three things: the header logo returns to UserDrawerActivity, the external-link button opens
 * creditURL in another app, and the WebView clients filter some URL schemes. The inner chrome
 * client swaps the WebView for customViewContainer while a page shows a full-screen view such as
 * video, and swaps it back when that view closes.
 */
package com.valdemex.groundhopper;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class WikipediaActivity extends AppCompatActivity {

    private WebView webview;
    private GroundhopperApplication delegate;
    private String creditURL;
    private ImageView headerLogo;
    private ImageView extLinkButton;

    /**
     * Holds the full-screen view handed over by the chrome client. mCustomView is non-null only
     * while such a view is shown, and customViewCallback is kept so the WebView can be told when
     * it is hidden.
     */
    private FrameLayout customViewContainer;
    private myWebChromeClient mWebChromeClient;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, which is why
        // this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wikipedia2);

        // The application object must be a GroundhopperApplication, otherwise this cast throws.
        // Its out2 logger and selectedGround are used throughout.
        delegate = (GroundhopperApplication) getApplicationContext();

        String LOCALE = getResources().getConfiguration().locale.toString();

        delegate.out2("WikipediaView LOCALE: " + LOCALE);

        headerLogo = findViewById(R.id.ghlogo);

        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i_main = new Intent(WikipediaActivity.this, UserDrawerActivity.class);
                // If UserDrawerActivity is already in the task, the activities above it are
                // cleared and the existing instance receives the intent instead of a new one being
                // created. finish then closes this page.
                i_main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i_main);
                finish();
            }
        });

        extLinkButton = findViewById(R.id.extlinkbutton);
        extLinkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent("android.intent.action.VIEW");
                if (!creditURL.contains("https")) {
                    creditURL = "https://" + creditURL;
                }
                i.setData(Uri.parse(creditURL));
                startActivity(i);
            }
        });


        mWebChromeClient = new myWebChromeClient();

        customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

        webview = (WebView) findViewById(R.id.webview);
        webview.setWebChromeClient(mWebChromeClient);

        // JavaScript, DOM storage and script-opened windows are allowed for the pages shown here,
        // and zooming is turned off.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setDomStorageEnabled(true);

        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, final int errorCode, final String description, final String failingUrl) {

                delegate.out2("error: " + description);

            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                delegate.out2("Wikipedia shouldOverride: " + url);

                if (url.contains("returntonative")) {
                    // speziell wenn Link "returntonative" enthält
                    finish();

                }

                if (url.contains("twitter://")) {
                    return true;
                }
                if (url.contains("market://")) {
                    return true;
                }

                if (url.contains("foo://")) {
                    url.replace("foo://", "http://");
                }

                return false;
            }


            @Override
            public void onLoadResource (WebView view, String url) {

                delegate.out2("onLoadResource, url = " + url);

                if (url.contains("foo://")) {
                    view.loadUrl(url.replace("foo://", "http://"));
                }
            }});

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // keine Aktionen
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // keine Aktionen
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Masking uiMode leaves only the night-mode bits. In light mode true is passed to
        // updateSystemBarIcons, in dark mode false.
        int uiDarkModeAndroidPie = getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;

        boolean IS_DARKMODE = uiDarkModeAndroidPie == Configuration.UI_MODE_NIGHT_YES;

        GroundhopperApplication.updateSystemBarIcons(this.getWindow(), !IS_DARKMODE, this);

        // Records whether an intent extra supplied a page. Because onResume runs on every resume,
        // the chosen page is loaded again each time the activity returns to the foreground.
        boolean urlLoaded = false;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            creditURL = extras.getString("CR");

            // The external-link button is hidden when there is no "CR" URL or when it points at
            // appspot. Otherwise it is shown with its icon tinted to colorOnSurface.
            if (creditURL == null || creditURL.contains("appspot")) {
                extLinkButton.setVisibility(View.GONE);
            } else {
                extLinkButton.setVisibility(View.VISIBLE);
                Drawable icon = getResources().getDrawable(R.drawable.open_in_new_24px);
                if (icon != null) {
                    icon.setTint(ContextCompat.getColor(this, R.color.colorOnSurface));
                    extLinkButton.setImageDrawable(icon);
                }
            }

            if (creditURL != null) {

                // the field keeps the URL as passed in; only the loaded URL is adjusted
                String pageURL = creditURL;

                delegate.out2("URL: " + pageURL);

                // Turns escaped slashes back into plain ones, e.g. "nickes.com\/a" becomes
                // "nickes.com/a".
                if (pageURL.contains("nickes.com")) {
                    pageURL = pageURL.replace("\\/", "/");
                }


                if (!pageURL.contains("https")) {
                    if (pageURL.contains("fotball.no") || pageURL.contains("grndh0pper")) {
                        // https auch für diese Seiten
                        pageURL = "https://" + pageURL;
                    }
                    else {
                        pageURL = "http://" + creditURL;
                    }
                }

                // Table pages on grndh0pper end up loaded over http, replacing the https prefix
                // chosen just above.
                if (pageURL.contains("grndh0pper") && pageURL.contains("table")) {
                    // dies nur wg. http bei den table-Seiten
                    pageURL = "http://" + creditURL;
                }

                webview.setVisibility(View.VISIBLE);
                webview.loadUrl(pageURL);
                urlLoaded = true;
                delegate.out2("onResume url = " + pageURL);
            }


            // The "TW" URL loads after the "CR" one, so when both are present this load replaces
            // the earlier page. YouTube links lock the screen to landscape, and nothing in this
            // class resets the orientation.
            String twUrl = extras.getString("TW");
            if (twUrl != null) {
                if (twUrl.contains("youtube")) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                webview.loadUrl(twUrl);
                urlLoaded = true;
            }
        }

        delegate.out2("urlLoaded = " + urlLoaded);
        if (!urlLoaded) {
            String url = "http://" + delegate.selectedGround.wikipediaURL.replace("http://", "").replace("https://", "");
            delegate.out2("url = " + url);
            webview.loadUrl(url);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first steps through the WebView's history and only leaves the activity through the
        // default handling once there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Changes delivered here get only the framework's own handling, so the loaded page and any
     * custom view stay as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a page's full-screen content, such as video, by hiding the WebView and putting the
     * supplied view into customViewContainer.
     */
    class myWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            delegate.out2("onShowCustomView");
            delegate.out2(view.getClass().getName());
            // Only one custom view is kept at a time. A second request is refused at once by
            // reporting it hidden to its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mCustomView = view;
            webview.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            customViewCallback = callback;
        }

        @Override
        public View getVideoLoadingProgressView() {

            // Inflated on first request and the same view is returned on later calls.
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(WikipediaActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Nothing is shown, so there is nothing to restore.
            if (mCustomView == null)
                return;

            webview.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);

            // Remove the custom view from its container.
            customViewContainer.removeView(mCustomView);
            // Tells the WebView the full-screen view is gone. Clearing mCustomView afterwards lets
            // the next onShowCustomView be accepted.
            customViewCallback.onCustomViewHidden();

            mCustomView = null;
        }
    }



}
